/*
 * Keeps a background service running with two self-renewing wake-up alarms. scheduleTimeTick and
 * scheduleIdle each set a one-shot alarm that fires a private broadcast. The receiver attached by
 * register re-arms the alarm that fired and then starts CoreService. Each schedule method does
 * nothing while its stored next-fire time is still in the future, so repeated calls never push a
 * pending alarm back.
 */
package com.welvorix.dpsiplib.broadcast;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welvorix.dpsiplib.CoreService;

public class AlarmController {
    private static final String TAG = "AlarmController";

    // 两分钟唤醒一次
    private final long timeTickIntervalMillis = 2 * 60 * 1000L;
    /**
     * Allowed delay after the tick target on API 19 and later, letting the system batch the
     * wake-up within 30 seconds.
     */
    private final long timeTickWindowMillis = 30 * 1000L;
    private final String timeTickAction = "action_timeTick";
    private final int timeTickRequestCode = 0x110;
    /**
     * Wall-clock time of the armed tick alarm; starting at 0 makes the first call always schedule.
     */
    private long nextTimeTickMillis = 0;


    // 三分钟唤醒一次
    private final long idleIntervalMillis = 3 * 60 * 1000L;
    private final String idleAction = "action_idle";
    private final int idleRequestCode = 0x111;
    private long nextIdleMillis = 0;


    /**
     * Re-arming before starting the service keeps the cycle going after each wake-up; both actions
     * start the service.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (timeTickAction.equals(action)) {
                scheduleTimeTick(context);
            } else if (idleAction.equals(action)) {
                scheduleIdle(context);
            }

            Intent coreService = new Intent(context, CoreService.class);
            context.startService(coreService);
        }
    };

    public AlarmController() {
    }

    public void register(Context context) {
        Context appContext = context.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(timeTickAction);
        intentFilter.addAction(idleAction);
        appContext.registerReceiver(receiver, intentFilter);
    }

    public void unregister(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.unregisterReceiver(receiver);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleTimeTick(Context context) {
        long now = System.currentTimeMillis();
        // A positive difference means an alarm is still pending, e.g. next 120000 and now 90000
        // gives 30000, so the call returns.
        if (nextTimeTickMillis - now > 0) {
            return;
        }

        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(timeTickAction);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so one
        // tick alarm exists at a time.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, timeTickRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        nextTimeTickMillis = System.currentTimeMillis() + timeTickIntervalMillis;
        // From API 19 plain set is inexact, so setWindow bounds delivery to the window; older
        // versions use set.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextTimeTickMillis, timeTickWindowMillis, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeTickMillis, alarmIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void scheduleIdle(Context context) {
        long now = System.currentTimeMillis();
        if (nextIdleMillis - now > 0) {
            return;
        }

        // Below API 23 no idle alarm is set and nextIdleMillis stays 0, so each call repeats this
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            Context appContext = context.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

            nextIdleMillis = System.currentTimeMillis() + idleIntervalMillis;

            Intent intent = new Intent(idleAction);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, idleRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Fires exactly three minutes from now, even while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextIdleMillis, alarmIntent);
        }
    }
}
