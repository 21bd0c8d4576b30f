/*
 * Base for fragment activities; it does the same as BaseAppActivity and also handles the layout.
 * onCreate inflates the layout from getLayoutResId and makes its root view fit the system windows.
 * It then sets the white status bar with dark icons and registers the connectivity receiver, which
 * calls back onNetworkStateChanged. onResume and onPause report to analytics. onDestroy closes the
 * shared LoadDialog and unregisters the receiver. Subclasses only supply the layout and handle
 * clicks, since the class declares View.OnClickListener.
 */
package com.dortaria.backhome;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.dortaria.backhome.application.BackHomeApplication;
import com.dortaria.backhome.receiver.NetworkConnectionChangedReceiver;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.BaseFragmentActivity;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 统一处理网络连接和断开事件
 */
public abstract class BaseAppFragmentActivity extends BaseFragmentActivity implements View.OnClickListener, NetworkConnectionChangedReceiver.NetworkEvent {

    private NetworkConnectionChangedReceiver networkConnectionChangedReceiver;
    protected BackHomeApplication application;

    /**
     * Subclasses return the layout inflated in onCreate; it is set before any view lookup, so
     * subclass code that runs after super.onCreate can find its views.
     */
    protected abstract @LayoutRes
    int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = (BackHomeApplication) getApplication();

        setContentView(getLayoutResId());

        // android.R.id.content is the platform container, and child 0 is the root of the layout
        // that setContentView just inflated.
        final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

        View rootView = contentView.getChildAt(0);
        if (rootView != null) {
            //根布局适配系统栏
            rootView.setFitsSystemWindows(true);
        }

        SystemBarTintUtil.setStatusBarColor(this, R.color.white, false);
        SystemBarTintUtil.setStatusBarDarkFont(this, true);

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
        LoadDialog.dismiss();
        // This must stay paired with the registerReceiver in onCreate; unregistering a receiver
        // that was never registered throws.
        unregisterReceiver(networkConnectionChangedReceiver);
        super.onDestroy();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration configuration = new Configuration();
        // The configuration is rebuilt with defaults (font scale 1) on every call, which keeps
        // text size fixed whatever the system font-size setting is.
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
