/*
 * Shows one class's student attendance for a single day, with a class switcher and a day switcher.
 * onCreate and onNewIntent read a "code" flag and an optional class id, then reload the class
 * list. The class matching that id, or else the first class, goes through selectClass. selectClass
 * sets the title and calls loadRecords, which queries by the selected class id and the yyyy-MM-dd
 * text in dateText. The date changes through the picker or the previous and next buttons, each of
 * which reformats dateText and reloads records. Rows open an entry or exit dialog, or the
 * per-student detail page. Finishing with a non-zero code also starts MainActivity.
 */
package com.dortaria.backhome.teacher.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.teacher.api.result.EnterOrOuterBean;
import com.dortaria.backhome.teacher.api.result.StudentKindergartenAttendanceResponse;
import com.dortaria.backhome.teacher.widget.BabyAttendanceDialog;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * 班级幼儿园考勤列表.
 */

public class StudentKindergartenAttendanceManagementActivity extends BaseAppActivity
    implements OptionsPickerView.OnOptionsSelectListener, TimePickerView.OnTimeSelectListener {
  /**
   * Timber tag for both network error paths.
   */
  private static final String TAG = "StudentAttendanceManage";

  /**
   * A code of 0 is the default when the extra is absent, so only launches that pass a non-zero
   * code return to MainActivity after finishing.
   */
  @Override
  public void finish() {
    super.finish();
    if (code != 0) {
      startActivity(new Intent(this, MainActivity.class));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // classId may be null or empty, in which case the first class is chosen once the list loads.
    code = getIntent().getIntExtra("code", 0);
    classId = getIntent().getStringExtra("class_id");
    initViews();
    bindListeners();
    reloadData();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Keeps getIntent in step with the newest intent. code and class_id are read again here, so a
    // reused instance follows the newest request.
    setIntent(intent);
    // The new intent's code also replaces the old one, so it decides what a later finish does.
    code = intent.getIntExtra("code", 0);
    classId = intent.getStringExtra("class_id");
    reloadData();
  }

  private int code;

  private void initViews() {
    // Shows the loading text until the class list replaces it with a class name or the no-class
    // message.
    LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.common_loading));
    titleText = (TextView) findViewById(R.id.tv_title);

    previousButton = findViewById(R.id.iv_previous);
    nextButton = findViewById(R.id.iv_next);
    // nextButton must be assigned before this call; calendar is today here, so the next button
    // starts hidden.
    updateNextButton();

    dateText = (TextView) findViewById(R.id.tv_date);
    // This yyyy-MM-dd text is the date parameter sent by loadRecords.
    dateText.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));

    recordList = (RecyclerView) findViewById(R.id.rv_record);
    recordList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    recordList.addItemDecoration(
        new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));

    // 时间选择器
    Calendar startDate = Calendar.getInstance();
    // The range runs from January 1st three years back up to now, so future days cannot be picked.
    startDate.add(Calendar.YEAR, -3);// 三年前
    startDate.set(Calendar.MONTH, 0);// 1月份
    startDate.set(Calendar.DAY_OF_MONTH, 1);// 1号
    // The type flags enable year, month and day.
    timePicker = new TimePickerView.Builder(this, this)
        .setDate(calendar)
        .setRangDate(startDate, Calendar.getInstance())
        .setType(new boolean[]{true, true, true, false, false, false})
        .build();

    // 班级选择器
    classPicker = new OptionsPickerView.Builder(this, this).build();
  }

  private void bindListeners() {
    dateText.setOnClickListener(this);
    titleText.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
  }

  /**
   * Classes are always loaded first, because loadRecords needs selectedClass.
   */
  private void reloadData() {
    loadClasses();
  }

  /**
   * The classes field is replaced with the response. class_id is compared as a String, so a
   * classId of "12" selects the class whose class_id is 12. No match, or no classId, falls back to
   * the first class.
   */
  private void loadClasses() {
    LoadDialog.show(this);
    RetrofitManager.getInstance().get(TeacherApi.class)
        .getClassList(GlobalTokenHolder.getToken())
        .compose(RxUtil.<ClassListResponse>compose(this))
        .map(ResponseHandler::handleResponse)
        .subscribe(new Consumer<List<ClassListResponse.DataBean>>() {
          @Override
          public void accept(List<ClassListResponse.DataBean> classes) throws Exception {
            LoadDialog.dismiss();
            StudentKindergartenAttendanceManagementActivity.this.classes.clear();
            // An empty or null list shows the no-class text and the empty view over the record
            // list.
            if (classes == null || classes.isEmpty()) {
              titleText.setText("没有班级");
              LayoutEmptyViewHelper.handleEmptyView(StudentKindergartenAttendanceManagementActivity.this, R.id.rv_record, true);
            } else {
              StudentKindergartenAttendanceManagementActivity.this.classes.addAll(classes);
              if (!TextUtils.isEmpty(classId)) {
                boolean found = false;
                for (ClassListResponse.DataBean dataBean : classes) {
                  if (TextUtils.equals(String.valueOf(dataBean.class_id), classId)) {
                    // 选中指定班级
                    selectClass(dataBean);
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  selectClass(classes.get(0));
                }
              } else {
                selectClass(classes.get(0));
              }
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Timber.tag(TAG).e(throwable);
            LoadDialog.dismiss();
            showShortToast(throwable.getMessage());
          }
        });
  }

  /**
   * 切换班级，显示班级向下箭头，重新请求班级的接送考勤详情.
   *
   * @param classData 班级信息
   */
  private void selectClass(ClassListResponse.DataBean classData) {
    // Each call sets the 12dp dropdown arrow with 5dp padding, sets the class name as title, then
    // reloads that class's records.
    selectedClass = classData;
    Drawable drawableRight = getResources().getDrawable(R.mipmap.wy_shijianxiala);
    int size = DensityUtil.dp2px(this, 12);
    drawableRight.setBounds(0, 0, size, size);
    titleText.setCompoundDrawables(null, null, drawableRight, null);
    titleText.setCompoundDrawablePadding(DensityUtil.dp2px(this, 5));
    titleText.setText(classData.class_name);
    // 重新读取班级学生的接送考勤信息.
    loadRecords();
  }

  private void loadRecords() {
    // Does nothing until a class has been selected, for example when the date changes before the
    // class list arrives.
    if (selectedClass == null) {
      return;
    }
    LoadDialog.show(this);
    RetrofitManager.getInstance().get(TeacherApi.class)
        .getStudentKindergartenAttendance(String.valueOf(selectedClass.class_id), dateText.getText().toString(), GlobalTokenHolder.getToken())
        .compose(RxUtil.<StudentKindergartenAttendanceResponse>compose(this))
        .map(ResponseHandler::handleResponse)
        .subscribe(new Consumer<List<StudentKindergartenAttendanceResponse.DataBean>>() {
          @Override
          public void accept(List<StudentKindergartenAttendanceResponse.DataBean> dataBeen) throws Exception {
            LoadDialog.dismiss();
            // 显示空白页
            LayoutEmptyViewHelper.handleEmptyView(StudentKindergartenAttendanceManagementActivity.this, R.id.rv_record, dataBeen == null || dataBeen.isEmpty());
            // 刷新列表
            StudentKindergartenAttendanceManagementActivity.this.records.clear();
            if (dataBeen != null && !dataBeen.isEmpty()) {
              StudentKindergartenAttendanceManagementActivity.this.records.addAll(dataBeen);
            }
            refreshRecordAdapter();
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Timber.tag(TAG).e(throwable);
            LoadDialog.dismiss();
            showShortToast(throwable.getMessage());
          }
        });
  }

  private CommonRecyclerViewAdapter<StudentKindergartenAttendanceResponse.DataBean> adapter;

  /**
   * Built once over records; later calls only notify a full data change.
   */
  private void refreshRecordAdapter() {
    if (adapter == null) {
      adapter = new CommonRecyclerViewAdapter<StudentKindergartenAttendanceResponse.DataBean>(this, R.layout.item_kindergarten_attendance, records) {
        @Override
        protected void convert(CommonRecyclerViewHolder holder, final StudentKindergartenAttendanceResponse.DataBean studentData, int position) {
          View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              switch (v.getId()) {
                case R.id.btn_out:
                  showClockDialog(studentData, false);
                  break;
                case R.id.btn_in:
                  showClockDialog(studentData, true);
                  break;
                case R.id.tv_name:
                case R.id.iv_head:
                  // The detail page throws on an empty id, name or avatar, so these row fields
                  // must be filled.
                  StudentKindergartenAttendanceDetailActivity.start(StudentKindergartenAttendanceManagementActivity.this, String.valueOf(studentData.baby_id), studentData.name, studentData.avatar);
                  break;
                default:
                  break;
              }
            }
          };

          ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), studentData.avatar);
          holder.setText(R.id.tv_name, studentData.name);

          holder.setOnClickListener(R.id.btn_in, onClickListener);
          holder.setOnClickListener(R.id.btn_out, onClickListener);
          holder.setOnClickListener(R.id.iv_head, onClickListener);
          holder.setOnClickListener(R.id.tv_name, onClickListener);
        }
      };
      recordList.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_title:
        // The picker gets the current classes list each time, and the current class is preselected
        // only when indexOfClass finds it (index of at least 0).
        classPicker.setPicker(classes);
        if (selectedClass != null) {
          int position = ClassListResponse.indexOfClass(classes, selectedClass.class_id);
          if (position >= 0) {
            classPicker.setSelectOptions(position);
          }
        }
        classPicker.show();
        break;

      case R.id.tv_date:
        timePicker.setDate(calendar);
        timePicker.show();
        break;

      case R.id.iv_next:
        // Calendar is lenient by default, so day arithmetic rolls across months: the 31st of
        // January plus one becomes the 1st of February. The button is hidden on today, so this
        // never moves past today.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        dateText.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
        updateNextButton();
        loadRecords();
        break;
      case R.id.iv_previous:
        // Day 1 minus one becomes day 0, which lenient Calendar turns into the last day of the
        // previous month. Nothing here enforces the picker's lower bound.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dateText.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
        updateNextButton();
        loadRecords();
        break;
      default:
        super.onClick(v);
        break;
    }
  }

  @Override
  public void onOptionsSelect(int options1, int option2, int options3, View v) {
    // options1 indexes the same classes list that was handed to setPicker.
    ClassListResponse.DataBean dataBean = classes.get(options1);
    if (dataBean != null) {
      titleText.setText(dataBean.class_name);
      selectClass(dataBean);
    }
  }

  @Override
  public void onTimeSelect(Date date, View v) {
    // Same steps as the day buttons: store the date, reformat the text, update the next button,
    // reload.
    calendar.setTime(date);
    dateText.setText(DateTimeConverter.getCustomString(date, "yyyy-MM-dd"));
    updateNextButton();
    loadRecords();
  }

  /**
   * 根据当前选中的日期，如果不早于今天，则隐藏下一天按钮，否则显示.
   */
  private void updateNextButton() {
    // The next button is visible and clickable only while the selected day is before today.
    // INVISIBLE keeps its layout space so the date text does not shift.
    if (DateTimeConverter.beforeToday(calendar.getTime())) {
      nextButton.setVisibility(View.VISIBLE);
      nextButton.setClickable(true);
    } else {
      nextButton.setVisibility(View.INVISIBLE);
      nextButton.setClickable(false);
    }
  }

  /**
   * 显示学生入园或离园的打卡记录.
   */
  private void showClockDialog(StudentKindergartenAttendanceResponse.DataBean data, boolean showIn) {
    String title = showIn ? "入园记录" : "离园记录";
    List<EnterOrOuterBean> record = null;
    // A null clock passes null records to the dialog.
    if (data.clock != null) {
      record = showIn ? data.clock.enter : data.clock.outer;
    }
    new BabyAttendanceDialog(this, title, data.avatar, data.name, record).showDialog();
  }

  private TextView titleText;

  private View previousButton;

  private View nextButton;

  private TextView dateText;

  private RecyclerView recordList;

  private TimePickerView timePicker;

  private OptionsPickerView<ClassListResponse.DataBean> classPicker;

  /**
   * Set only by selectClass; loadRecords uses its class_id.
   */
  private ClassListResponse.DataBean selectedClass;

  /**
   * The selected day, starting at now, shared by the date text, both pickers and the day buttons.
   */
  private Calendar calendar = Calendar.getInstance();

  /**
   * Requested class id from the latest intent; used only to choose the initial class.
   */
  private String classId;

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_student_kindergarten_attendance_management;
  }

  /**
   * Adapter backing list, cleared and refilled in place.
   */
  private final List<StudentKindergartenAttendanceResponse.DataBean> records = new ArrayList<>();

  /**
   * List used both to resolve the requested class and as the class picker's options.
   */
  private final List<ClassListResponse.DataBean> classes = new ArrayList<>();
}
