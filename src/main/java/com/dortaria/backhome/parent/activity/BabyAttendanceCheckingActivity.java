/*
 * Shows a baby's attendance: a month calendar that marks signed-in days, followed by the records
 * in the response's current_day list. The baby id and a kindergarten flag come from the Intent
 * built by start. The calendar field holds the selected date and is sent with each request.
 * loadAttendance stores the response in attendance and rebuilds items so that position 0 is the
 * calendar row and later positions are records; refreshAdapter then picks each row layout by
 * position alone. Tapping a day in the same month, or picking a month in the picker, updates
 * calendar and reloads.
 */
package com.dortaria.backhome.parent.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.widget.DynamicItemDecoration;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyAttendanceResponse;
import com.dortaria.backhome.util.CalendarHelper;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.calendar.CalendarView;
import com.dortaria.lib.base.recyclerview.MultiItemTypeAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;
import com.dortaria.lib.base.util.DensityUtil;
import com.bigkoo.pickerview.TimePickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BabyAttendanceCheckingActivity extends BaseAppActivity implements TimePickerView.OnTimeSelectListener {
    private static final String TAG = "BabyAttendanceChecking";
    private String babyId;
    /**
     * Kindergarten mode changes the title and the empty-record text and hides the legend and
     * statistics.
     */
    private boolean isKindergarten;

    /**
     * The selected date, sent with every request and used to highlight its cell. Day taps replace
     * this object, while the month picker changes it in place.
     */
    private Calendar calendar;
    /**
     * Last non-null response. Both bind methods read it, and refreshAdapter is only called after
     * it has been set.
     */
    private BabyAttendanceResponse.DataBean attendance;

    private RecyclerView recyclerView;
    /**
     * Index 0 is a placeholder for the calendar row. The rest are CurrentDayBean records, or a
     * single placeholder Object when there are none.
     */
    private final List<Object> items = new ArrayList<>();
    private MultiItemTypeAdapter<Object> adapter;

    private TextView dateView;
    private TimePickerView pickerView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_attendance_checking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate runs, so a missing baby id throws before any
        // view or request work.
        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty");
        }

        isKindergarten = getIntent().getBooleanExtra("kindergarten", false);

        super.onCreate(savedInstanceState);

        // Starts at the current moment, so the first request asks for today.
        calendar = Calendar.getInstance();

        setupViews();
        setupListeners();

        loadCurrentMonth();
    }

    private void setupViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, isKindergarten ? getString(R.string.baby_attendance_kindergarten_title)
                : getString(R.string.baby_attendance_title));
        dateView = (TextView) findViewById(R.id.tv_date);
        dateView.setText(DateTimeConverter.getCustomString(new Date(), "yyyy-MM"));

        recyclerView = (RecyclerView) findViewById(R.id.rv_attendance);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        recyclerView.addItemDecoration(new DynamicItemDecoration(0, DensityUtil.dp2px(this, 25f), 1));

        // The picker allows dates from five years back up to now, and its type flags show only the
        // year and month columns.
        Calendar selectDay = Calendar.getInstance();
        selectDay.add(Calendar.YEAR, -5);
        pickerView = new TimePickerView.Builder(this, this)
                .setRangDate(selectDay, Calendar.getInstance())
                .setDate(calendar)
                .setType(new boolean[]{true, true, false, false, false, false})
                .build();
    }

    private void setupListeners() {
        dateView.setOnClickListener(this);
    }

    private void loadCurrentMonth() {
        loadAttendance(calendar);
    }

    private void resetItems() {
        items.clear();
        // This leading Object reserves position 0 for the calendar row, which its delegate selects
        // by position only.
        items.add(new Object());
    }

    private void loadAttendance(Calendar calendar) {
        LoadDialog.show(this);

        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyAttendance(babyId, DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();
                    // A null body leaves the previous attendance and rows untouched; only the
                    // dialog is dismissed.
                    if (dataBean != null) {
                        attendance = dataBean;
                        resetItems();
                        if (dataBean.current_day != null && !dataBean.current_day.isEmpty()) {
                            items.addAll(dataBean.current_day);
                        } else {
                            // With no records, a placeholder still fills position 1 so the record
                            // row can show its empty layout.
                            items.add(new Object());
                        }
                        refreshAdapter();
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshAdapter() {
        // Both delegates choose by position rather than by item type, so items must keep the
        // calendar placeholder at index 0.
        if (adapter == null) {
            adapter = new MultiItemTypeAdapter<>(this, items);
            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public void convert(CommonRecyclerViewHolder holder, Object o, int position) {
                    bindCalendarHolder(holder);
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_baby_attendance_calendar;
                }

                @Override
                public boolean isForViewType(Object o, int position) {
                    return position == 0;
                }
            });

            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public void convert(final CommonRecyclerViewHolder holder, Object o, int position) {
                    bindRecordHolder(holder);
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_baby_attendance_record;
                }

                @Override
                public boolean isForViewType(Object o, int position) {
                    return position > 0;
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void bindCalendarHolder(CommonRecyclerViewHolder holder) {
        // Keyed by day of month without zero padding, which is the key form isSignedIn looks up.
        final Map<String, Boolean> dataItems = attendance.days;

        CalendarView calendarView = (CalendarView) holder.getView(R.id.view_calendar);
        CalendarHelper.getInstance().setCalendarView(calendarView)
                .setCalendar(calendar == null ? Calendar.getInstance() : calendar)
                .setItemShowStyleListener((itemView, item, position) -> {
                    itemView.setTextColor(getResources().getColor(R.color.c_989898));
                    // TYPE_HEADER carries a String label. TYPE_DAY and TYPE_OUT_OF_MONTH carry a
                    // Calendar; only TYPE_DAY gets sign-in styling.
                    if (item.type == CalendarView.CalendarViewCellNode.TYPE_HEADER) {
                        itemView.setBackgroundColor(Color.WHITE);
                        itemView.setText((String) item.content);
                    } else if (item.type == CalendarView.CalendarViewCellNode.TYPE_DAY) {
                        Calendar mCalendar = (Calendar) item.content;
                        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                        // Today's cell shows a label instead of a number. It takes the selected
                        // style when today is also the selected day, and the today style
                        // otherwise.
                        if (DateUtils.isToday(mCalendar.getTimeInMillis())) {//今天
                            if (calendar != null && DateTimeConverter.isTheSameDay(mCalendar.getTime(), calendar.getTime())) {
                                itemView.setTextColor(getResources().getColor(R.color.c_FF0628));
                                itemView.setBackgroundResource(R.drawable.bg_calendar_cell_absence);
                            } else {
                                itemView.setTextColor(Color.WHITE);
                                itemView.setBackgroundResource(R.drawable.bg_calendar_cell_today);
                            }
                            itemView.setText("今");
                        } else {//非今天
                            // Days below 10 are zero-padded: 7 shows as 07, while 15 stays 15.
                            if (day < 10) {
                                itemView.setText(TextUtils.concat("0", String.valueOf(day)));
                            } else {
                                itemView.setText(String.valueOf(day));
                            }
                            itemView.setBackgroundResource(R.drawable.bg_calendar_cell_no_sign_in);
                            itemView.setTextColor(Color.parseColor("#BBBBBB"));

                            boolean isSignedIn = isSignedIn(mCalendar.getTime(), dataItems);

                            // The selected day wins over the signed-in style, so a signed-in day
                            // that is also selected still shows the selected colors.
                            if (calendar != null && DateTimeConverter.isTheSameDay(mCalendar.getTime(), calendar.getTime())) {
                                itemView.setTextColor(getResources().getColor(R.color.c_FF0628));
                                itemView.setBackgroundResource(R.drawable.bg_calendar_cell_absence);
                            } else if (isSignedIn) {
                                itemView.setTextColor(Color.WHITE);
                                itemView.setBackgroundResource(R.drawable.bg_calendar_cell_sign_in_selected);
                            } else {
                                itemView.setTextColor(getResources().getColor(R.color.c_999999));
                                itemView.setBackgroundResource(R.drawable.bg_calendar_cell_no_sign_in);
                            }
                        }
                    } else if (item.type == CalendarView.CalendarViewCellNode.TYPE_OUT_OF_MONTH) {
                        Calendar mCalendar = (Calendar) item.content;
                        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                        // Out-of-month cells get the same padded numbers in a pale color, with no
                        // sign-in lookup.
                        if (day < 10) {
                            itemView.setText(TextUtils.concat("0", String.valueOf(day)));
                        } else {
                            itemView.setText(String.valueOf(day));
                        }
                        itemView.setTextColor(getResources().getColor(R.color.c_DDDDDD));
                    }
                })
                .setOnDateSelectedListener(selected -> {
                    // Taps outside the current month are ignored. A tap in the same month becomes
                    // the new selected date and reloads, and the reload rebinds this row through
                    // notifyDataSetChanged.
                    if (DateTimeConverter.isTheSameMonth(selected, calendar)) {
                        calendar = selected;
                        loadAttendance(selected);
                    }
                });

        // The heading shows the selected date's year, month, day and weekday.
        holder.setText(R.id.tv_date, DateTimeConverter.getCustomString(calendar.getTime(), "yyyy年MM月dd日(EEEE)"));

        if (isKindergarten) {
            holder.setVisible(R.id.iv_legend, false);
            holder.setVisible(R.id.tv_attendance_statistics, false);
        } else {
            holder.setVisible(R.id.iv_legend, true);
            holder.setVisible(R.id.tv_attendance_statistics, true);
            // The statistics string is filled from normal_day_num and then not_day_num, in that
            // order.
            holder.setText(R.id.tv_attendance_statistics, getString(R.string.baby_attendance_total, attendance.normal_day_num, attendance.not_day_num));
        }
    }

    private void bindRecordHolder(CommonRecyclerViewHolder holder) {
        // The check looks at the whole response, not this row's item, so with no records the
        // placeholder at position 1 shows only the empty layout.
        if (attendance.current_day == null || attendance.current_day.isEmpty()) {
            holder.setVisible(R.id.ll_empty_attendance_record, true);
            holder.setVisible(R.id.rl_attendance_record_item, false);
            // Kindergarten mode replaces the empty text; otherwise the layout's own text stays.
            if (isKindergarten) {
                holder.setText(R.id.tv_empty_attendance_text, getString(R.string.baby_kindergarten_attendance_record_empty));
            }
        } else {
            holder.setVisible(R.id.ll_empty_attendance_record, false);
            holder.setVisible(R.id.rl_attendance_record_item, true);
            // The item is looked up by adapter position because it is not passed in here; a
            // placeholder fails the instanceof check and nothing more is bound.
            final int position = holder.getAdapterPosition();
            Object o = items.get(position);
            if (o instanceof BabyAttendanceResponse.DataBean.CurrentDayBean) {
                final BabyAttendanceResponse.DataBean.CurrentDayBean recordItem = (BabyAttendanceResponse.DataBean.CurrentDayBean) o;
                holder.setText(R.id.tv_time, recordItem.time);
                holder.setText(R.id.tv_desc, recordItem.status_display);
                if (TextUtils.isEmpty(recordItem.role)) {
                    holder.setVisible(R.id.tv_role, false);
                    // The role is cleared as well as hidden, so a reused view cannot keep another
                    // record's role text.
                    holder.setText(R.id.tv_role, "");
                } else {
                    holder.setVisible(R.id.tv_role, true);
                    holder.setText(R.id.tv_role, recordItem.role);
                }
                final ImageView imageView = (ImageView) holder.getView(R.id.iv_record);
                int radius = DensityUtil.dp2px(this, 5f);
                ImageLoader.loadImageRoundRect(imageView, recordItem.image_url, radius);
                // Opens the pager on this record's single image at index 0, with saving enabled
                // and long click disabled.
                holder.setOnClickListener(R.id.iv_record, v -> {
                    List<String> urlList = new ArrayList<>(0);
                    urlList.add(recordItem.image_url);

                    int imageSize = DensityUtil.dp2px(this, 40f);
                    ImagePagerActivity.ImageSize imageSize1 = new ImagePagerActivity.ImageSize(imageSize, imageSize);

                    ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                            .setContext(this)
                            .setImageUrls(urlList)
                            .setPosition(0)
                            .setImageSize(imageSize1)
                            .setShowSaveButton(true)
                            .setSupportLongClick(false));
                });
            }
        }
    }

    private boolean isSignedIn(Date mCalendar, Map<String, Boolean> items) {
        // Pattern d gives no zero padding, so the 5th looks up key 5 and the 25th looks up key 25.
        // A null map, a missing key or a value that is not true all count as not signed in.
        final String day = DateTimeConverter.getCustomString(mCalendar, "d");
        return items != null && Boolean.TRUE.equals(items.get(day));
    }

    @Override
    public void onClick(View v) {
        if (v == dateView) {
            // The picker is reset to the selected date each time so it opens on the month being
            // shown.
            pickerView.setDate(calendar);
            pickerView.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        calendar.setTime(date);
        // The day is forced to 1, so a month pick requests that month's first day, and the 1st
        // becomes the highlighted cell.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        final String selectedTime = DateTimeConverter.getCustomString(date, "yyyy-MM");
        dateView.setText(selectedTime);

        loadAttendance(calendar);
    }

    /**
     * babyId must be non-empty, because onCreate throws otherwise.
     */
    public static void start(Context context, @NonNull String babyId, boolean isKindergarten) {
        Intent intent = new Intent(context, BabyAttendanceCheckingActivity.class);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("kindergarten", isKindergarten);
        context.startActivity(intent);
    }
}
