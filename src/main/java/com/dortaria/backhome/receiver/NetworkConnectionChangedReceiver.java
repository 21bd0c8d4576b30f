package com.dortaria.backhome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 监听网络连接变化（ConnectivityManager.CONNECTIVITY_ACTION），把结果交给 NetworkEvent
 */
public class NetworkConnectionChangedReceiver extends BroadcastReceiver {

    private final NetworkEvent networkEvent;

    public NetworkConnectionChangedReceiver(NetworkEvent networkEvent) {
        this.networkEvent = networkEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || networkEvent == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            networkEvent.onNetworkStateChanged(networkInfo.getType());
        } else {
            networkEvent.onNetworkStateChanged(-1);
        }
    }

    public interface NetworkEvent {
        /**
         * @param type -1 表示网络已断开，否则为 ConnectivityManager.TYPE_* 网络类型
         */
        void onNetworkStateChanged(int type);
    }
}
