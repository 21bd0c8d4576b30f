package com.welvorix.dpsiplib.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 来电振动
 */
public class VibratorUtil {
    private static Vibrator vibrator = null;

    /**
     * @param pattern 关闭/开启交替的毫秒数
     * @param repeat  从 pattern 的该下标循环，-1 不循环
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, long[] pattern, int repeat) {
        cancel();
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    public static void cancel() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
