/*
 * Wraps android.util.Log so every message goes out under the tag PJSip and one static switch can
 * silence all of it.
 */
package com.welvorix.dpsiplib.utils;

import android.util.Log;

public class DPLog {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    /**
     * Checked on every call; while false, messages are dropped, not held back.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        DPLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logInfo(String msg) {
        if (!enabled) return;
        Log.i("PJSip", msg);
    }

    public static void logAtLevel(int level, String msg) {
        if (!enabled) return;
        switch (level) {
            case LEVEL_VERBOSE:
                // Concatenating with an empty string turns a null message into the text null.
                Log.v("PJSip", "" + msg);
                break;
            case LEVEL_DEBUG:
                Log.d("PJSip", "" + msg);
                break;
            case LEVEL_INFO:
                Log.i("PJSip", "" + msg);
                break;
            case LEVEL_WARN:
                Log.w("PJSip", "" + msg);
                break;
            case LEVEL_ERROR:
                Log.e("PJSip", "" + msg);
                break;
            // Levels outside 0 to 4 are dropped without output.
            default:
                break;
        }
    }
}
