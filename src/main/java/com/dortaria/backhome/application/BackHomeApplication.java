package com.dortaria.backhome.application;

import android.app.Application;

import com.dortaria.backhome.BuildConfig;
import com.dortaria.backhome.R;
import com.dortaria.backhome.common.network.NetworkConfig;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.token.DefaultTokenHandleCallback;

import timber.log.Timber;

public class BackHomeApplication extends Application {

    /**
     * Server codes for the token: 1001 = token out of date (refreshed and the call repeated),
     * 1002 = token invalid (logged out).
     */
    private static final int TOKEN_OUT_OF_DATE_CODE = 1001;
    private static final int TOKEN_INVALID_CODE = 1002;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.init(this);

        // Only one tree, also when the application object is created again in the same process.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // Set before init: RetrofitManager reads the callback when it creates a service proxy.
        GlobalTokenHolder.tokenHandleCallback = new DefaultTokenHandleCallback();

        RetrofitManager.getInstance().init(new NetworkConfig.Builder()
                .setBaseUrl(getString(R.string.base_url))
                .setNeedHandleTokenException(true)
                .setGlobalTokenParameterName("token")
                .setTokenOutOfDateStatusCode(TOKEN_OUT_OF_DATE_CODE)
                .setTokenInvalidStatusCode(TOKEN_INVALID_CODE)
                .setDebugMode(BuildConfig.DEBUG)
                .build());
    }
}
