package com.welvorix.dpsiplib.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * 通话期间保持CPU唤醒
 */
public class PowerUtils {
    private PowerManager.WakeLock wakeLock = null;

    /**
     * 重复调用只持有一个唤醒锁，一次 releaseWakeLock 即释放
     */
    public void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dpsiplib:call");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
