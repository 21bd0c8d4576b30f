/*
 * Shows one student's attendance for a chosen month. The caller passes the student id, name and
 * avatar URL through start, and onCreate checks them. The list is fetched for the month shown in
 * dateView. loadAttendance stores the response in detail and calls loadDayList, which rebuilds
 * items as a header placeholder followed by the sorted day keys of detail.days. setupAdapter
 * creates the two-delegate adapter on first use and only refreshes it afterwards. The header
 * delegate reads detail for the counts, and each day row looks up its date in detail.days. Picking
 * a new month in datePicker updates calendar and dateView and fetches again.
 */
package com.dortaria.backhome.teacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.StudentAttendanceDetailResponse;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.MultiItemTypeAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;
import com.dortaria.lib.base.util.DensityUtil;
import com.bigkoo.pickerview.TimePickerView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 学生考勤明细界面
 */
public class StudentAttendanceDetailActivity extends BaseAppActivity implements TimePickerView.OnTimeSelectListener {

    private static final String LOG_TAG = "StudentAttendanceDetail";

    private TextView dateView;
    private RecyclerView recyclerView;
    /**
     * Built once by setupAdapter over items; index 0 is the header and every later index is a day
     * row.
     */
    private MultiItemTypeAdapter<Object> adapter;

    /**
     * Backing list for adapter: a plain Object placeholder at index 0 for the header, then the day
     * keys as Strings. Only loadDayList changes it.
     */
    private final List<Object> items = new ArrayList<>();

    private String studentId;
    private String studentName;
    private String avatarUrl;

    /**
     * Holds the selected month. It starts at the current time from the constructor and feeds both
     * the picker preset and the yyyy-MM text in dateView.
     */
    private Calendar calendar;
    /**
     * Last non-null response, and null until the first fetch succeeds. The header shows "--"
     * counts while it is null, and day rows read their entries from it.
     */
    private StudentAttendanceDetailResponse.DataBean detail;
    private TimePickerView datePicker;

    public StudentAttendanceDetailActivity() {
        calendar = Calendar.getInstance();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_attendance_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All three extras are read and checked before super.onCreate runs. A missing or empty
        // value (TextUtils.isEmpty covers both) throws NullPointerException, so the screen needs
        // the values that start puts in.
        this.studentId = getIntent().getStringExtra("student_id");
        if (TextUtils.isEmpty(studentId)) {
            throw new NullPointerException("studentId cannot be null");
        }
        this.studentName = getIntent().getStringExtra("student_name");
        if (TextUtils.isEmpty(studentName)) {
            throw new NullPointerException("studentName cannot be null");
        }
        this.avatarUrl = getIntent().getStringExtra("avatar");
        if (TextUtils.isEmpty(avatarUrl)) {
            throw new NullPointerException("avatar cannot be null");
        }

        super.onCreate(savedInstanceState);

        initViews();
        bindListeners();

        // The first fetch uses the month that initViews has just written into dateView, so
        // initViews must run before it.
        loadAttendance();
    }

    private void initViews() {
        // The title is the student name followed by a fixed suffix.
        LayoutTitleViewHelper.handleSimpleTitleView(this, TextUtils.concat(studentName, "的考勤").toString());
        dateView = (TextView) findViewById(R.id.tv_date);
        // loadAttendance sends this text as the month parameter, so its yyyy-MM format is what the
        // request carries.
        dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM"));
        recyclerView = (RecyclerView) findViewById(R.id.rv_attendance);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Half a dp of space between rows, converted to pixels for this screen's density.
        SpaceItemDecoration decoration = new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical);
        recyclerView.addItemDecoration(decoration);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Only the year and month columns are enabled (the first two flags), matching the yyyy-MM
        // month filter; this activity receives the selection in onTimeSelect.
        datePicker = new TimePickerView.Builder(this, this)
                .setType(new boolean[]{true, true, false, false, false, false})
                .setDate(calendar).build();
    }

    private void bindListeners() {
        // The activity itself is the listener; onClick dispatches on the view id.
        dateView.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void loadAttendance() {
        // The dialog is dismissed on both the success and the error path below.
        LoadDialog.show(this);
        // Requests the detail for studentId and the month string currently in dateView, with the
        // global token; ResponseHandler.handleResponse maps the reply to the DataBean used below.
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getStudentAttendanceDetail(studentId, dateView.getText().toString(), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(bean -> {
                    LoadDialog.dismiss();
                    // A null bean leaves the previous detail and list on screen.
                    if (bean != null) {
                        this.detail = bean;
                        loadDayList();
                    }
                }, throwable -> {
                    // The error message is shown as a toast; detail and the list keep their
                    // previous contents.
                    Timber.tag("StudentAttendanceDetail").e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void loadDayList() {
        // Rebuilds from scratch. The header placeholder is added first and shown at once, so the
        // header appears even when detail.days is null or empty.
        items.clear();
        items.add(new Object());
        setupAdapter();
        if (detail != null) {
            // The day keys are sorted inside an Observable composed with RxUtil.compose(this), the
            // same transformer used for the network call. The result is appended after the header,
            // and the adapter is refreshed again.
            Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                // When days is null nothing is emitted here; the header-only list is shown above.
                if (detail != null && detail.days != null) {
                    emitter.onNext(detail.days);
                }
            }).compose(RxUtil.compose(this)).map(o -> {
                // Keys are sorted as plain strings, so the order is lexicographic; for zero-padded
                // date keys of one fixed format, that is also date order.
                List<String> days = new ArrayList<>(detail.days.keySet());
                Collections.sort(days);
                return days;
            }).subscribe(days -> {
                if (days != null && !days.isEmpty()) {
                    items.addAll(days);
                }
                setupAdapter();
            }, throwable -> {
                Timber.tag("StudentAttendanceDetail").e(throwable, "accept: ");
            });
        }
    }

    private void setupAdapter() {
        // items is handed to the adapter only here. Later calls do not pass the list again; they
        // call notifyDataSetChanged after items has been changed in place.
        if (adapter == null) {
            adapter = new MultiItemTypeAdapter<>(this, items);
            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int index) {
                    bindHeader(holder);
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_student_attendance_detail_header;
                }

                @Override
                public boolean isForViewType(Object item, int index) {
                    // Position alone picks the view type: index 0 is the header and any later
                    // index is a day row (see the delegate below). items must therefore keep the
                    // header at 0.
                    return index == 0;
                }
            });
            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int index) {
                    // Day rows hold the String keys added by loadDayList, so the cast holds for
                    // every index above 0.
                    bindDayRow(holder, (String) item);
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_student_attendance_detail_list;
                }

                @Override
                public boolean isForViewType(Object item, int index) {
                    return index > 0;
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void bindHeader(CommonRecyclerViewHolder holder) {
        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), avatarUrl);
        holder.setText(R.id.tv_name, studentName);
        // Counts come from the stored response; before any fetch succeeds, each count shows "--".
        if (detail != null) {
            holder.setText(R.id.tv_leave_count, String.valueOf(detail.leaveNum));
            holder.setText(R.id.tv_absence_count, String.valueOf(detail.absNum));
            holder.setText(R.id.tv_late_count, String.valueOf(detail.lateNum));
        } else {
            holder.setText(R.id.tv_leave_count, "--");
            holder.setText(R.id.tv_absence_count, "--");
            holder.setText(R.id.tv_late_count, "--");
        }
        // Tapping iv_parent in the header reaches onClick, which opens the parent info screen for
        // studentId.
        holder.setOnClickListener(R.id.iv_parent, this);
    }

    private void bindDayRow(CommonRecyclerViewHolder holder, String date) {
        if (detail != null) {
            // Each day maps "up" and "down" to an entry, which fill the go-to-school and the
            // leave-school views respectively.
            Map<String, StudentAttendanceDetailResponse.DataBean.UpOrDownBean> days = detail.days.get(date);
            holder.setText(R.id.tv_date, date);
            if (days != null) {
                StudentAttendanceDetailResponse.DataBean.UpOrDownBean upBean = days.get("up");
                StudentAttendanceDetailResponse.DataBean.UpOrDownBean downBean = days.get("down");
                if (upBean != null) {
                    holder.setText(R.id.tv_time_go_to_school, upBean.time);
                    holder.setText(R.id.tv_state_go_to_school, upBean.status_display);
                    // Statuses 1 to 6 each pick a color. Any other status sets the time and text
                    // but no color, so the view keeps whatever color it had before.
                    switch (upBean.status) {
                        case 1:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_666666);
                            break;
                        case 2:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_FF0628);
                            break;
                        case 3:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_74C742);
                            break;
                        case 4:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_18ACFC);
                            break;
                        case 5:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_FF9200);
                            break;
                        case 6:
                            holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_9500FF);
                            break;
                    }
                } else {
                    // A missing "up" entry shows the placeholder time and the 未打卡 text in
                    // c_666666, the same color as status 1.
                    holder.setText(R.id.tv_time_go_to_school, "--:--");
                    holder.setText(R.id.tv_state_go_to_school, "未打卡");
                    holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_666666);
                }
                // The "down" entry follows the same rules as the "up" branch, applied to the
                // leave-school views.
                if (downBean != null) {
                    holder.setText(R.id.tv_time_leave_school, downBean.time);
                    holder.setText(R.id.tv_state_leave_school, downBean.status_display);
                    switch (downBean.status) {
                        case 1:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_666666);
                            break;
                        case 2:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_FF0628);
                            break;
                        case 3:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_74C742);
                            break;
                        case 4:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_18ACFC);
                            break;
                        case 5:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_FF9200);
                            break;
                        case 6:
                            holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_9500FF);
                            break;
                    }
                } else {
                    holder.setText(R.id.tv_time_leave_school, "--:--");
                    holder.setText(R.id.tv_state_leave_school, "未打卡");
                    holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_666666);
                }
            } else {
                // With no entry for the day at all, both columns get the placeholder time, the 未打卡
                // text and c_666666.
                holder.setText(R.id.tv_time_go_to_school, "--:--");
                holder.setText(R.id.tv_state_go_to_school, "未打卡");
                holder.setTextColorRes(R.id.tv_state_go_to_school, R.color.c_666666);

                holder.setText(R.id.tv_time_leave_school, "--:--");
                holder.setText(R.id.tv_state_leave_school, "未打卡");
                holder.setTextColorRes(R.id.tv_state_leave_school, R.color.c_666666);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date:
                // The picker is reset to calendar before it is shown, so it opens on the month
                // currently displayed.
                datePicker.setDate(calendar);
                datePicker.show();
                break;
            case R.id.iv_parent:
                StudentParentInfoActivity.start(this, studentId, null);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        // dateView must be updated before loadAttendance, because the request reads the month from
        // its text. For example, picking any day in the third month sends "yyyy-03" for that year.
        calendar.setTime(date);
        dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM"));
        loadAttendance();
    }

    /**
     * Puts the three extras under the keys that onCreate reads; all three must be non-empty or
     * onCreate throws.
     */
    public static void start(Context context, @NonNull String studentId, @NonNull String studentName, @NonNull String avatar) {
        Intent intent = new Intent(context, StudentAttendanceDetailActivity.class);
        intent.putExtra("student_id", studentId);
        intent.putExtra("student_name", studentName);
        intent.putExtra("avatar", avatar);
        context.startActivity(intent);
    }
}
