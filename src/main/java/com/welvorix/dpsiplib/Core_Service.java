package com.welvorix.dpsiplib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * sip核心服务aidl，通过 BinderFactoryAIDL.getBinder(BinderPool.SIP_SERVICE_NAME) 获得
 */
public interface Core_Service extends IInterface {
    /**
     * 保存视频参数配置（VideoParamBean的json）
     */
    void setConfig(String json) throws RemoteException;

    /**
     * 注册状态回调
     */
    void registerCallback(SipCallback callback) throws RemoteException;

    /**
     * 反注册状态回调
     */
    void unregisterCallback(SipCallback callback) throws RemoteException;

    /**
     * 登录sip账号
     */
    boolean login(String account, String serverIp) throws RemoteException;

    /**
     * CoreService 中的实现为注销登录
     */
    boolean isRunning() throws RemoteException;

    /**
     * CoreService 中的实现返回当前账号
     */
    String getVersion() throws RemoteException;

    /**
     * CoreService 中的实现为打开监视界面
     */
    boolean register(String peerName, String externalData) throws RemoteException;

    /**
     * 是否已登录
     */
    boolean isConnected() throws RemoteException;

    /**
     * sip服务是否就绪
     */
    boolean isReady() throws RemoteException;

    abstract class Stub extends Binder implements Core_Service {
        static final int TRANSACTION_setConfig = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_login = 4;
        static final int TRANSACTION_isRunning = 5;
        static final int TRANSACTION_getVersion = 6;
        static final int TRANSACTION_register = 7;
        static final int TRANSACTION_isConnected = 8;
        static final int TRANSACTION_isReady = 9;
        private static final String DESCRIPTOR = "com.welvorix.dpsiplib.Core_Service";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static Core_Service asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof Core_Service) ? (Core_Service) iInterface : new Proxy(obj);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    String json = data.readString();
                    this.setConfig(json);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    SipCallback callback = SipCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    SipCallback callback = SipCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    String serverIp = data.readString();
                    boolean result = this.login(account, serverIp);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    String peerName = data.readString();
                    String externalData = data.readString();
                    boolean result = this.register(peerName, externalData);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isReady();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements Core_Service {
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

            public void setConfig(String json) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeString(json);
                    remote.transact(TRANSACTION_setConfig, send, receive, 0);
                    receive.readException();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public void registerCallback(SipCallback callback) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, send, receive, 0);
                    receive.readException();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public void unregisterCallback(SipCallback callback) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterCallback, send, receive, 0);
                    receive.readException();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public boolean login(String account, String serverIp) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeString(account);
                    send.writeString(serverIp);
                    remote.transact(TRANSACTION_login, send, receive, 0);
                    receive.readException();
                    return receive.readInt() != 0;
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public boolean isRunning() throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isRunning, send, receive, 0);
                    receive.readException();
                    return receive.readInt() != 0;
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public String getVersion() throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVersion, send, receive, 0);
                    receive.readException();
                    return receive.readString();
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public boolean register(String peerName, String externalData) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    send.writeString(peerName);
                    send.writeString(externalData);
                    remote.transact(TRANSACTION_register, send, receive, 0);
                    receive.readException();
                    return receive.readInt() != 0;
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected, send, receive, 0);
                    receive.readException();
                    return receive.readInt() != 0;
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }

            public boolean isReady() throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel receive = Parcel.obtain();
                try {
                    send.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isReady, send, receive, 0);
                    receive.readException();
                    return receive.readInt() != 0;
                } finally {
                    receive.recycle();
                    send.recycle();
                }
            }
        }
    }
}
