/*
 * Schedules and cancels the two daily attendance alarms that AttendanceAlarmReceiver handles.
 * scheduleDailyReminders arms the go-to-school and leave-school alarms at the next occurrence of
 * each configured HH:mm time. After each firing, the receiver calls setAlarm to re-arm that alarm
 * one day later. Each alarm is a broadcast PendingIntent whose request code equals its code, so
 * scheduling again replaces the earlier alarm, and cancelAlarms finds it by rebuilding a matching
 * intent. All alarms use ELAPSED_REALTIME_WAKEUP, which counts time since boot rather than
 * wall-clock time, and they wake the device.
 */
package com.dortaria.backhome.teacher.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dortaria.backhome.teacher.api.request.AttendanceNotifyBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AttendanceAlarmUtil {
    /**
     * Serves at once as alarm request code, the "code" extra and the receiver's notification id;
     * it must differ from LEAVE_SCHOOL_CODE so the two alarms never replace each other.
     */
    public static final int GOTO_SCHOOL_CODE = 991;//上学
    public static final int LEAVE_SCHOOL_CODE = 992;//放学

    /**
     * Arms one alarm of the given code to fire delay ms of elapsed time from now, carrying the
     * bean so the receiver need not read preferences; the receiver calls it with one day's delay
     * to repeat.
     */
    static void setAlarm(Context context, AttendanceNotifyBean bean, long delay, int code) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AttendanceAlarmReceiver.ACTION_ATTENDANCE_ALARM).setClass(context, AttendanceAlarmReceiver.class);
        intent.putExtra("code", code);
        // The cast throws ClassCastException unless the bean's runtime class implements
        // Serializable.
        intent.putExtra("notify_bean", (java.io.Serializable) bean);
        // FLAG_CANCEL_CURRENT discards an existing PendingIntent with this request code and
        // matching intent, so the fresh extras are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // setExact exists from API 19, where plain set may be batched and delayed; below that, set
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (alarmManager != null) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
            }
        } else {
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
            }
        }

    }

    /**
     * 发送2个闹钟广播
     */
    public static void scheduleDailyReminders(Context context, AttendanceNotifyBean bean) {
        // Both alarms carry the same bean but get separate intents and request codes, so neither
        // overwrites the other.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //上学考勤alarm
        Intent intent = new Intent(AttendanceAlarmReceiver.ACTION_ATTENDANCE_ALARM).setClass(context, AttendanceAlarmReceiver.class);
        intent.putExtra("code", GOTO_SCHOOL_CODE);
        intent.putExtra("notify_bean", (java.io.Serializable) bean);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, GOTO_SCHOOL_CODE,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        //放学考勤alarm
        Intent leaveIntent = new Intent(AttendanceAlarmReceiver.ACTION_ATTENDANCE_ALARM).setClass(context, AttendanceAlarmReceiver.class);
        leaveIntent.putExtra("code", LEAVE_SCHOOL_CODE);
        leaveIntent.putExtra("notify_bean", (java.io.Serializable) bean);
        PendingIntent leavePendingIntent = PendingIntent.getBroadcast(context, LEAVE_SCHOOL_CODE,
                leaveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (alarmManager != null) {
                // Example: at 07:00 with a go-to-school time of 07:30 this fires after 1,800,000
                // ms; the leave-school alarm is computed the same way from its own time.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getMillisUntil(bean.gotoSchoolRemindTime), pendingIntent);
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getMillisUntil(bean.leaveSchoolRemindTime), leavePendingIntent);
            }
        } else {
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getMillisUntil(bean.gotoSchoolRemindTime), pendingIntent);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getMillisUntil(bean.leaveSchoolRemindTime), leavePendingIntent);
            }
        }
    }

    /**
     * 取消考勤通知
     */
    public static void cancelAlarms(Context context, AttendanceNotifyBean bean) {
        // PendingIntent matching compares request code, action and component but not extras, so
        // the bean here only fills extras and does not affect which alarm is cancelled.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //上学考勤alarm
        Intent intent = new Intent(AttendanceAlarmReceiver.ACTION_ATTENDANCE_ALARM).setClass(context, AttendanceAlarmReceiver.class);
        intent.putExtra("code", GOTO_SCHOOL_CODE);
        intent.putExtra("notify_bean", (java.io.Serializable) bean);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, GOTO_SCHOOL_CODE,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        //放学考勤alarm
        Intent leaveIntent = new Intent(AttendanceAlarmReceiver.ACTION_ATTENDANCE_ALARM).setClass(context, AttendanceAlarmReceiver.class);
        leaveIntent.putExtra("code", LEAVE_SCHOOL_CODE);
        leaveIntent.putExtra("notify_bean", (java.io.Serializable) bean);
        PendingIntent leavePendingIntent = PendingIntent.getBroadcast(context, LEAVE_SCHOOL_CODE,
                leaveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(leavePendingIntent);
        }
    }

    /**
     * 获取当前时间到指定时间的毫秒数值
     */
    private static long getMillisUntil(@NonNull String remindTime) {
        long currentTime;
        long targetTime;
        Calendar currentCalendar;
        Calendar targetCalendar;
        //获取当前时间
        currentCalendar = Calendar.getInstance();
        //获取目标时间
        targetCalendar = Calendar.getInstance();
        // Parsing "HH:mm" alone gives a time on 1 Jan 1970; only its hour and minute are kept and
        // moved onto today's date below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            targetCalendar.setTime(dateFormat.parse(remindTime));
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time gives a delay of 0, so the alarm is set for right now.
            return 0;
        }
        int hour = targetCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = targetCalendar.get(Calendar.MINUTE);
        targetCalendar.setTime(currentCalendar.getTime());
        targetCalendar.set(Calendar.HOUR_OF_DAY, hour);
        targetCalendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the target falls exactly on the minute.
        targetCalendar.set(Calendar.SECOND, 0);
        targetCalendar.set(Calendar.MILLISECOND, 0);
        currentTime = currentCalendar.getTimeInMillis();
        targetTime = targetCalendar.getTimeInMillis();
        long delay = targetTime - currentTime;
        // A time already passed today, or equal to now, moves to tomorrow. For example, at 18:00
        // with a target of 07:30 the delay is -37,800,000 ms; adding 86,400,000 gives 48,600,000
        // ms (13.5 h).
        if (delay > 0) {//若设置的时间大于当前时间
            return delay;
        } else {//否则
            return delay + (24 * 60 * 60 * 1000);
        }
    }
}
