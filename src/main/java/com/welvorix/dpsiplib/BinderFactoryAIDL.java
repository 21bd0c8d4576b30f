/*
 * Defines a Binder interface through which a client obtains other binders by passing a code
 * string, built in the AIDL stub-and-proxy pattern. A service subclasses Stub and implements
 * getBinder, and clients call asInterface on the binder they receive and use the result as if it
 * were local. In another process, Proxy writes the interface token and code into a Parcel, and
 * Stub.onTransact checks the token, calls getBinder and writes the returned binder back.
 */
package com.welvorix.dpsiplib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * binder工厂aidl
 */
public interface BinderFactoryAIDL extends IInterface {
    IBinder getBinder(String binderCode) throws RemoteException;

    abstract class Stub extends Binder implements BinderFactoryAIDL {
        /**
         * Transaction code shared by Proxy and onTransact; both sides must use the same value for
         * getBinder calls to be dispatched.
         */
        static final int TRANSACTION_getBinder = 1;
        private static final String DESCRIPTOR = "com.welvorix.dpsiplib.BinderFactoryAIDL";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static BinderFactoryAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface returns the stub itself when the binder lives in this
                // process, so no marshalling happens; otherwise the binder is wrapped in a Proxy.
                return (iInterface != null && iInterface instanceof BinderFactoryAIDL) ? (BinderFactoryAIDL) iInterface : new Proxy(obj);
            }
        }
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBinder: {
                    // Rejects parcels whose leading token differs from DESCRIPTOR, which pairs
                    // with writeInterfaceToken in Proxy.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = this.getBinder(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements BinderFactoryAIDL {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getDescriptor() {
                return DESCRIPTOR;
            }

            public IBinder getBinder(String binderCode) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeString(binderCode);
                    remote.transact(TRANSACTION_getBinder, send, receive, 0);
                    // readException rethrows any exception the remote side wrote, so it must run
                    // before the binder is read; a null binder written by the service reads back
                    // as null.
                    receive.readException();
                    return receive.readStrongBinder();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }
        }
    }
}
