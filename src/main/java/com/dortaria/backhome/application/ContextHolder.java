package com.dortaria.backhome.application;

import android.content.Context;

/**
 * 全局 Context 持有者，由 BackHomeApplication 在 onCreate 中初始化
 */
public class ContextHolder {

    private static Context context;

    private ContextHolder() {
    }

    /**
     * Keeps the application context, so no Activity is held here.
     */
    public static void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        ContextHolder.context = applicationContext != null ? applicationContext : context;
    }

    public static Context getContext() {
        return context;
    }
}
