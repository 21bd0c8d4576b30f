/*
 * Lets a teacher edit one class's attendance times and a per-device reminder for that class. The
 * begin, absence and leave times are fetched from the server on open and posted back when OK is
 * pressed. The reminder (two remind times, a comma-joined period, an on/off switch) is kept as
 * JSON in shared preferences and turned into scheduled or cancelled alarms by saveNotifySetting.
 * All time rows share one picker: the row view is passed to show and comes back to onTimeSelect,
 * which routes by its id. The period is chosen in another activity and returned through
 * onActivityResult under requestCodePeriod.
 */
package com.dortaria.backhome.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.request.AttendanceNotifyBean;
import com.dortaria.backhome.teacher.util.AttendanceAlarmUtil;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.JSONUtil;
import com.dortaria.lib.base.util.SPUtil;
import com.bigkoo.pickerview.TimePickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class StudentAttendanceSettingActivity extends BaseAppActivity implements
        CompoundButton.OnCheckedChangeListener, TimePickerView.OnTimeSelectListener {

    private static final String logTag = "AttendanceSetting";
    private static final int requestCodePeriod = 100;
    private View classBeginTimeLayout;
    private TextView classBeginTimeText;
    private View absenceTimeLayout;
    private TextView absenceTimeText;
    private View leaveTimeLayout;
    private TextView leaveTimeText;
    private View beginRemindLayout;
    private TextView beginRemindText;
    private View leaveRemindLayout;
    private TextView leaveRemindText;
    private View reminderCycleLayout;
    private TextView reminderCycleText;
    private CheckBox reminderSwitch;
    private Button okButton;

    private Calendar beginTimeCalendar = Calendar.getInstance();
    private Calendar leaveTimeCalendar = Calendar.getInstance();
    private Calendar absenceTimeCalendar = Calendar.getInstance();
    private Calendar beginRemindCalendar = Calendar.getInstance();
    private Calendar leaveRemindCalendar = Calendar.getInstance();
    private String classId;
    private AttendanceNotifyBean notifySetting;

    private TimePickerView timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is written by start under the same key; a missing or empty value throws before
        // super.onCreate, so the screen never opens without a class.
        classId = getIntent().getStringExtra("class_id");
        if (TextUtils.isEmpty(classId)) {
            throw new NullPointerException("classId cannot be null or empty");
        }

        // The reminder setting is read before super.onCreate and before initViews, which shows its
        // fields and would fail on null; when nothing is stored, it cannot be parsed or it belongs
        // to another class, defaults are built for this class.
        notifySetting = JSONUtil.fromJson((String) SPUtil.get(this, "notify_setting", ""), AttendanceNotifyBean.class);
        // True only when a stored setting exists and belongs to a different class id; a missing or
        // unparsable setting leaves it false.
        final boolean otherClass = notifySetting != null && !classId.equals(notifySetting.classId);
        if (notifySetting == null || otherClass) {
            notifySetting = new AttendanceNotifyBean();
            notifySetting.classId = classId;
            notifySetting.gotoSchoolRemindTime = "7:30";
            notifySetting.leaveSchoolRemindTime = "16:30";
            final String[] periods = getResources().getStringArray(R.array.attendance_notify_period);
            // subList(1, size - 1) throws for arrays of fewer than two entries, and two entries
            // give an empty list whose deleteCharAt(-1) throws, so arrays shorter than three fall
            // back to an empty period. With seven entries, entries 1 to 5 are joined, as
            // "b,c,d,e,f" for "a" to "g".
            try {
                List<String> weeksList = new ArrayList<>(Arrays.asList(periods));
                // Default period: every entry except the first and the last
                List<String> remindWeeksList = weeksList.subList(1, weeksList.size() - 1);
                StringBuilder stringBuilder = new StringBuilder(20);
                for (String s : remindWeeksList) {
                    stringBuilder.append(s).append(",");
                }
                // Drops the trailing comma left by the loop.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                notifySetting.notifyPeriod = stringBuilder.toString();
            } catch (Exception e) {
                notifySetting.notifyPeriod = "";
            }
            // New defaults start switched off, so the save below cancels alarms rather than
            // scheduling them.
            notifySetting.notifyEnabled = false;
        }
        // Runs on every open, so the stored setting and the scheduled or cancelled alarms match
        // notifyEnabled even before the user changes anything; another class's stored setting
        // and its reminders stay until OK is pressed here.
        if (!otherClass) {
            saveNotifySetting(notifySetting);
        }
        super.onCreate(savedInstanceState);

        initViews();
        bindListeners();
        loadConfig();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_attendance_setting_title));
        classBeginTimeLayout = findViewById(R.id.rl_class_begin_time);
        classBeginTimeText = findViewById(R.id.tv_class_begin_time);
        absenceTimeLayout = findViewById(R.id.rl_class_absence_time);
        absenceTimeText = findViewById(R.id.tv_class_absence_time);
        leaveTimeLayout = findViewById(R.id.rl_class_leave_time);
        leaveTimeText = findViewById(R.id.tv_class_leave_time);
        beginRemindLayout = findViewById(R.id.rl_class_begin_remind_time);
        beginRemindText = findViewById(R.id.tv_class_begin_remind_time);
        leaveRemindLayout = findViewById(R.id.rl_class_leave_remind_time);
        leaveRemindText = findViewById(R.id.tv_class_leave_remind_time);
        reminderCycleLayout = findViewById(R.id.rl_reminder_cycle);
        reminderCycleText = findViewById(R.id.tv_reminder_cycle);
        reminderSwitch = findViewById(R.id.cb_reminder_switch);
        okButton = findViewById(R.id.btn_ok);

        // The switch is set here before bindListeners attaches this activity as its listener, so
        // this initial value does not reach onCheckedChanged.
        beginRemindText.setText(notifySetting.gotoSchoolRemindTime);
        leaveRemindText.setText(notifySetting.leaveSchoolRemindTime);
        reminderCycleText.setText(notifySetting.notifyPeriod);
        reminderSwitch.setChecked(notifySetting.notifyEnabled);
        // In this picker library the six flags select year, month, day, hour, minute and second,
        // so only hour and minute are shown. The activity is passed as the OnTimeSelectListener.
        timePicker = new TimePickerView.Builder(this, this).setType(new boolean[]{false, false, false, true, true, false})
                .build();
    }

    private void bindListeners() {
        classBeginTimeLayout.setOnClickListener(this);
        absenceTimeLayout.setOnClickListener(this);
        leaveTimeLayout.setOnClickListener(this);
        beginRemindLayout.setOnClickListener(this);
        leaveRemindLayout.setOnClickListener(this);
        reminderCycleLayout.setOnClickListener(this);
        reminderSwitch.setOnCheckedChangeListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * A null data bean leaves the three times empty. The calendars are not set from the loaded
     * strings, so the picker still opens at the time the activity was created until a value is
     * picked. Errors are logged and shown as a toast.
     */
    private void loadConfig() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassAttendanceConfig(classId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this)).map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                            LoadDialog.dismiss();
                            if (dataBean != null) {
                                classBeginTimeText.setText(dataBean.gotoTime);
                                absenceTimeText.setText(dataBean.absenteeismTime);
                                leaveTimeText.setText(dataBean.letOutTime);
                            }
                        }, throwable -> {
                            Timber.tag(logTag).e(throwable);
                            LoadDialog.dismiss();
                            showShortToast(throwable.getMessage());
                        }
                );
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes the in-memory setting; alarms follow it when OK calls saveNotifySetting.
        notifySetting.notifyEnabled = isChecked;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The reminder is stored and alarms updated before the server request, so a failed
            // request keeps the new reminder and leaves the screen open.
            case R.id.btn_ok:
                saveNotifySetting(notifySetting);
                saveConfig();
                break;
            case R.id.rl_class_absence_time:
                // Each row seeds the shared picker with its own calendar and passes its own view,
                // which onTimeSelect receives back as v to know which row was edited.
                timePicker.setDate(absenceTimeCalendar);
                timePicker.show(v);
                break;
            case R.id.rl_class_begin_remind_time:
                timePicker.setDate(beginRemindCalendar);
                timePicker.show(v);
                break;
            case R.id.rl_class_begin_time:
                timePicker.setDate(beginTimeCalendar);
                timePicker.show(v);
                break;
            case R.id.rl_class_leave_remind_time:
                timePicker.setDate(leaveRemindCalendar);
                timePicker.show(v);
                break;
            case R.id.rl_class_leave_time:
                timePicker.setDate(leaveTimeCalendar);
                timePicker.show(v);
                break;
            case R.id.rl_reminder_cycle:
                // The current period text is handed over; the choice returns in onActivityResult
                // with requestCodePeriod.
                AttendanceNotifyPeriodSettingActivity.start(this,
                        reminderCycleText.getText().toString(), requestCodePeriod);
                break;
            default:
                // Any other id is left to the base class.
                super.onClick(v);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        switch (v.getId()) {
            case R.id.rl_class_absence_time:
                absenceTimeCalendar.setTime(date);
                absenceTimeText.setText(DateTimeConverter.getCustomString(date, "HH:mm"));
                break;
            case R.id.rl_class_begin_remind_time:
                beginRemindCalendar.setTime(date);
                beginRemindText.setText(DateTimeConverter.getCustomString(date, "HH:mm"));
                // Only the two reminder rows feed notifySetting; nothing is stored until OK.
                notifySetting.gotoSchoolRemindTime = beginRemindText.getText().toString();
                break;
            case R.id.rl_class_begin_time:
                beginTimeCalendar.setTime(date);
                classBeginTimeText.setText(DateTimeConverter.getCustomString(date, "HH:mm"));
                break;
            case R.id.rl_class_leave_remind_time:
                leaveRemindCalendar.setTime(date);
                leaveRemindText.setText(DateTimeConverter.getCustomString(date, "HH:mm"));
                notifySetting.leaveSchoolRemindTime = leaveRemindText.getText().toString();
                break;
            case R.id.rl_class_leave_time:
                leaveTimeCalendar.setTime(date);
                leaveTimeText.setText(DateTimeConverter.getCustomString(date, "HH:mm"));
                break;
        }
    }

    /**
     * The displayed texts are sent as they stand, so loaded values go back unchanged unless
     * picked, and empty strings are sent if loading failed. Success shows the server message and
     * closes the screen.
     */
    private void saveConfig() {
        LoadDialog.show(this);
        String beginTime = classBeginTimeText.getText().toString();
        String absenceTime = absenceTimeText.getText().toString();
        String leaveTime = leaveTimeText.getText().toString();
        Map<String, String> param = new HashMap<>(3);
        param.put("gotoTime", beginTime);
        param.put("absenteeismTime", absenceTime);
        param.put("letOutTime", leaveTime);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .modifyClassAttendanceConfig(classId, param, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(baseResponse -> {
                    LoadDialog.dismiss();
                    showShortToast(baseResponse.msg);
                    finish();
                }, throwable -> {
                    Timber.tag(logTag).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * The parameter shadows the field. Every call writes the setting under the one
     * "notify_setting" key, replacing any other class's setting, and then schedules or cancels
     * alarms according to notifyEnabled.
     */
    private void saveNotifySetting(@NonNull AttendanceNotifyBean notifySetting) {
        SPUtil.put(this, "notify_setting", JSONUtil.toJson(notifySetting));
        if (notifySetting.notifyEnabled) {
            AttendanceAlarmUtil.scheduleDailyReminders(this, notifySetting);
        } else {
            AttendanceAlarmUtil.cancelAlarms(this, notifySetting);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results for the period request are handled; a missing or empty list keeps the
        // old period.
        if (requestCode == requestCodePeriod && resultCode == RESULT_OK) {
            ArrayList<String> selected = data.getStringArrayListExtra("extra_periods");
            if (selected != null && !selected.isEmpty()) {
                // Joins the selected entries with commas, so ["A", "B"] becomes "A,B".
                StringBuilder builder = new StringBuilder(20);
                for (String weekDay : selected) {
                    builder.append(weekDay).append(",");
                }
                builder.deleteCharAt(builder.length() - 1);
                notifySetting.notifyPeriod = builder.toString();
                // The period is stored at once but alarms are not rescheduled here; they follow
                // the next saveNotifySetting, on OK or on the next open.
                SPUtil.put(this, "notify_setting", JSONUtil.toJson(notifySetting));
                reminderCycleText.setText(builder.toString());
            }
        }
    }

    /**
     * The class id is required, since onCreate throws when the "class_id" extra is empty.
     */
    public static void start(Context context, @NonNull String classId) {
        Intent intent = new Intent(context, StudentAttendanceSettingActivity.class);
        intent.putExtra("class_id", classId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_attendance_setting;
    }
}
