/*
 * Base for plain activities that puts up shared screen setup and network feedback. onCreate stores
 * the application object, sets a white status bar with dark icons, and registers a receiver for
 * connectivity broadcasts. That receiver reports back through onNetworkStateChanged. onResume and
 * onPause forward to the analytics agent. onDestroy closes any shared loading dialog and
 * unregisters the receiver, so each onCreate must be paired with one onDestroy.
 */
package com.dortaria.backhome;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dortaria.backhome.application.BackHomeApplication;
import com.dortaria.backhome.receiver.NetworkConnectionChangedReceiver;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.BaseActivity;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 统一处理网络连接和断开事件
 */
public abstract class BaseAppActivity extends BaseActivity implements NetworkConnectionChangedReceiver.NetworkEvent {

    private NetworkConnectionChangedReceiver networkConnectionChangedReceiver;
    protected BackHomeApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = (BackHomeApplication) getApplication();

        SystemBarTintUtil.setStatusBarColor(this, R.color.white, false);
        SystemBarTintUtil.setStatusBarDarkFont(this, true);

        // The receiver keeps this activity as its callback and calls onNetworkStateChanged on
        // every connectivity broadcast it accepts.
        networkConnectionChangedReceiver = new NetworkConnectionChangedReceiver(this);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectionChangedReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // LoadDialog is static and shared, so closing it here stops a dialog from outliving the
        // activity that opened it.
        LoadDialog.dismiss();
        unregisterReceiver(networkConnectionChangedReceiver);
        super.onDestroy();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Every call resets the configuration to defaults, which sets font scale to 1, so text
        // size ignores the system font-size setting.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onNetworkStateChanged(int type) {
        //-1 表示网络已断开
        if (type == -1) {
            showShortToast(R.string.disconnected_from_the_network);
        }
    }
}
