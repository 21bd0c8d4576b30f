/*
 * Shows a Monday-to-Friday course table, with four morning and four afternoon slots per day,
 * either for a parent viewing one baby or for a teacher viewing a class. onCreate validates the
 * launch extras, builds the views and starts loading. Parents fetch the baby's table directly.
 * Teachers first fetch their class list, select the first class and then fetch that class's table.
 * Both fetches go through convertResponse into the shared morningCourses and afternoonCourses
 * lists, which CourseTableView renders. A teacher who heads the selected class can toggle editing
 * with the right button: cell edits write back into those lists, and leaving edit mode sends them
 * through saveCourseTable.
 */
package com.dortaria.backhome.parent.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyCourseTableResponse;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.request.CourseTableEditRequest;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.CourseTableView;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.bigkoo.pickerview.OptionsPickerView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements the picker callback so class selections arrive in onOptionsSelect; title and
 * right-button clicks are routed through the onClick override below.
 */
public class BabyCourseActivity extends BaseAppActivity implements OptionsPickerView.OnOptionsSelectListener {
    private static final String TAG = "BabyCourseActivity";

    /**
     * Validated in onCreate to be 1 to 5, but only 1 (parent) and 2 (teacher) lead to a request in
     * loadData.
     */
    private int userType;
    /**
     * Read by the cell listener each time the table renders, so a change only shows after
     * setCourse is called again, as onClick does.
     */
    private boolean editing;

    private String babyId;
    /**
     * String form of the selected class's class_id. It is null until the class list loads and is
     * used by loadCourseTable, saveCourseTable and the picker's preselection.
     */
    private String classId;

    private TextView titleText;
    private Button rightButton;
    private CourseTableView<String> courseTable;
    private OptionsPickerView<ClassListResponse.DataBean> classPicker;

    /**
     * Flat lists of 20 entries once loaded, ordered slot by slot with index = slot * 5 + weekday
     * (0 = Monday). For example, index 7 is Wednesday's second slot. The loaders, cell text
     * watchers and saveCourseTable all share these lists.
     */
    private final List<String> morningCourses = new ArrayList<>();
    private final List<String> afternoonCourses = new ArrayList<>();
    /**
     * Data for classPicker; the picker's first option index is a position in this list.
     */
    private final List<ClassListResponse.DataBean> classList = new ArrayList<>();

    /**
     * The extra keys written here are the ones onCreate reads back; babyId is required only when
     * userType is 1.
     */
    public static void start(Context context, int userType, String babyId) {
        Intent intent = new Intent(context, BabyCourseActivity.class);
        intent.putExtra("user_type", userType);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_course;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1 = 家长, 2 = 老师
        userType = getIntent().getIntExtra("user_type", -1);
        // Validation runs before super.onCreate and any view setup, so bad extras fail immediately
        // instead of leaving a half-built screen.
        if (userType != 1
                && userType != 2
                && userType != 5
                && userType != 3
                && userType != 4) {
            throw new IllegalArgumentException("userType is illegal");
        }

        babyId = getIntent().getStringExtra("baby_id");
        // The parent path sends babyId in loadBabyCourseTable, so it must be present there;
        // teachers work from classId instead.
        if (userType == 1 && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when userType == USER_TYPE_PARENT");
        }

        super.onCreate(savedInstanceState);

        // Order matters: setupClickListeners attaches to views found in initViews, and loadData
        // comes last because its callbacks update those views.
        initViews();

        setupClickListeners();

        loadData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_course_table_title));

        // Only the teacher layout needs the class title and edit button, so for other user types
        // titleText and rightButton stay null; setupClickListeners and onClick rely on that.
        if (userType == 2) {
            titleText = findViewById(R.id.tv_title);
            rightButton = findViewById(R.id.btn_right);
            rightButton.setText(R.string.common_str_edit);
            rightButton.setVisibility(View.GONE); // 默认隐藏
            // 处理右侧箭头
            Drawable drawable = getResources().getDrawable(R.mipmap.wy_shijianxiala);
            // setCompoundDrawables uses the drawable's bounds as given, so the icon is sized to a
            // 12dp square first, with 4dp of padding from the text.
            int length = DensityUtil.dp2px(this, 12.0F);
            drawable.setBounds(0, 0, length, length);
            titleText.setCompoundDrawables(null, null, drawable, null);
            titleText.setCompoundDrawablePadding(DensityUtil.dp2px(this, 4.0F));
        }

        courseTable = findViewById(R.id.view_course_table);
        // Called for each cell whenever setCourse renders the table, so every render re-applies
        // the current editing state.
        courseTable.setOnCellContentSetListener(new CourseTableView.OnCellContentSetListener<String>() {
            @Override
            public void onCourseCellContentSet(View view, String course, int position, int dayOfWeek) {
                final EditText editText = view.findViewById(R.id.et_course);
                // 设置编辑状态(目前只有老师可编辑)
                if (editing) {
                    editText.setEnabled(true);
                    editText.setFocusable(true);
                } else {
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                }
                // An empty course shows as empty text while editing, but as a single space when
                // read-only.
                if (editing) {
                    editText.setText(TextUtils.isEmpty(course) ? "" : course.trim());
                } else {
                    editText.setText(TextUtils.isEmpty(course) ? " " : course.trim());
                }
                // 文本改变时更新对应的课程数据
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // dayOfWeek 1 picks the morning list and 2 the afternoon list, and
                        // position is the flat index described above. set needs the list to
                        // already hold that index, which is true once a table has loaded.
                        if (dayOfWeek == 1) {
                            morningCourses.set(position, s.toString());
                        } else if (dayOfWeek == 2) {
                            afternoonCourses.set(position, s.toString());
                        }
                    }
                });
            }

            @Override
            public void onHeaderCellContentSet(View headerCell, CharSequence headerText, int position, int row) {
                TextView textView = headerCell.findViewById(R.id.tv_header_week);
                textView.setText(headerText);
            }
        });

        // Selections made in this picker are reported to onOptionsSelect.
        classPicker = new OptionsPickerView.Builder(this, this)
                .build();
    }

    private void setupClickListeners() {
        if (userType == 2) {
            titleText.setOnClickListener(this);
            rightButton.setOnClickListener(this);
        }
    }

    private void loadData() {
        // The dialog opened here is dismissed by the load callbacks. For teachers it stays open
        // through the class list request until the course table arrives.
        LoadDialog.show(this);
        // 家长直接加载宝宝课程表,老师则加载班级列表
        if (userType == 1) {
            loadBabyCourseTable();
        } else if (userType == 2) {
            loadClassList();
        }
    }

    private void loadBabyCourseTable() {
        LoadDialog.show(this);
        RetrofitManager.getInstance()
                .get(ParentApi.class)
                .getCourseTable(babyId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .subscribe((BabyCourseTableResponse response) -> {
                    LoadDialog.dismiss();
                    if (response == null) {
                        showShortToast(R.string.common_str_network_error);
                        return;
                    }
                    // An unsuccessful response, or one without data, returns quietly with the
                    // dialog already dismissed and the table left unrendered.
                    if (!response.isSuccessful() || response.data == null) {
                        return;
                    }
                    // Conversion runs in its own Observable so that failures, such as a day list
                    // with fewer than four entries throwing IndexOutOfBoundsException, reach the
                    // inner error handler and are logged.
                    Observable.create((ObservableOnSubscribe<Object>) emitter -> emitter.onNext(response))
                            .map(resp -> convertResponse((BabyCourseTableResponse) resp))
                            .compose(RxUtil.compose(this))
                            .subscribe((Map<String, List<String>> listMap) -> {
                                // Appends without clearing; on the parent path this runs once,
                                // from onCreate.
                                morningCourses.addAll(listMap.get("morning"));
                                afternoonCourses.addAll(listMap.get("afternoon"));
                                courseTable.setCourse(morningCourses, afternoonCourses);
                            }, e -> Timber.tag(TAG).e(e, "accept: "));
                }, e -> {
                    Timber.tag(TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    /**
     * Interleaves the ten per-day lists into two flat lists, slot by slot: entries 0 to 4 are slot
     * 0 for Monday to Friday, entries 5 to 9 are slot 1, and so on up to 20 entries. Each day list
     * must have at least four entries, and any beyond the fourth are ignored. Example: Thursday's
     * slot 2 lands at 2 * 5 + 3 = 13.
     */
    private Map<String, List<String>> convertResponse(BabyCourseTableResponse response) {
        Map<String, List<String>> map = new HashMap<>();

        List<String> morningList = new ArrayList<>();
        List<String> afternoonList = new ArrayList<>();
        map.put("morning", morningList);
        map.put("afternoon", afternoonList);

        List<String> mondayMorning = response.getMondayMorningCourse();
        List<String> tuesdayMorning = response.getTuesdayMorningCourse();
        List<String> wednesdayMorning = response.getWednesdayMorningCourse();
        List<String> thursdayMorning = response.getThursdayMorningCourse();
        List<String> fridayMorning = response.getFridayMorningCourse();

        morningList.add(mondayMorning.get(0));
        morningList.add(tuesdayMorning.get(0));
        morningList.add(wednesdayMorning.get(0));
        morningList.add(thursdayMorning.get(0));
        morningList.add(fridayMorning.get(0));

        morningList.add(mondayMorning.get(1));
        morningList.add(tuesdayMorning.get(1));
        morningList.add(wednesdayMorning.get(1));
        morningList.add(thursdayMorning.get(1));
        morningList.add(fridayMorning.get(1));

        morningList.add(mondayMorning.get(2));
        morningList.add(tuesdayMorning.get(2));
        morningList.add(wednesdayMorning.get(2));
        morningList.add(thursdayMorning.get(2));
        morningList.add(fridayMorning.get(2));

        morningList.add(mondayMorning.get(3));
        morningList.add(tuesdayMorning.get(3));
        morningList.add(wednesdayMorning.get(3));
        morningList.add(thursdayMorning.get(3));
        morningList.add(fridayMorning.get(3));

        // The afternoon half uses the same slot-by-slot order, so both lists share one index
        // scheme.
        List<String> mondayAfternoon = response.getMondayAfternoonCourse();
        List<String> tuesdayAfternoon = response.getTuesdayAfternoonCourse();
        List<String> wednesdayAfternoon = response.getWednesdayAfternoonCourse();
        List<String> thursdayAfternoon = response.getThursdayAfternoonCourse();
        List<String> fridayAfternoon = response.getFridayAfternoonCourse();

        afternoonList.add(mondayAfternoon.get(0));
        afternoonList.add(tuesdayAfternoon.get(0));
        afternoonList.add(wednesdayAfternoon.get(0));
        afternoonList.add(thursdayAfternoon.get(0));
        afternoonList.add(fridayAfternoon.get(0));

        afternoonList.add(mondayAfternoon.get(1));
        afternoonList.add(tuesdayAfternoon.get(1));
        afternoonList.add(wednesdayAfternoon.get(1));
        afternoonList.add(thursdayAfternoon.get(1));
        afternoonList.add(fridayAfternoon.get(1));

        afternoonList.add(mondayAfternoon.get(2));
        afternoonList.add(tuesdayAfternoon.get(2));
        afternoonList.add(wednesdayAfternoon.get(2));
        afternoonList.add(thursdayAfternoon.get(2));
        afternoonList.add(fridayAfternoon.get(2));

        afternoonList.add(mondayAfternoon.get(3));
        afternoonList.add(tuesdayAfternoon.get(3));
        afternoonList.add(wednesdayAfternoon.get(3));
        afternoonList.add(thursdayAfternoon.get(3));
        afternoonList.add(fridayAfternoon.get(3));

        return map;
    }

    /**
     * Reverses convertResponse. index % 5 picks the weekday, and because entries are visited in
     * ascending order each day's list receives its slots in order. Example: index 13 gives 13 % 5
     * = 3, Thursday, and is Thursday's third entry, slot 2.
     */
    private void saveCourseTable() {
        CourseTableEditRequest request = new CourseTableEditRequest();
        int index, len;
        // 处理上午课程内容
        List<String> temp = morningCourses;
        List<String> mondayMorning = new ArrayList<>(4);
        List<String> tuesdayMorning = new ArrayList<>(4);
        List<String> wednesdayMorning = new ArrayList<>(4);
        List<String> thursdayMorning = new ArrayList<>(4);
        List<String> fridayMorning = new ArrayList<>(4);
        // The list size is read rather than assumed, so an unloaded table sends empty day lists.
        for (index = 0, len = temp.size(); index < len; index++) {
            switch (index % 5) {
                case 0:
                    mondayMorning.add(temp.get(index));
                    break;
                case 1:
                    tuesdayMorning.add(temp.get(index));
                    break;
                case 2:
                    wednesdayMorning.add(temp.get(index));
                    break;
                case 3:
                    thursdayMorning.add(temp.get(index));
                    break;
                case 4:
                    fridayMorning.add(temp.get(index));
                    break;

            }
        }
        request.setMondayMorningCourse(mondayMorning);
        request.setTuesdayMorningCourse(tuesdayMorning);
        request.setWednesdayMorningCourse(wednesdayMorning);
        request.setThursdayMorningCourse(thursdayMorning);
        request.setFridayMorningCourse(fridayMorning);

        // 处理下午课程内容
        temp = afternoonCourses;
        List<String> mondayAfternoon = new ArrayList<>(4);
        List<String> tuesdayAfternoon = new ArrayList<>(4);
        List<String> wednesdayAfternoon = new ArrayList<>(4);
        List<String> thursdayAfternoon = new ArrayList<>(4);
        List<String> fridayAfternoon = new ArrayList<>(4);
        for (index = 0, len = temp.size(); index < len; index++) {
            switch (index % 5) {
                case 0:
                    mondayAfternoon.add(temp.get(index));
                    break;
                case 1:
                    tuesdayAfternoon.add(temp.get(index));
                    break;
                case 2:
                    wednesdayAfternoon.add(temp.get(index));
                    break;
                case 3:
                    thursdayAfternoon.add(temp.get(index));
                    break;
                case 4:
                    fridayAfternoon.add(temp.get(index));
                    break;

            }
        }
        request.setMondayAfternoonCourse(mondayAfternoon);
        request.setTuesdayAfternoonCourse(tuesdayAfternoon);
        request.setWednesdayAfternoonCourse(wednesdayAfternoon);
        request.setThursdayAfternoonCourse(thursdayAfternoon);
        request.setFridayAfternoonCourse(fridayAfternoon);

        LoadDialog.show(this);
        // Saves to the currently selected classId. The response goes through handleBaseResponse
        // before its msg is shown as a toast; errors show the exception message instead.
        RetrofitManager.getInstance()
                .get(TeacherApi.class)
                .editCourseTable(classId, GlobalTokenHolder.getToken(), request)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    showShortToast(response.msg);
                }, e -> {
                    Timber.tag(TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    @Override
    public void onOptionsSelect(int option1, int option2, int option3, View v) {
        // Only the first picker column is used, and its index maps directly onto classList.
        ClassListResponse.DataBean dataBean = classList.get(option1);
        if (dataBean != null) {
            titleText.setText(dataBean.class_name);
            classId = String.valueOf(dataBean.class_id);
            // 显示、隐藏编辑按钮
            if (dataBean.is_head) {
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.GONE);
            }
            // Switching class always refetches its table, which clears the old content first.
            loadCourseTable();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == titleText) {
            // The picker data is set on every open so it reflects the latest classList, and the
            // current class is preselected when indexOfClass finds it.
            classPicker.setPicker(classList);
            int indexOfClass = ClassListResponse.indexOfClass(classList, classId);
            if (indexOfClass >= 0) {
                classPicker.setSelectOptions(indexOfClass);
            }
            classPicker.show();
        } else if (rightButton != null && v == rightButton) {
            // The previous state decides whether to save: pressing the button while editing means
            // "finish", so the edited lists are sent after the table is re-rendered read-only.
            boolean oldEditing = editing;
            editing = !editing;
            // Re-rendering makes each cell pick up the new enabled state and its empty-text form.
            courseTable.setCourse(morningCourses, afternoonCourses);
            rightButton.setText(editing ? R.string.common_str_finish : R.string.common_str_edit);
            rightButton.setTextColor(editing ? getResources().getColor(R.color.c_FF0628) : getResources().getColor(R.color.c_333333));
            if (oldEditing) {
                // 之前处于编辑状态时说明需要保存
                saveCourseTable();
            }
        } else {
            super.onClick(v);
        }
    }

    private void loadClassList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance()
                .get(TeacherApi.class)
                .getClassList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(classes -> {
                    // Cleared before refilling so repeated loads do not duplicate classes. An
                    // empty result closes the dialog and loads no table.
                    classList.clear();
                    if (classes == null || classes.isEmpty()) {
                        LoadDialog.dismiss();
                        return;
                    }
                    classList.addAll(classes);
                    // The first class is selected by default, with its is_head flag controlling
                    // the edit button just as a picker selection would.
                    if (classes.get(0).is_head) {
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        rightButton.setVisibility(View.GONE);
                    }
                    titleText.setText(classes.get(0).class_name);
                    classId = String.valueOf(classes.get(0).class_id);
                    // The load dialog opened earlier is dismissed in this request's callbacks.
                    loadCourseTable();
                }, e -> {
                    Timber.tag(TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    private void loadCourseTable() {
        RetrofitManager.getInstance()
                .get(TeacherApi.class)
                .getCourseTable(classId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .subscribe((BabyCourseTableResponse response) -> {
                    LoadDialog.dismiss();
                    // Clearing and rendering an empty table first keeps the previous class's
                    // courses from showing. If the response is null, the table stays empty.
                    morningCourses.clear();
                    afternoonCourses.clear();
                    courseTable.setCourse(morningCourses, afternoonCourses);
                    if (response == null) return;
                    // The same guarded conversion as on the parent path; conversion errors are
                    // only logged.
                    Observable.create((ObservableOnSubscribe<Object>) emitter -> emitter.onNext(response))
                            .map(resp -> convertResponse((BabyCourseTableResponse) resp))
                            .compose(RxUtil.compose(this))
                            .subscribe((Map<String, List<String>> listMap) -> {
                                morningCourses.addAll(listMap.get("morning"));
                                afternoonCourses.addAll(listMap.get("afternoon"));
                                courseTable.setCourse(morningCourses, afternoonCourses);
                            }, e -> Timber.tag(TAG).e(e, "accept: "));
                }, e -> {
                    Timber.tag(TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }
}
