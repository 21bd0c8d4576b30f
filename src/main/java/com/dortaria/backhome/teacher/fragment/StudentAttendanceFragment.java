/*
 * Shows one class's arrival or dismissal attendance for one day as a list of students, and lets a
 * head teacher change a record with status 2 (未到) to 病假 (sick leave) or 事假 (personal leave).
 * newInstance packs the arguments and onCreate checks them. onCreateView builds the list views,
 * then onViewCreated starts loadAttendance, which refills the students list and refreshes the
 * adapter. bindItem colours each row by attendance type and clock status, and its picker callback
 * leads to modifyAttendanceStatus, which sends the new status and patches the matching bean in
 * place. updateFilter swaps the class or date and reloads.
 */
package com.dortaria.backhome.teacher.fragment;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.fragment.BaseFragment;
import com.dortaria.backhome.teacher.activity.StudentAttendanceDetailActivity;
import com.dortaria.backhome.teacher.activity.StudentAttendanceManagementActivity;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.StudentAttendanceResponse;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ToastUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class StudentAttendanceFragment extends BaseFragment {
    private static final String TAG = "StudentAttendance";
    /**
     * These fragment-local type codes are also the argument values. loadAttendance maps 0 to the
     * server type "1" and 1 to "2", matching the 1/2 split in the clock type comments.
     */
    public static final int TYPE_GO_TO_SCHOOL = 0;
    public static final int TYPE_LEAVE_SCHOOL = 1;

    /**
     * Source-only annotation that limits int parameters and fields to the two TYPE_ constants for
     * lint checks.
     */
    @IntDef({TYPE_GO_TO_SCHOOL, TYPE_LEAVE_SCHOOL})
    @Retention(RetentionPolicy.SOURCE)
    @interface AttendanceType {
    }

    private RecyclerView recyclerView;
    private
    @AttendanceType
    int attendanceType;
    private CommonRecyclerViewAdapter<StudentAttendanceResponse.DataBean> adapter;
    /**
     * This list is final and is cleared and refilled in place on each load rather than replaced,
     * so refreshAdapter builds the adapter over it only once and afterwards just notifies it.
     */
    private final ArrayList<StudentAttendanceResponse.DataBean> students = new ArrayList<>();
    /**
     * True for a head teacher; only then can the status-modify icon appear on a row.
     */
    private boolean isMaster;
    private String classId;
    /**
     * Holds the day in yyyy-MM-dd form when onCreate defaults it, and is sent unchanged in the
     * attendance request.
     */
    private String date;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or an empty class_id fail fast with NullPointerException, so no
        // request is ever built without a class.
        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("args cannot be null");
        }

        classId = args.getString("class_id", null);
        if (TextUtils.isEmpty(classId)) {
            throw new NullPointerException("classId cannot be null");
        }
        // A null or empty date falls back to today, formatted as yyyy-MM-dd.
        date = args.getString("date");
        if (TextUtils.isEmpty(date)) {
            date = DateTimeConverter.getCustomString(new Date(), "yyyy-MM-dd");
        }
        // A missing attendance_type reads as 0, which is TYPE_GO_TO_SCHOOL; any value other than 0
        // or 1 is rejected just below.
        attendanceType = args.getInt("attendance_type");
        isMaster = args.getBoolean("master");
        if (attendanceType != TYPE_GO_TO_SCHOOL && attendanceType != TYPE_LEAVE_SCHOOL) {
            throw new IllegalArgumentException("type should be TYPE_GO_TO_SCHOOL or TYPE_LEAVE_SCHOOL");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are built here so that recyclerView exists before onViewCreated triggers the
        // first load, whose success path may attach the adapter to it.
        View v = inflater.inflate(R.layout.fragment_student_attendance, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadAttendance();
    }

    private void initViews(View v) {
        ImageView ivGoToSchool = v.findViewById(R.id.iv_goto_school);
        ImageView ivLeaveSchool = v.findViewById(R.id.iv_leave_school);
        // Exactly one of the two header icons shows, chosen by attendanceType.
        if (attendanceType == TYPE_GO_TO_SCHOOL) {
            ivGoToSchool.setVisibility(View.VISIBLE);
            ivLeaveSchool.setVisibility(View.GONE);
        } else {
            ivGoToSchool.setVisibility(View.GONE);
            ivLeaveSchool.setVisibility(View.VISIBLE);
        }

        recyclerView = v.findViewById(R.id.rv_attendance);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Draws a 0.5dp gap, converted to pixels, between the vertical rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(getActivity(), 0.5f), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    }

    private void loadAttendance() {
        // The dialog is dismissed in both the success and the error callbacks below.
        LoadDialog.show(getActivity());

        String type = null;
        if (attendanceType == TYPE_GO_TO_SCHOOL) type = "1";
        else if (attendanceType == TYPE_LEAVE_SCHOOL) type = "2";
        if (!TextUtils.isEmpty(type)) {
            RetrofitManager.getInstance()
                    .get(TeacherApi.class)
                    .getStudentAttendance(classId, date, type, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(list -> {
                        LoadDialog.dismiss();

                        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_attendance, list == null || list.isEmpty());
                        // Old rows are always cleared first, so a null or empty result leaves an
                        // empty list rather than the previous class's or day's students.
                        students.clear();
                        if (list != null && !list.isEmpty()) {
                            students.addAll(list);
                        }
                        refreshAdapter();
                    }, throwable -> {
                        // On failure the previous rows stay as they were; the error is logged, the
                        // dialog is closed and the message is toasted.
                        Timber.tag(TAG).e(throwable);

                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        }
    }

    private void refreshAdapter() {
        // The first call builds the adapter over students and attaches it; later calls only notify
        // it that the data changed.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<StudentAttendanceResponse.DataBean>(getActivity(), R.layout.item_attendance_list, students) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, StudentAttendanceResponse.DataBean dataBean, int position) {
                    bindItem(holder, dataBean);
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each branch sets visibility, text and colours explicitly, because a recycled holder may
     * still carry another row's state. Colours start from the attendance type and are then
     * overridden by the clock status, so status 0, or any code outside 1-6, keeps the type colour.
     */
    private void bindItem(final CommonRecyclerViewHolder holder, final StudentAttendanceResponse.DataBean bean) {
        holder.setText(R.id.tv_name, bean.name);
        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), bean.avatar);

        if (attendanceType == TYPE_GO_TO_SCHOOL) {
            holder.setTextColorRes(R.id.tv_state, R.color.c_9500FF);
            holder.setTextColorRes(R.id.tv_time, R.color.c_9500FF);
        } else if (attendanceType == TYPE_LEAVE_SCHOOL) {
            holder.setTextColorRes(R.id.tv_state, R.color.c_FF0628);
            holder.setTextColorRes(R.id.tv_time, R.color.c_FF0628);
        }

        // INVISIBLE rather than GONE keeps the icon's space so rows stay aligned, and an invisible
        // icon receives no touches.
        View ivStateModify = holder.getView(R.id.iv_state_modify);

        // 仅班主任可修改状态为2的考勤
        if (isMaster) {
            if (bean.clock != null) {
                if (bean.clock.status == 2)
                    ivStateModify.setVisibility(View.VISIBLE);
                else
                    ivStateModify.setVisibility(View.INVISIBLE);
            } else {
                ivStateModify.setVisibility(View.INVISIBLE);
            }
        } else {
            ivStateModify.setVisibility(View.INVISIBLE);
        }


        // When a clock exists, the server's status_display and time are shown as given, and only
        // the colour is chosen locally.
        if (bean.clock != null) {
            // 出勤状态
            holder.setText(R.id.tv_state, bean.clock.status_display);
            holder.setText(R.id.tv_time, bean.clock.time);

            // Example: status 5 on an arrival row turns both texts from the arrival colour
            // c_9500FF to c_FF912F.
            switch (bean.clock.status) {

                case 0://待打卡
                    break;
                case 1://正常
                    holder.setTextColorRes(R.id.tv_time, R.color.c_666666);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_666666);
                    break;
                case 2://未到
                    holder.setTextColorRes(R.id.tv_time, R.color.c_FF0628);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_FF0628);
                    break;
                case 3://病假
                    holder.setTextColorRes(R.id.tv_time, R.color.c_69C54F);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_69C54F);
                    break;
                case 4://事假
                    holder.setTextColorRes(R.id.tv_time, R.color.c_00ABF8);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_00ABF8);
                    break;
                case 5://迟到
                    holder.setTextColorRes(R.id.tv_time, R.color.c_FF912F);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_FF912F);
                    break;
                case 6://早退
                    holder.setTextColorRes(R.id.tv_time, R.color.c_9500FF);
                    holder.setTextColorRes(R.id.tv_state, R.color.c_9500FF);
                    break;

            }

        } else {
            // 未打卡
            holder.setTextColorRes(R.id.tv_time, R.color.c_666666);
            holder.setTextColorRes(R.id.tv_state, R.color.c_666666);
            holder.setText(R.id.tv_state, "未打卡");
            holder.setText(R.id.tv_time, "--:--:--");
        }

        // One listener serves both views and branches on the clicked view's id.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.ll_head_name:
                    // 进入学生详情
                    StudentAttendanceDetailActivity.start(getActivity(), String.valueOf(bean.baby_id), bean.name, bean.avatar);
                    break;
                // The host activity must be StudentAttendanceManagementActivity, or the cast
                // throws ClassCastException. bean.clock is read without a null check because the
                // icon is visible only when clock is non-null with status 2. The current
                // status_display is passed to the picker.
                case R.id.iv_state_modify:
                    ((StudentAttendanceManagementActivity) getActivity()).showReasonPicker(bean.clock.status_display, (index, reason) -> {
                        // 只能修改为病假或事假
                        if (TextUtils.equals("病假", reason) || TextUtils.equals("事假", reason))
                            modifyAttendanceStatus(holder, String.valueOf(bean.baby_id), String.valueOf(bean.clock.clock_id), reason);
                        else
                            ToastUtil.show(getActivity(), "只能修改为病假或事假");
                    });

                    break;
            }
        };
        // Listeners are set on every bind so that the lambda captures this row's bean and holder,
        // not those of a recycled row.
        holder.setOnClickListener(R.id.iv_state_modify, onClickListener);
        holder.setOnClickListener(R.id.ll_head_name, onClickListener);

    }

    /**
     * Maps the reason to status 3 (病假) or 4 (事假) and sends it as a one-entry body {"status": n}
     * with the baby and clock ids. On success it patches the matching bean and redraws the list.
     * Any other reason sends no request.
     */
    private void modifyAttendanceStatus(CommonRecyclerViewHolder holder, String babyId, String clockId, String reason) {
        LoadDialog.show(getActivity());

        int parseIntReason = 0;
        if (TextUtils.equals("病假", reason))
            parseIntReason = 3;
        else if (TextUtils.equals("事假", reason))
            parseIntReason = 4;
        if (parseIntReason == 3 || parseIntReason == 4) {
            Map<String, Integer> stringIntegerMap = new HashMap<>(1);
            stringIntegerMap.put("status", parseIntReason);
            RetrofitManager.getInstance()
                    .get(TeacherApi.class)
                    .modifyStudentAttendanceStatus(babyId, clockId, GlobalTokenHolder.getToken(), stringIntegerMap)
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleBaseResponse)
                    .subscribe(baseResponse -> {
                        LoadDialog.dismiss();
                        // The matching bean takes the new status, and rebinding shows it on its
                        // own row.
                        final int newStatus = TextUtils.equals("病假", reason) ? 3 : 4;
                        for (StudentAttendanceResponse.DataBean item : students) {
                            // Both ids are compared as strings, so only the record that was
                            // changed takes the new status, for example baby 23 with clock 88.
                            if (item.clock != null && TextUtils.equals(babyId, String.valueOf(item.baby_id))
                                    && TextUtils.equals(clockId, String.valueOf(item.clock.clock_id))) {
                                item.clock.status = newStatus;
                                item.clock.status_display = reason;
                            }
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }, throwable -> {
                        // On failure the beans keep their old status, so the row still shows the
                        // unchanged record.
                        Timber.tag(TAG).e(throwable);

                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        }


    }

    /**
     * Empty arguments keep the current class or date, so updateFilter(null, d) changes only the
     * date before reloading. Call this only after the view exists, because a successful load may
     * attach the adapter to recyclerView.
     */
    public void updateFilter(String classId, String date) {
        if (!TextUtils.isEmpty(classId)) this.classId = classId;
        if (!TextUtils.isEmpty(date)) this.date = date;
        loadAttendance();
    }


    /**
     * Stores the arguments under the keys onCreate reads. classId must be non-empty and type must
     * be one of the two constants, or onCreate throws; a null date means today.
     */
    public static StudentAttendanceFragment newInstance(@NonNull String classId, String date, @AttendanceType int type, boolean isMaster) {
        StudentAttendanceFragment fragment = new StudentAttendanceFragment();
        Bundle args = new Bundle();
        args.putString("class_id", classId);
        args.putInt("attendance_type", type);
        args.putString("date", date);
        args.putBoolean("master", isMaster);
        fragment.setArguments(args);
        return fragment;
    }
}
