/*
 * Shows the go-to-school and leave-school sign-in lists of one class for one day, in two tabs.
 * onCreate and onNewIntent read a code and an optional class id from the intent. fetchClassList
 * then loads the class list, and selectClass picks the matching class or falls back to the first.
 * setupPager creates the two StudentAttendanceFragment pages on first use; afterwards it pushes
 * the selected class id and the date text from dateView into them through updateFilter. The
 * previous and next arrows and the date picker all move the day, and each then goes through
 * updateNextButton and setupPager. The public showReasonPicker offers a two-item reason picker
 * whose result goes back to the caller's listener.
 */
package com.dortaria.backhome.teacher.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.teacher.fragment.StudentAttendanceFragment;
import com.dortaria.backhome.teacher.util.AttendanceAlarmUtil;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * 学生考勤管理界面
 */
public class StudentAttendanceManagementActivity extends BaseAppFragmentActivity implements OptionsPickerView.OnOptionsSelectListener, TimePickerView.OnTimeSelectListener {

    private static final String LOG_TAG = "StudentAttendanceManage";

    private TextView titleView;
    private Button rightButton;

    private View previousView;
    private View nextView;

    private Calendar calendar;
    private TextView dateView;

    /**
     * The class currently shown. It is null until fetchClassList returns a non-empty list, and a
     * later empty result does not reset it.
     */
    private ClassListResponse.DataBean selectedClass;
    private TimePickerView datePicker;
    private OptionsPickerView<ClassListResponse.DataBean> classPicker;
    /**
     * Built lazily by showReasonPicker and reused across calls.
     */
    private OptionsPickerView reasonPicker;
    /**
     * Listener from the latest showReasonPicker call; the picker's single callback forwards to it.
     */
    private OnAttendancePickListener reasonListener;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * False until setupPager has created the fragments and the adapter; it decides between
     * creating them and updating them.
     */
    private boolean pagerReady;
    /**
     * Index 0 is the go-to-school page (type 0) and index 1 the leave-school page (type 1). This
     * array is also the adapter's page source, so getCount is always 2.
     */
    private final StudentAttendanceFragment[] fragments = new StudentAttendanceFragment[2];
    private final String[] pageTitles = new String[2];

    private final List<ClassListResponse.DataBean> classList = new ArrayList<>();

    /**
     * Intent code, 0 when absent. It picks the starting tab in selectClass and, when non-zero,
     * makes finish start MainActivity.
     */
    private int code;
    /**
     * Class to preselect, compared as a string with String.valueOf(class_id); null or empty means
     * the first class is used.
     */
    private String classId;

    public StudentAttendanceManagementActivity() {
        // calendar starts at the current time and holds the day shown in dateView.
        calendar = Calendar.getInstance();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_attendance_management;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate; code defaults to 0 when absent.
        code = getIntent().getIntExtra("code", 0);
        classId = getIntent().getStringExtra("class_id");

        super.onCreate(savedInstanceState);

        initViews();
        bindListeners();

        reload();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in line with the new extras. The class list is then fetched
        // again so that the new class id and code take effect.
        setIntent(intent);
        code = intent.getIntExtra("code", 0);
        classId = intent.getStringExtra("class_id");

        reload();
    }

    @Override
    public void finish() {
        super.finish();
        // A non-zero code starts MainActivity right after this screen finishes.
        if (code != 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private void initViews() {
        // The title shows a loading text until selectClass, or the empty-list branch of
        // fetchClassList, replaces it.
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.common_loading));

        titleView = (TextView) findViewById(R.id.tv_title);
        rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setText(R.string.common_str_setting);

        tabLayout = (TabLayout) findViewById(R.id.tab_attendance);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        previousView = findViewById(R.id.iv_previous);
        nextView = findViewById(R.id.iv_next);
        // updateNextButton needs only calendar and nextView, so it can run before dateView is
        // looked up.
        updateNextButton();
        dateView = (TextView) findViewById(R.id.tv_date);
        // This yyyy-MM-dd text is also the date that setupPager hands to the fragments.
        dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));

        // The picker range runs from 1 January of the previous year to now. For current year Y,
        // start is year Y−1, month 0, day 1, with the current time of day kept.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -1);
        start.set(Calendar.MONTH, 0);
        start.set(Calendar.DAY_OF_MONTH, 1);
        datePicker = new TimePickerView.Builder(this, this)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar).setRangDate(start, Calendar.getInstance()).build();
        // Built without items; onClick fills it from classList each time the title is tapped.
        classPicker = new OptionsPickerView.Builder(this, this).build();
    }

    private void bindListeners() {
        titleView.setOnClickListener(this);
        dateView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        previousView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    private void reload() {
        // Reloading means fetching the class list again; the selection and the pager update follow
        // from its result.
        fetchClassList();
    }

    private void fetchClassList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    // classList is cleared even when the result is empty, so the class picker then
                    // offers nothing.
                    classList.clear();
                    if (list == null || list.isEmpty()) {
                        titleView.setText("没有班级");
                    } else {
                        classList.addAll(list);
                        // Looks for the class whose id, as a string, equals classId; for example,
                        // classId "12" matches class_id 12. With no match, or with no classId, the
                        // first class is chosen.
                        if (!TextUtils.isEmpty(this.classId)) {
                            boolean flag = false;
                            for (ClassListResponse.DataBean bean : list) {
                                if (TextUtils.equals(String.valueOf(bean.class_id), this.classId)) {
                                    flag = true;
                                    selectClass(bean);
                                    break;
                                }
                            }
                            if (!flag) {
                                selectClass(list.get(0));
                            }
                        } else {
                            selectClass(list.get(0));
                        }
                    }
                }, throwable -> {
                    Timber.tag(LOG_TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Settings are offered only for classes where is_head is true. GOTO_SCHOOL_CODE opens the first tab
     * and LEAVE_SCHOOL_CODE the second; any other code keeps the current tab.
     */
    private void selectClass(ClassListResponse.DataBean bean) {
        selectedClass = bean;
        // setCompoundDrawables draws with the drawable's own bounds, so those bounds are first set
        // to a 12dp square in pixels.
        Drawable drawable = getResources().getDrawable(R.mipmap.wy_shijianxiala);
        int length = DensityUtil.dp2px(this, 12);
        drawable.setBounds(0, 0, length, length);
        titleView.setCompoundDrawables(null, null, drawable, null);
        titleView.setCompoundDrawablePadding(DensityUtil.dp2px(this, 5));
        titleView.setText(bean.class_name);

        rightButton.setTextColor(getResources().getColor(R.color.c_333333));
        if (bean.is_head) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        // Creates the pages for the first selected class, or pushes the new class id and the
        // current date into the existing pages.
        setupPager();

        if (code == AttendanceAlarmUtil.GOTO_SCHOOL_CODE) {
            viewPager.setCurrentItem(0);
        } else if (code == AttendanceAlarmUtil.LEAVE_SCHOOL_CODE) {
            viewPager.setCurrentItem(1);
        }
    }

    private void setupPager() {
        // Nothing is shown until a class is chosen, so date changes made before the first
        // successful fetch stop here.
        if (selectedClass == null) {
            return;
        }
        if (!pagerReady) {
            pageTitles[0] = getString(R.string.teacher_attendance_go_to_school_sign_in);
            pageTitles[1] = getString(R.string.teacher_attendance_leave_school_sign_in);

            // Both pages are created with null as the second argument; only later updateFilter
            // calls pass the date text. Both receive the is_head flag of the class selected at
            // this point.
            fragments[0] = StudentAttendanceFragment.newInstance(String.valueOf(selectedClass.class_id), null, 0, selectedClass.is_head);
            fragments[1] = StudentAttendanceFragment.newInstance(String.valueOf(selectedClass.class_id), null, 1, selectedClass.is_head);
            FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return fragments[position];
                }

                @Override
                public int getCount() {
                    return fragments.length;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return pageTitles[position];
                }
            };
            // setupWithViewPager takes the tab labels from getPageTitle.
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            pagerReady = true;
        } else {
            // Both pages get the same class id and the yyyy-MM-dd text from dateView, so every
            // caller updates dateView before calling this.
            fragments[0].updateFilter(String.valueOf(selectedClass.class_id), dateView.getText().toString());
            fragments[1].updateFilter(String.valueOf(selectedClass.class_id), dateView.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // Only head classes open settings; the same condition sets the button's visibility
                // in selectClass.
                if (selectedClass != null && selectedClass.is_head) {
                    StudentAttendanceSettingActivity.start(this, String.valueOf(selectedClass.class_id));
                }
                break;
            case R.id.iv_next:
                // Calendar from getInstance is lenient, so moving past the end of a month rolls
                // over. The 31st of a 31-day month plus one becomes the 1st of the next month, and
                // the previous arrow rolls back the same way.
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
                updateNextButton();
                setupPager();
                break;
            case R.id.iv_previous:
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
                dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
                updateNextButton();
                setupPager();
                break;
            case R.id.tv_date:
                // The picker is reset to calendar, so days moved with the arrows since the last
                // pick are reflected.
                datePicker.setDate(calendar);
                datePicker.show();
                break;
            case R.id.tv_title:
                // The picker is refilled from classList on each tap. The current class is then
                // preselected by its index from ClassListResponse.indexOfClass, and a negative
                // index leaves the default position.
                classPicker.setPicker(classList);
                if (selectedClass != null) {
                    int pos = ClassListResponse.indexOfClass(classList, selectedClass.class_id);
                    if (pos >= 0) {
                        classPicker.setSelectOptions(pos);
                    }
                }
                classPicker.show();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        // options1 indexes classList, which is the list last given to classPicker.
        if (!classList.isEmpty()) {
            ClassListResponse.DataBean bean = classList.get(options1);
            if (bean != null) {
                titleView.setText(bean.class_name);
                selectClass(bean);
            }
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        calendar.setTime(date);
        dateView.setText(DateTimeConverter.getCustomString(date, "yyyy-MM-dd"));
        updateNextButton();
        setupPager();
    }

    private void updateNextButton() {
        // The next arrow is shown and clickable only while DateTimeConverter.beforeToday reports
        // the shown day as before today. INVISIBLE keeps the arrow's layout space.
        if (DateTimeConverter.beforeToday(calendar.getTime())) {
            nextView.setVisibility(View.VISIBLE);
            nextView.setClickable(true);
        } else {
            nextView.setVisibility(View.INVISIBLE);
            nextView.setClickable(false);
        }
    }

    /**
     * 请假选择
     */
    public void showReasonPicker(String reasonList, final OnAttendancePickListener listener) {
        // The picker is built on the first call only, and its callback delivers to the listener
        // of the latest call. reasonList is the current reason text and is preselected
        // when it is one of the two items.
        final List<String> reasonItems = new ArrayList<>(Arrays.asList("事假", "病假"));
        // Replaced on every call, so the callback built once below reaches the current caller.
        reasonListener = listener;
        if (reasonPicker == null) {
            // The lambda captures reasonItems from the first call. Later calls build an equal
            // list, so options1 still maps to the same text; for example, index 1 delivers (1,
            // "病假").
            reasonPicker = new OptionsPickerView.Builder(this, (options1, option2, options3, v) -> {
                if (reasonListener != null) {
                    reasonListener.onPick(options1, reasonItems.get(options1));
                }
            }).build();
        }
        reasonPicker.setPicker(reasonItems);

        // indexOf compares with equals; a null or unknown reasonList gives -1 and keeps the
        // picker's default position.
        int pos = reasonItems.indexOf(reasonList);
        if (pos >= 0) {
            reasonPicker.setSelectOptions(pos);
        }
        reasonPicker.show();
    }

    /**
     * Receives the chosen index and its text from showReasonPicker.
     */
    public interface OnAttendancePickListener {
        void onPick(int pos, String str);
    }
}
