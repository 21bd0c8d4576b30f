// Stand-in for UMeng analytics (com.umeng.analytics.MobclickAgent): the served SDK's classes fail bytecode
// verification in this host (Robolectric), and the analytics service can't be had here. It keeps the
// page and session events in memory for the running process and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        EVENTS.add("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        EVENTS.add("pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        EVENTS.add("pageStart " + page);
    }

    public static void onPageEnd(String page) {
        EVENTS.add("pageEnd " + page);
    }
}
