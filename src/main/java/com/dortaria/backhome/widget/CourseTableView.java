/*
 * Draws a weekly timetable as three stacked grids: a header row of day names above a grid of
 * morning course cells and a grid of afternoon course cells, each grid with one column per header
 * text. Each constructor reads the XML attributes first and only then inflates the layout and
 * builds the cell-border decorations, because the decorations take their column count from the
 * header texts. Cells are inflated from the layouts given as attributes, and their content is
 * filled only through the OnCellContentSetListener. That listener must be registered before
 * setCourse, which rebuilds every grid and adapter on each call.
 */
package com.dortaria.backhome.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.decoration.GridCellSpaceColorItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseTableView<T> extends LinearLayout {
    /**
     * 单元格类别
     */
    @IntDef({CELL_TYPE_HEADER, CELL_TYPE_MORNING, CELL_TYPE_AFTERNOON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CellType {
    }

    /**
     * Passed to the listener with each cell, so a single callback can tell which grid the cell
     * belongs to.
     */
    public static final int CELL_TYPE_HEADER = 0;
    public static final int CELL_TYPE_MORNING = 1;
    public static final int CELL_TYPE_AFTERNOON = 2;

    /**
     * Layout inflated for each header cell; it stays 0 when the view is built without attributes
     * or the attribute is absent.
     */
    @LayoutRes
    private int weekHeaderCellLayoutId;
    @LayoutRes
    private int courseCellLayoutId;

    private static final String[] DEFAULT_WEEK_HEADER_TEXT = {"星期一", "星期二", "星期三", "星期四", "星期五"};
    /**
     * Its length sets the column count of all three grids; the five default day names give five
     * columns.
     */
    private CharSequence[] weekHeaderText = DEFAULT_WEEK_HEADER_TEXT;

    /**
     * Set only by setCourse and handed to the adapters when initData rebuilds them.
     */
    private List<T> morningCourses;
    private List<T> afternoonCourses;

    /**
     * Replaced by the default label in initAttrs whenever the attribute is missing or empty, so it
     * is never null after construction.
     */
    private String morningText = DEFAULT_MORNING_TEXT;

    /**
     * The initializer 14 is replaced in both branches of initAttrs before use, so by the time
     * initData runs the value is in pixels.
     */
    private float morningTextSize = DEFAULT_TEXT_SIZE;
    private static final int DEFAULT_TEXT_SIZE = 14;

    private int morningTextColor = DEFAULT_LABEL_TEXT_COLOR;

    private static final int DEFAULT_LABEL_TEXT_COLOR = Color.parseColor("#FB0628");

    private String afternoonText = DEFAULT_AFTERNOON_TEXT;

    private float afternoonTextSize = DEFAULT_TEXT_SIZE;

    private int afternoonTextColor = DEFAULT_LABEL_TEXT_COLOR;

    private static final String DEFAULT_MORNING_TEXT = "上午";
    private static final String DEFAULT_AFTERNOON_TEXT = "下午";

    /**
     * Required before setCourse: initData throws NullPointerException while this is still null.
     */
    private OnCellContentSetListener onCellContentSetListener;

    private boolean editable = DEFAULT_EDITABLE;

    private static final boolean DEFAULT_EDITABLE = false;

    /**
     * One decoration per grid, all with the same column count, thickness 1 and color; kept as
     * fields so initData can remove each instance before adding it again.
     */
    private GridCellSpaceColorItemDecoration headerItemDecoration;
    private GridCellSpaceColorItemDecoration morningCourseItemDecoration;
    private GridCellSpaceColorItemDecoration afternoonCourseItemDecoration;

    private RecyclerView rvWeekHeader;
    private RecyclerView rvMorningCourse;
    private RecyclerView rvAfternoonCourse;

    private TextView tvMorning;
    private TextView tvAfternoon;

    private CommonRecyclerViewAdapter<CharSequence> headerAdapter;
    private CommonRecyclerViewAdapter<T> morningAdapter;
    private CommonRecyclerViewAdapter<T> afternoonAdapter;

    private Context context;

    public CourseTableView(Context context) {
        super(context);
        initAttrs(context, null);
        init(context);
    }

    public CourseTableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init(context);
    }

    public CourseTableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CourseTableView);
            weekHeaderCellLayoutId = typedArray.getResourceId(R.styleable.CourseTableView_weekHeaderCellLayoutId, 0);
            courseCellLayoutId = typedArray.getResourceId(R.styleable.CourseTableView_courseCellLayoutId, 0);

            // getTextArray yields null when the attribute is missing, and the null check after
            // this block then restores the default day names.
            weekHeaderText = typedArray.getTextArray(R.styleable.CourseTableView_weekHeaderTexts);

            // getString returns null when the attribute is absent; the TextUtils.isEmpty checks
            // below fall back to the default labels in that case and also for an empty string.
            morningText = typedArray.getString(R.styleable.CourseTableView_morningText);
            morningTextSize = typedArray.getDimension(R.styleable.CourseTableView_morningTextSize, DensityUtil.sp2px(context, DEFAULT_TEXT_SIZE));
            morningTextColor = typedArray.getColor(R.styleable.CourseTableView_morningTextColor, DEFAULT_LABEL_TEXT_COLOR);
            afternoonText = typedArray.getString(R.styleable.CourseTableView_afternoonText);
            afternoonTextSize = typedArray.getDimension(R.styleable.CourseTableView_afternoonTextSize, DensityUtil.sp2px(context, DEFAULT_TEXT_SIZE));
            afternoonTextColor = typedArray.getColor(R.styleable.CourseTableView_afternoonTextColor, DEFAULT_LABEL_TEXT_COLOR);

            editable = typedArray.getBoolean(R.styleable.CourseTableView_editable, DEFAULT_EDITABLE);
            typedArray.recycle();
        } else {
            // Without XML the default 14sp is still converted to pixels, so initData can treat
            // both label sizes as pixels just as it does attribute dimensions.
            morningTextSize = DensityUtil.sp2px(context, DEFAULT_TEXT_SIZE);
            afternoonTextSize = DensityUtil.sp2px(context, DEFAULT_TEXT_SIZE);
        }

        if (weekHeaderText == null) {
            weekHeaderText = DEFAULT_WEEK_HEADER_TEXT;
        }

        if (TextUtils.isEmpty(morningText)) {
            morningText = DEFAULT_MORNING_TEXT;
        }

        if (TextUtils.isEmpty(afternoonText)) {
            afternoonText = DEFAULT_AFTERNOON_TEXT;
        }
    }

    private void init(Context context) {
        this.context = context;
        // weekHeaderText must already be resolved here, which is why each constructor calls
        // initAttrs before init.
        headerItemDecoration = new GridCellSpaceColorItemDecoration(weekHeaderText.length
                , 1, Color.parseColor("#EEEEEE"), true);

        morningCourseItemDecoration = new GridCellSpaceColorItemDecoration(weekHeaderText.length
                , 1, Color.parseColor("#EEEEEE"), true);

        afternoonCourseItemDecoration = new GridCellSpaceColorItemDecoration(weekHeaderText.length
                , 1, Color.parseColor("#EEEEEE"), true);

        // Inflates into this view itself, so the views looked up below are children of this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.widget_course_table_view_layout, this);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_course_table);
        rvWeekHeader = findViewById(R.id.rv_week_header);
        rvMorningCourse = findViewById(R.id.rv_morning_course);
        rvAfternoonCourse = findViewById(R.id.rv_afternoon_course);
        tvMorning = findViewById(R.id.tv_morning);
        tvAfternoon = findViewById(R.id.tv_afternoon);
    }

    /**
     * Rebuilds all three grids from the current fields, creating new layout managers and adapters
     * on every call.
     */
    private void initData() {
        if (onCellContentSetListener == null) {
            throw new NullPointerException("you must set the OnCellContentSetListener");
        }
        // One column per header text keeps the header cells aligned with the course columns; with
        // five columns, course position 7 lands in row 1, column 2, which is the third day.
        rvWeekHeader.setLayoutManager(new GridLayoutManager(context, weekHeaderText.length, RecyclerView.VERTICAL, false));
        // Removing the decoration first stops repeated setCourse calls from adding the same
        // instance again and drawing its borders more than once.
        rvWeekHeader.removeItemDecoration(headerItemDecoration);
        rvWeekHeader.addItemDecoration(headerItemDecoration);
        rvWeekHeader.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // The header array is copied into a new ArrayList for the adapter.
        headerAdapter = new CommonRecyclerViewAdapter<CharSequence>(context, weekHeaderCellLayoutId, new ArrayList<>(Arrays.asList(weekHeaderText))) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, CharSequence item, int position) {
                onCellContentSetListener.onHeaderCellContentSet(holder.getConvertView(), item, holder.getAdapterPosition(), CELL_TYPE_HEADER);
            }
        };
        rvWeekHeader.setAdapter(headerAdapter);
        tvMorning.setTextColor(morningTextColor);
        // The size is already in pixels, so COMPLEX_UNIT_PX prevents it from being scaled as sp a
        // second time.
        tvMorning.setTextSize(TypedValue.COMPLEX_UNIT_PX, morningTextSize);
        tvMorning.setText(morningText);
        tvAfternoon.setTextColor(afternoonTextColor);
        tvAfternoon.setTextSize(TypedValue.COMPLEX_UNIT_PX, afternoonTextSize);
        tvAfternoon.setText(afternoonText);

        rvMorningCourse.setLayoutManager(new GridLayoutManager(context, weekHeaderText.length, RecyclerView.VERTICAL, false));
        rvMorningCourse.removeItemDecoration(morningCourseItemDecoration);
        rvMorningCourse.addItemDecoration(morningCourseItemDecoration);
        rvMorningCourse.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // The morning list is passed to the adapter as given, and each bound cell is reported to
        // the listener as CELL_TYPE_MORNING.
        morningAdapter = new CommonRecyclerViewAdapter<T>(context, courseCellLayoutId, morningCourses) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, T item, int position) {
                onCellContentSetListener.onCourseCellContentSet(holder.getConvertView(), item, holder.getAdapterPosition(), CELL_TYPE_MORNING);
            }
        };
        rvMorningCourse.setAdapter(morningAdapter);

        rvAfternoonCourse.setLayoutManager(new GridLayoutManager(context, weekHeaderText.length, RecyclerView.VERTICAL, false));
        rvAfternoonCourse.removeItemDecoration(afternoonCourseItemDecoration);
        rvAfternoonCourse.addItemDecoration(afternoonCourseItemDecoration);
        rvAfternoonCourse.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Mirrors the morning grid, with its own decoration and list and CELL_TYPE_AFTERNOON for
        // each cell.
        afternoonAdapter = new CommonRecyclerViewAdapter<T>(context, courseCellLayoutId, afternoonCourses) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, T item, int position) {
                onCellContentSetListener.onCourseCellContentSet(holder.getConvertView(), item, holder.getAdapterPosition(), CELL_TYPE_AFTERNOON);
            }
        };
        rvAfternoonCourse.setAdapter(afternoonAdapter);
    }

    /**
     * Stores both lists and rebuilds every grid. It throws NullPointerException if no listener has
     * been set yet, so call setOnCellContentSetListener first.
     */
    public void setCourse(List<T> morningCourses, List<T> afternoonCourses) {
        this.morningCourses = morningCourses;
        this.afternoonCourses = afternoonCourses;
        initData();
    }

    /**
     * Takes effect for cells bound after the next setCourse, because the adapters read the field
     * when they bind each cell.
     */
    public void setOnCellContentSetListener(@NonNull OnCellContentSetListener onCellContentSetListener) {
        this.onCellContentSetListener = onCellContentSetListener;
    }

    /**
     * Callbacks that bind data into each inflated cell view; cellType names the grid, and position
     * is the cell's adapter position within that grid.
     */
    public interface OnCellContentSetListener<T> {
        void onHeaderCellContentSet(View holderView, CharSequence headerText, int position, @CellType int cellType);

        void onCourseCellContentSet(View holderView, T t, int position, @CellType int cellType);
    }
}
