/*
 * Handles the attendance reminder alarm broadcast. It reads the reminder settings from the intent
 * extras, or failing that from the JSON saved under the "notify_setting" preference. It posts a
 * notification only when today's weekday is in the settings' period list, then re-arms the same
 * alarm 24 hours ahead through AttendanceAlarmUtil.setAlarm. The "code" extra ties these steps
 * together: it picks the notification text, serves as the notification id and as the PendingIntent
 * request code, and is passed back to setAlarm. Tapping the notification opens
 * StudentAttendanceManagementActivity with the class id and code.
 */
package com.dortaria.backhome.teacher.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dortaria.backhome.R;
import com.dortaria.backhome.teacher.activity.StudentAttendanceManagementActivity;
import com.dortaria.backhome.teacher.api.request.AttendanceNotifyBean;
import com.dortaria.lib.base.util.JSONUtil;
import com.dortaria.lib.base.util.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AttendanceAlarmReceiver extends BroadcastReceiver {
    /**
     * Action set on every alarm intent built by AttendanceAlarmUtil; onReceive ignores broadcasts
     * with any other action.
     */
    public static final String ACTION_ATTENDANCE_ALARM = "action_attendance_alarm_notification";
    /**
     * Channel id used both to create the channel on Android O and later and to build the
     * notification, so the two must match.
     */
    private static final String CHANNEL_ID = "attendance";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_ATTENDANCE_ALARM.equals(intent.getAction())) return;
        // Defaults to 0 when the extra is absent, which gives the generic title, notification id 0
        // and a re-armed alarm with request code 0.
        int code = intent.getIntExtra("code", 0);
        AttendanceNotifyBean attendanceNotifyBean = (AttendanceNotifyBean) intent.getSerializableExtra("notify_bean");
        // A missing serializable extra falls back to the saved JSON; if that also yields null,
        // both the notification and the re-arm below are skipped.
        if (attendanceNotifyBean == null) {//读取sp
            String json = (String) SPUtil.get(context, "notify_setting", "");
            attendanceNotifyBean = JSONUtil.fromJson(json, AttendanceNotifyBean.class);
        }
        if (attendanceNotifyBean != null) {
            // The weekday check gates only the notification; the re-arm below runs on every
            // delivery, so the alarm keeps firing daily even on days without a reminder.
            if (isNotifyDay(attendanceNotifyBean.notifyPeriod)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = buildNotification(context, attendanceNotifyBean.classId, code);
                // Channels exist only from API 26, and creating one whose id already exists keeps
                // the existing channel, so repeating this on each alarm is allowed.
                if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "考勤提醒", NotificationManager.IMPORTANCE_DEFAULT));
                }
                if (manager != null) {
                    // With code as the id, a newer reminder of the same kind replaces the older
                    // one, while go-to-school and leave-school reminders can show side by side.
                    manager.notify(code, notification);
                }
            }
        }
        if (attendanceNotifyBean != null) {
            // Re-arms 86,400,000 ms (24 h) of elapsed time from now with the same code, so the new
            // PendingIntent replaces this one in setAlarm.
            AttendanceAlarmUtil.setAlarm(context, attendanceNotifyBean, 24 * 60 * 60 * 1000, code);
        }
    }

    /**
     * 构建notification
     *
     * @param context 上下文
     * @param classId classId
     * @param code    标识alarm的code </p> {@link AttendanceAlarmUtil#GOTO_SCHOOL_CODE} or {@link AttendanceAlarmUtil#LEAVE_SCHOOL_CODE}
     */
    private Notification buildNotification(Context context, String classId, int code) {
        Intent intent = new Intent(context, StudentAttendanceManagementActivity.class);
        intent.putExtra("class_id", classId);
        intent.putExtra("code", code);
        // The code as request code keeps one PendingIntent per reminder kind; FLAG_UPDATE_CURRENT
        // refreshes the class_id extra of an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);// 更新intent
        String content = "查看考勤";
        // Any other code, such as the default 0, keeps the generic title.
        if (code == AttendanceAlarmUtil.GOTO_SCHOOL_CODE) content = "查看上学考勤";
        else if (code == AttendanceAlarmUtil.LEAVE_SCHOOL_CODE)
            content = "查看放学考勤";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)//点击后消失
                .setContentTitle(content)
                .setDefaults(Notification.DEFAULT_ALL)// 设置默认的提示音，振动方式，灯光
                .setSmallIcon(R.mipmap.ic_launcher);
        return builder.build();
    }

    /**
     * 判断通知日期是否为当天
     */
    private boolean isNotifyDay(String notifyPeriod) {
        // The period is a comma-separated list of weekday labels; split keeps any spaces, so each
        // entry must equal one of the labels in the switch below exactly.
        String[] pressType = notifyPeriod.split(",");
        ArrayList<String> weeks = new ArrayList<>(Arrays.asList(pressType));

        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so this is the device's local weekday.
        // For example, on a Wednesday only a list containing the Wednesday label returns true.
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        String weekString = null;
        switch (week) {
            case Calendar.SUNDAY:
                weekString = "每周日";
                break;
            case Calendar.MONDAY:
                weekString = "每周一";
                break;
            case Calendar.TUESDAY:
                weekString = "每周二";
                break;
            case Calendar.WEDNESDAY:
                weekString = "每周三";
                break;
            case Calendar.THURSDAY:
                weekString = "每周四";
                break;
            case Calendar.FRIDAY:
                weekString = "每周五";
                break;
            case Calendar.SATURDAY:
                weekString = "每周六";
                break;
            default:
                break;
        }
        if (weekString != null && weeks.contains(weekString)) {
            return true;
        }
        return false;
    }
}
