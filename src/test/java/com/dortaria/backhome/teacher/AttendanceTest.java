package com.dortaria.backhome.teacher;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.teacher.activity.AttendanceNotifyPeriodSettingActivity;
import com.dortaria.backhome.teacher.activity.StudentAttendanceDetailActivity;
import com.dortaria.backhome.teacher.activity.StudentAttendanceManagementActivity;
import com.dortaria.backhome.teacher.activity.StudentAttendanceSettingActivity;
import com.dortaria.backhome.teacher.activity.StudentKindergartenAttendanceDetailActivity;
import com.dortaria.backhome.teacher.activity.StudentKindergartenAttendanceManagementActivity;
import com.dortaria.lib.base.util.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's class attendance, a student's month, kindergarten pick-ups, and rules and reminder alarms. */
public class AttendanceTest extends TeacherTestSupport {

    @Test
    public void headTeacherChangesAnAbsenceToSickLeave() {
        loginAs(SCHOOL_TEACHER);
        StudentAttendanceManagementActivity screen = openFromGrid(0, false, StudentAttendanceManagementActivity.class);
        assertShows(screen, "一年级(1)班");
        assertShows(screen, "未到");
        assertFalse(inRow(screen, "王小红", R.id.iv_state_modify).isShown());
        inRow(screen, "陈小丽", R.id.iv_state_modify).performClick();
        pick(1);
        waitFor("sick leave shown", () -> "病假".equals(((TextView) inRow(screen, "陈小丽", R.id.tv_state)).getText().toString()));
        String day = backend("GET", "/api/v1/teacher/class/2/clock?type=1&token=" + tokenOf(SCHOOL_TEACHER)).toString();
        assertTrue(day, day.contains("\"status\":3"));
    }

    @Test
    public void previousDayShowsThatDaysRecords() {
        loginAs(SCHOOL_TEACHER);
        StudentAttendanceManagementActivity screen = openFromGrid(0, false, StudentAttendanceManagementActivity.class);
        assertShows(screen, "07:45:21");
        assertFalse(screen.findViewById(R.id.iv_next).isShown());
        screen.findViewById(R.id.iv_previous).performClick();
        assertShows(screen, "迟到");
        assertShows(screen, "08:05:02");
        assertTrue(screen.findViewById(R.id.iv_next).isShown());
    }

    @Test
    public void studentMonthShowsCountsAndLeadsToTheParents() {
        loginAs(SCHOOL_TEACHER);
        StudentAttendanceManagementActivity screen = openFromGrid(0, false, StudentAttendanceManagementActivity.class);
        inRow(screen, "陈小丽", R.id.ll_head_name).performClick();
        StudentAttendanceDetailActivity month = launch(StudentAttendanceDetailActivity.class, nextStarted(screen));
        assertShows(month, "陈小丽的考勤");
        assertEquals("1", ((TextView) inRow(month, "陈小丽", R.id.tv_absence_count)).getText().toString());
        assertShows(month, "未到");
        inRow(month, "陈小丽", R.id.iv_parent).performClick();
        Intent parents = nextStarted(month);
        assertEquals("4", parents.getStringExtra("baby_id"));
    }

    @Test
    public void kindergartenPickUpsByClassAndOneChildsHistory() {
        loginAs(TEACHER);
        StudentKindergartenAttendanceManagementActivity screen = openFromGrid(0, true, StudentKindergartenAttendanceManagementActivity.class);
        assertShows(screen, "大一班");
        inRow(screen, "王小明", R.id.btn_in).performClick();
        Dialog record = ShadowDialog.getLatestDialog();
        waitFor("the enter record", () -> texts(record).contains("07:55:10") && texts(record).contains("爸爸"));
        assertTrue(texts(record).contains("入园记录"));
        record.dismiss();

        inRow(screen, "王小明", R.id.iv_head).performClick();
        StudentKindergartenAttendanceDetailActivity history = launch(StudentKindergartenAttendanceDetailActivity.class, nextStarted(screen));
        String today = com.dortaria.backhome.util.DateTimeConverter.getCustomString(new java.util.Date(), "yyyy-MM-dd");
        inRow(history, today, R.id.btn_in).performClick();
        Dialog day = ShadowDialog.getLatestDialog();
        waitFor("the day's enter record", () -> texts(day).contains("07:55:10"));
    }

    @Test
    public void childWithoutPickUpsShowsAnEmptyRecord() {
        loginAs(TEACHER);
        StudentKindergartenAttendanceManagementActivity screen = openFromGrid(0, true, StudentKindergartenAttendanceManagementActivity.class);
        inRow(screen, "陈小刚", R.id.btn_out).performClick();
        Dialog record = ShadowDialog.getLatestDialog();
        waitFor("the dialog", record::isShowing);
        assertTrue(texts(record).contains("离园记录"));
        assertFalse(texts(record).stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d")));
    }

    @Test
    public void rulesAreSavedAndTheDailyReminderNotifiesAndOpensTheLeaveTab() {
        Context app = RuntimeEnvironment.getApplication();
        loginAs(SCHOOL_TEACHER);
        StudentAttendanceManagementActivity screen = openFromGrid(0, false, StudentAttendanceManagementActivity.class);
        assertShows(screen, "一年级(1)班");
        screen.findViewById(R.id.btn_right).performClick();
        StudentAttendanceSettingActivity settings = launch(StudentAttendanceSettingActivity.class, nextStarted(screen));
        assertShows(settings, "07:50");
        assertShows(settings, "16:30");

        settings.findViewById(R.id.rl_class_leave_time).performClick();
        pick(17, 5);
        settings.findViewById(R.id.rl_reminder_cycle).performClick();
        Intent toPeriods = nextStarted(settings);
        AttendanceNotifyPeriodSettingActivity periods = launch(AttendanceNotifyPeriodSettingActivity.class, toPeriods);
        tap(row(periods, "每周日"));
        tap(row(periods, "每周六"));
        periods.findViewById(R.id.btn_ok).performClick();
        shadowOf(settings).receiveResult(toPeriods, shadowOf(periods).getResultCode(), shadowOf(periods).getResultIntent());
        settings.findViewById(R.id.cb_reminder_switch).performClick();
        settings.findViewById(R.id.btn_ok).performClick();
        waitForToast("设置成功");
        String config = backend("GET", "/api/v1/teacher/class/2/clockConfig?token=" + tokenOf(SCHOOL_TEACHER)).toString();
        assertTrue(config, config.contains("\"letOutTime\":\"17:05\""));
        assertTrue((String) SPUtil.get(app, "notify_setting", ""), ((String) SPUtil.get(app, "notify_setting", "")).contains("每周日"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        PendingIntent leave = null;
        for (ShadowAlarmManager.ScheduledAlarm a : scheduled) {
            if (shadowOf(a.operation).getRequestCode() == 992) {
                leave = a.operation;
            }
        }
        assertNotNull(leave);
        try {
            leave.send();
            for (ShadowAlarmManager.ScheduledAlarm a : scheduled) {
                if (a.operation != leave) {
                    a.operation.send();
                }
            }
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("both reminders", () -> shadowOf(nm).getNotification(992) != null && shadowOf(nm).getNotification(991) != null);
        Notification n = shadowOf(nm).getNotification(992);
        assertEquals("查看放学考勤", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        boolean rearmed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            rearmed |= shadowOf(a.operation).getRequestCode() == 992
                    && a.triggerAtTime - android.os.SystemClock.elapsedRealtime() > 23 * 3600 * 1000L;
        }
        assertTrue("re-armed for tomorrow", rearmed);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        StudentAttendanceManagementActivity opened = launch(StudentAttendanceManagementActivity.class, open);
        waitFor("the leave tab", () -> ((ViewPager) opened.findViewById(R.id.view_pager)).getCurrentItem() == 1);
        opened.finish();
        assertEquals(com.dortaria.backhome.MainActivity.class.getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTimeBeforeTheStartIsRefusedWithTheServersMessage() {
        loginAs(SCHOOL_TEACHER);
        StudentAttendanceSettingActivity settings = launch(StudentAttendanceSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentAttendanceSettingActivity.class).putExtra("class_id", "2"));
        assertShows(settings, "07:50");
        settings.findViewById(R.id.rl_class_leave_time).performClick();
        pick(7, 0);
        assertShows(settings, "07:00");
        settings.findViewById(R.id.btn_ok).performClick();
        waitForToast("放学时间应晚于上学时间");
        assertFalse(settings.isFinishing());
    }

    @Test
    public void reminderIsNotShownOnADayOutsideThePeriodAndSwitchingOffCancelsTheAlarms() {
        Context app = RuntimeEnvironment.getApplication();
        loginAs(SCHOOL_TEACHER);
        SPUtil.put(app, "notify_setting", "{\"classId\":\"2\",\"gotoSchoolRemindTime\":\"07:30\",\"leaveSchoolRemindTime\":\"16:30\","
                + "\"notifyPeriod\":\"每周八\",\"notifyEnabled\":true}");
        StudentAttendanceSettingActivity settings = launch(StudentAttendanceSettingActivity.class,
                new Intent(app, StudentAttendanceSettingActivity.class).putExtra("class_id", "2"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        try {
            alarms.getScheduledAlarms().get(0).operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        assertShows(settings, "07:50");
        settings.findViewById(R.id.cb_reminder_switch).performClick();
        settings.findViewById(R.id.btn_ok).performClick();
        waitForToast("设置成功");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
