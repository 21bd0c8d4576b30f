package com.welvorix.dpsiplib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * sip状态回调aidl
 */
public interface SipCallback extends IInterface {
    /**
     * 回调标识，注册与反注册时作为键
     */
    int getCallbackId() throws RemoteException;

    /**
     * 账号状态（2005-2008）
     */
    void onAccountState(int code, String info) throws RemoteException;

    /**
     * 通话、抓图、开锁事件（category 1004-1006）
     */
    void onCallEvent(int category, int code, String info) throws RemoteException;

    abstract class Stub extends Binder implements SipCallback {
        static final int TRANSACTION_getCallbackId = 1;
        static final int TRANSACTION_onAccountState = 2;
        static final int TRANSACTION_onCallEvent = 3;
        private static final String DESCRIPTOR = "com.welvorix.dpsiplib.SipCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SipCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof SipCallback) ? (SipCallback) iInterface : new Proxy(obj);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCallbackId: {
                    data.enforceInterface(DESCRIPTOR);
                    int id = this.getCallbackId();
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                }
                case TRANSACTION_onAccountState: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onAccountState(state, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int category = data.readInt();
                    int event = data.readInt();
                    this.onCallEvent(category, event, data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements SipCallback {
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

            public int getCallbackId() throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCallbackId, send, receive, 0);
                    receive.readException();
                    return receive.readInt();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public void onAccountState(int code, String info) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeInt(code);
                    send.writeString(info);
                    remote.transact(TRANSACTION_onAccountState, send, receive, 0);
                    receive.readException();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public void onCallEvent(int category, int code, String info) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeInt(category);
                    send.writeInt(code);
                    send.writeString(info);
                    remote.transact(TRANSACTION_onCallEvent, send, receive, 0);
                    receive.readException();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }
        }
    }
}
