/*
 * Shows one student's pickup and drop-off attendance for a chosen month. The student's id, name
 * and avatar arrive as intent extras written by start(), and onCreate refuses to run without them.
 * loadAttendance sends the month text in dateText to the server and stores the reply in data.
 * loadDays then rebuilds items as a header placeholder followed by the day keys, and
 * refreshAdapter renders it with two position-based delegates. Picking a new month reloads
 * everything, and each day row's in and out buttons open a BabyAttendanceDialog with that day's
 * records looked up from data.
 */
package com.dortaria.backhome.teacher.activity;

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
import com.dortaria.backhome.teacher.api.result.EnterOrOuterBean;
import com.dortaria.backhome.teacher.api.result.StudentKindergartenAttendanceDetailResponse;
import com.dortaria.backhome.teacher.widget.BabyAttendanceDialog;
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
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * 列出某学生幼儿园接送考勤情况.
 */

public class StudentKindergartenAttendanceDetailActivity extends BaseAppActivity implements TimePickerView.OnTimeSelectListener {
  /**
   * Timber tag shared by the error paths of the network call and of the day-list task.
   */
  private static final String TAG = "StudentAttendanceDetail";

  /**
   * Handles the parent icon, whose listener is bound in bindHeader, and the month text; other ids
   * fall through to the base class. The parent page is opened with this student's id and null as
   * its third argument.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_parent:
        StudentParentInfoActivity.start(this, studentId, null);
        break;
      case R.id.tv_date:
        timePicker.setDate(calendar);
        timePicker.show();
        break;
      default:
        super.onClick(v);
        break;
    }
  }

  /**
   * The picker only offers year and month. calendar is updated so the picker reopens on this
   * month. dateText must be set before loadAttendance, because that call reads the month from
   * dateText's text.
   */
  @Override
  public void onTimeSelect(Date date, View v) {
    calendar.setTime(date);
    dateText.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM"));
    loadAttendance();
  }

  /**
   * All three extras are checked before super.onCreate; an empty or missing one throws
   * NullPointerException and the page never builds.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    studentId = getIntent().getStringExtra("student_id");
    if (TextUtils.isEmpty(studentId)) {
      throw new NullPointerException("studentId cannot be null");
    }
    studentName = getIntent().getStringExtra("student_name");
    if (TextUtils.isEmpty(studentName)) {
      throw new NullPointerException("studentName cannot be null");
    }
    avatar = getIntent().getStringExtra("avatar");
    if (TextUtils.isEmpty(avatar)) {
      throw new NullPointerException("avatar cannot be null");
    }
    super.onCreate(savedInstanceState);

    // Order matters: loadAttendance reads dateText, which initViews assigns and fills.
    initViews();
    bindListeners();
    loadAttendance();
  }

  private void initViews() {
    // Title is the student name followed by a fixed suffix.
    LayoutTitleViewHelper.handleSimpleTitleView(this, TextUtils.concat(studentName, "的接送记录").toString());

    dateText = (TextView) findViewById(R.id.tv_date);
    // Starts on the current month, formatted yyyy-MM; this exact text is later sent as the query
    // month.
    dateText.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM"));

    attendanceList = (RecyclerView) findViewById(R.id.rv_attendance);
    attendanceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    // Thin 0.5dp divider between rows.
    attendanceList.addItemDecoration(
        new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    attendanceList.setItemAnimator(new DefaultItemAnimator());

    // 时间选择器
    Calendar startDate = Calendar.getInstance();
    // Lower bound is January 1st of three years back: if the current year is Y, the range runs
    // from Y-3-01-01 up to now.
    startDate.add(Calendar.YEAR, -3);// 三年前
    startDate.set(Calendar.MONTH, 0);// 1月份
    startDate.set(Calendar.DAY_OF_MONTH, 1);// 1号
    // The type flags enable only year and month, so a selected Date carries just the chosen year
    // and month.
    timePicker = new TimePickerView.Builder(this, this)
        .setType(new boolean[]{true, true, false, false, false, false})
        .setRangDate(startDate, Calendar.getInstance())
        .setDate(calendar)
        .build();
  }

  private void bindListeners() {
    dateText.setOnClickListener(this);
  }

  /**
   * The loading dialog is dismissed on both the success path and the error path. If the unwrapped
   * DataBean is null, data keeps the previous month's value and the list is not rebuilt.
   */
  private void loadAttendance() {
    LoadDialog.show(this);
    RetrofitManager.getInstance()
        .get(TeacherApi.class)
        .getStudentKindergartenAttendanceDetail(studentId, dateText.getText().toString(), GlobalTokenHolder.getToken())
        .compose(RxUtil.<StudentKindergartenAttendanceDetailResponse>compose(this))
        .map(ResponseHandler::handleResponse)
        .subscribe(new Consumer<StudentKindergartenAttendanceDetailResponse.DataBean>() {
          @Override
          public void accept(StudentKindergartenAttendanceDetailResponse.DataBean dataBean) throws Exception {
            LoadDialog.dismiss();
            if (dataBean != null) {
              StudentKindergartenAttendanceDetailActivity.this.data = dataBean;
              loadDays();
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
   * Backing list shared with the adapter and mutated in place. Index 0 is always a placeholder
   * Object for the header; every later entry is a day key String.
   */
  private final List<Object> items = new ArrayList<>();

  // 在异步线程生成日期数据的任务.
  private Disposable disposable;

  /**
   * 生成日期条目数据.
   */
  private void loadDays() {
    // The header placeholder is added and shown at once, so the new enter and exit counts appear
    // before the day keys arrive.
    items.clear();
    // 创建一个项供header使用
    items.add(new Object());
    refreshAdapter();
    if (data != null) {
      // The day keys are copied on a new thread and delivered on the main thread. Their order is
      // whatever the key set of data.days yields. A null days map produces an empty list.
      disposable = Observable.create(new ObservableOnSubscribe<List<String>>() {
        @Override
        public void subscribe(ObservableEmitter<List<String>> e) throws Exception {
          if (data != null && data.days != null) {
            e.onNext(new ArrayList<>(data.days.keySet()));
          } else {
            e.onNext(new ArrayList<String>());
          }
        }
      }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<String>>() {
        @Override
        public void accept(List<String> strings) throws Exception {
          // With no days only the header remains, but the refresh still runs so the header
          // redraws.
          if (strings != null && !strings.isEmpty()) {
            items.addAll(strings);
          }
          refreshAdapter();
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
          Timber.tag(TAG).e(throwable, "accept: ");
        }
      });
    }
  }

  private MultiItemTypeAdapter<Object> adapter;

  /**
   * 把接送记录数据刷进界面.
   */
  private void refreshAdapter() {
    // The first call builds the adapter over items and attaches it; later calls only notify a full
    // data change. Delegates are chosen by position (0 is the header, anything above 0 is a day
    // row), so items must keep its placeholder at index 0.
    if (adapter == null) {
      adapter = new MultiItemTypeAdapter<>(this, items);
      adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
        @Override
        public int getItemViewLayoutId() {
          return R.layout.item_student_kindergarten_attendance_detail_header;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
          return position == 0;
        }

        @Override
        public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
          bindHeader(holder);
        }
      });
      adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
        @Override
        public int getItemViewLayoutId() {
          return R.layout.item_student_kindergarten_attendance_detail_list;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
          return position > 0;
        }

        @Override
        public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
          // The cast holds because loadDays only adds Strings after the placeholder.
          bindDayItem(holder, (String) item);
        }
      });
      attendanceList.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Before any response arrives, data is null and both counts show "--".
   */
  private void bindHeader(CommonRecyclerViewHolder holder) {
    ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), avatar);
    // 显示学生的入园离园汇总摘要.
    if (data != null) {
      holder.setText(R.id.tv_in_count, String.valueOf(data.enterNum));
      holder.setText(R.id.tv_out_count, String.valueOf(data.outNum));
    } else {
      holder.setText(R.id.tv_in_count, "--");
      holder.setText(R.id.tv_out_count, "--");
    }
    // The click lands in this activity's onClick, which opens the parent info page.
    holder.setOnClickListener(R.id.iv_parent, this);
  }

  /**
   * One listener serves both buttons. The day's records are looked up at click time, so the dialog
   * always reflects the current data. When data is null, the dialog receives null records.
   */
  private void bindDayItem(CommonRecyclerViewHolder holder, final String day) {
    // 显示日期.
    holder.setText(R.id.tv_date, day);
    // 设置入园离园打卡按钮数据.
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        List<EnterOrOuterBean> dayRecords = null;
        switch (v.getId()) {
          case R.id.btn_in:
            // 入园
            if (data != null) {
              dayRecords = data.getDayEnterSchoolDetail(day);
            }
            showRecordDialog(true, avatar, studentName, dayRecords);
            break;
          case R.id.btn_out:
            // 离园
            if (data != null) {
              dayRecords = data.getDayOutSchoolDetail(day);
            }
            showRecordDialog(false, avatar, studentName, dayRecords);
            break;
          default:
            break;
        }
      }
    };
    holder.setOnClickListener(R.id.btn_in, onClickListener);
    holder.setOnClickListener(R.id.btn_out, onClickListener);
  }

  /**
   * 显示入园或者离园打卡记录.
   *
   * @param isEnter  true入园，false离园
   * @param headUrl  学生头像
   * @param nickName 学生名字
   * @param records  打卡记录.
   */
  private void showRecordDialog(boolean isEnter, String headUrl, String nickName, List<EnterOrOuterBean> records) {
    // The title is picked from two fixed labels, one for entries and one for exits.
    String title = isEnter ? "入园记录" : "离园记录";
    new BabyAttendanceDialog(this, title, headUrl, nickName, records).showDialog();
  }

  private String studentId;

  private String studentName;

  private String avatar;

  private TextView dateText;

  private RecyclerView attendanceList;

  private TimePickerView timePicker;

  /**
   * The selected month, starting at now. It is shared by the picker's initial date and the
   * dateText formatting.
   */
  private Calendar calendar = Calendar.getInstance();

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_student_attendance_detail;
  }

  @Override
  protected void onDestroy() {
    // Disposing the day-list task stops its callback from touching the adapter after the activity
    // is gone.
    super.onDestroy();

    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }

  /**
   * Latest non-null response; null until the first successful load.
   */
  private StudentKindergartenAttendanceDetailResponse.DataBean data;

  /**
   * 启动本页面.
   */
  public static void start(Context context, @NonNull String studentId, @NonNull String studentName, @NonNull String avatar) {
    // The extra keys match those read in onCreate. @NonNull is only an annotation, so empty values
    // still reach onCreate and make it throw.
    Intent intent = new Intent(context, StudentKindergartenAttendanceDetailActivity.class);
    intent.putExtra("student_id", studentId);
    intent.putExtra("student_name", studentName);
    intent.putExtra("avatar", avatar);
    context.startActivity(intent);
  }

}
