/*
 * Builds a month grid of seven columns on a RecyclerView: one row of weekday labels, then whole
 * weeks padded with days from the months before and after. initCalendar refills one shared cell
 * list for whichever month `calendar` falls in, and a single adapter draws it. Each cell is handed
 * to OnShowCalendarItemListener for display. A click on a day cell records selectedPosition and
 * reports the date through OnDateSelectedListener. setCalendar and setHeaderText each rebuild the
 * grid.
 */
package com.dortaria.backhome.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.decoration.GridCellSpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class CalendarView extends LinearLayout {

	private static final String TAG = "CalendarView";

	/**
	 * Seven default header labels, one per weekday starting on Sunday, used until setHeaderText
	 * replaces them; their order has to match DAY_OF_WEEK so each label sits above its column.
	 */
	private static final String[] DEFAULT_HEADER_TEXT = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	private Context context;
	private String[] headerText;
	private RecyclerView calendarView;
	private OnDateSelectedListener onDateSelectedListener;
	private OnShowCalendarItemListener onShowCalendarItemListener;
	private Calendar calendar;
	/**
	 * Cells in grid order: seven header cells, previous-month filler, this month's days, then
	 * next-month filler. Each rebuild clears and refills this list in place, and adapter positions
	 * index straight into it.
	 */
	private LinkedList<CalendarViewCellNode> calendarData = new LinkedList<>();
	private CommonRecyclerViewAdapter<CalendarViewCellNode> adapter;
	/**
	 * Index of the selected cell in calendarData, counting the header row, or -1 when no cell is
	 * selected.
	 */
	private int selectedPosition = -1;
	/**
	 * Key (year * 12 + zero-based month) of the month last built, or -1 before the first build; a
	 * rebuild compares against it to decide whether the selection survives.
	 */
	private int shownMonth = -1;
	
	// | CalendarView
	// | --- RecyclerView

	public CalendarView(Context context) {
		super(context);
		initSelf(context);
	}

	public CalendarView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initSelf(context);
	}

	public CalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSelf(context);
	}

	private void initSelf(Context context) {

		this.context = context;

		// inflate
		LayoutInflater.from(context).inflate(R.layout.widget_calendar_view_layout, this);

		// init background color
		this.setBackgroundColor(Color.WHITE);
		
		// init orientation
		this.setOrientation(LinearLayout.VERTICAL);

		// init LayoutParams
		this.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Must follow the inflate call, because initCalendarView casts this layout's first child
		// to the RecyclerView.
		this.initCalendarView(context);
	}

	private void initCalendarView(Context context) {
		// init calendarView
		calendarView = (RecyclerView) this.getChildAt(0);
		// Seven spans make every seven entries of calendarData one row, so the header cells fill
		// the first row and each later row is one week.
		calendarView.setLayoutManager(new GridLayoutManager(context, 7, LinearLayout.VERTICAL, false));
		calendarView.addItemDecoration(new GridCellSpaceItemDecoration(7, DensityUtil.dp2px(context, 20.0f), true));

		initCalendar();
	}

	private void initCalendar() {

		if (calendar == null) {
			// 默认获取当前日期
			calendar = Calendar.getInstance();
		}
		// Folding year into the key makes the same month in consecutive years differ by 12, so a
		// change of year also clears the selection.
		int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
		if (month != shownMonth) {
			// In another month the selected index stands for another date.
			selectedPosition = -1;
			shownMonth = month;
		}
		
		// Working on copies keeps setting the day from moving the shown calendar itself.
		Calendar firstDayOfMonth = Calendar.getInstance();
		firstDayOfMonth.setTime(calendar.getTime());
		firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);

		Calendar lastDayOfMonth = Calendar.getInstance();
		lastDayOfMonth.setTime(calendar.getTime());
		lastDayOfMonth.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		// 添加日期
		calendarData.clear();
		int days = firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		// One TYPE_DAY cell per day, e.g. 28 or 29 cells for February, taken from the month's
		// actual length.
		for (int i = 1; i <= days; i++) {
			Calendar mmMM = Calendar.getInstance();
			mmMM.setTime(firstDayOfMonth.getTime());
			mmMM.set(Calendar.DAY_OF_MONTH, i);
			calendarData.add(new CalendarViewCellNode<>(mmMM, CalendarViewCellNode.TYPE_DAY));
		}
		
		// 向前添加一个月中剩余的日期
		insertDaysBeforeFirstDayOfMonth(firstDayOfMonth);
		
		// 向后添加一个月中剩余的日期
		insertDaysAfterLastDayOfMonth(lastDayOfMonth);
		
		// 向前添加星期栏
		insertWeekHeader();
		
		// The adapter is created once, from the first build in the constructor; later rebuilds
		// only refresh it because calendarData is refilled in place.
		if (adapter == null) {
			adapter = new CommonRecyclerViewAdapter<CalendarViewCellNode>(context, R.layout.item_calendar_date, calendarData) {
				@Override
				protected void convert(CommonRecyclerViewHolder holder, CalendarViewCellNode calendarViewCellNode, int position) {

					// Precondition: the display listener must be set before any cell is bound, or
					// the first bind throws here.
					if (onShowCalendarItemListener == null) {
						throw new NullPointerException("日期格显示监听器为null");
					}

					CalendarViewCellNode node = calendarData.get(position);

					View calendar_cell = holder.getView(R.id.tv_calendar_cell);
					// Header cells never show as selected. Setting false explicitly also clears a
					// recycled view that was selected at another position.
					if (node.type == CalendarViewCellNode.TYPE_HEADER
						|| position != selectedPosition) {
						calendar_cell.setSelected(false);
					} else {
						calendar_cell.setSelected(true);
					}

					// 交给用户处理
					onShowCalendarItemListener.onShowCalendarItem((TextView) holder.getView(R.id.tv_calendar_cell), calendarViewCellNode, position);
				}
			};
			adapter.setOnItemClickListener(new AbstractRecyclerViewAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
					// With no date listener, clicks are ignored entirely and no selection is
					// recorded.
					if (onDateSelectedListener != null) {
						if (calendarData.get(position).type == CalendarViewCellNode.TYPE_HEADER) {
							return;
						}
						// The full refresh redraws both the previously selected cell and the new
						// one.
						selectedPosition = position;
						onDateSelectedListener.onDateSelected((Calendar) calendarData.get(position).content);
						adapter.notifyDataSetChanged();
					}
				}
				@Override
				public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
					return false;
				}
			});
			calendarView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
	}
	
	private void insertWeekHeader() {
		if (headerText == null) {
			// Walking backwards with addFirst puts the labels at the front in array order, ahead
			// of the filler already inserted.
			for (int i = DEFAULT_HEADER_TEXT.length - 1; i >= 0; i--) {
				calendarData.addFirst(new CalendarViewCellNode<>(DEFAULT_HEADER_TEXT[i], CalendarViewCellNode.TYPE_HEADER));
			}
		} else {
			for (int i = headerText.length - 1; i >= 0; i--) {
				calendarData.addFirst(new CalendarViewCellNode<>(headerText[i], CalendarViewCellNode.TYPE_HEADER));
			}
		}
	}
	
	private void insertDaysBeforeFirstDayOfMonth(@NonNull Calendar firstDayOfMonth) {
		
		// 需要添加的格子数量
		int insertCellCount = firstDayOfMonth.get(Calendar.DAY_OF_WEEK) - 1;

		Calendar lastMM = Calendar.getInstance();
		lastMM.setTime(firstDayOfMonth.getTime());
		// The day is 1, so stepping back a month lands on the 1st of the previous month, whose
		// actual maximum is its last day.
		lastMM.add(Calendar.MONTH,-1);

		int dd = lastMM.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < insertCellCount; i++) {
			Calendar ddMm = Calendar.getInstance();
			ddMm.setTime(lastMM.getTime());
			// Counting down while adding at the front leaves the filler ascending: three cells
			// from a 30-day month come out as 28, 29, 30.
			ddMm.set(Calendar.DAY_OF_MONTH, dd --);
			calendarData.addFirst(new CalendarViewCellNode<>(ddMm, CalendarViewCellNode.TYPE_OUT_OF_MONTH));
		}
	}
	
	private void insertDaysAfterLastDayOfMonth(Calendar lastDayOfMonth) {
		
		Calendar nextMM = Calendar.getInstance();
		nextMM.setTime(lastDayOfMonth.getTime());
		// Calendar clamps the day when adding a month, e.g. a 31st moves to a shorter month's last
		// day; only the month is used, since each cell sets its own day.
		nextMM.add(Calendar.MONTH, 1);

		// Fills the last week up to Saturday: a month ending on Thursday (5) gets days 1 and 2 of
		// the next month, and one ending on Saturday gets none.
		int insertCellCount = 7 - lastDayOfMonth.get( Calendar.DAY_OF_WEEK);
		for (int i = 1; i <= insertCellCount; i++) {
			Calendar ddMm = Calendar.getInstance();
			ddMm.setTime(nextMM.getTime());
			ddMm.set(Calendar.DAY_OF_MONTH, i);
			calendarData.addLast(new CalendarViewCellNode<>(ddMm, CalendarViewCellNode.TYPE_OUT_OF_MONTH));
		}
	}
	
	/**
	 * Rebuilds for the month containing this calendar; the selection is kept only if that month is
	 * the one already shown.
	 */
	public void setCalendar(@NonNull Calendar calendar) {
		this.calendar = calendar;
		initCalendar();
	}
	
	public void setCalendar(@NonNull Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setCalendar(calendar);
	}

	public void setOnDateSelectedListener(@NonNull OnDateSelectedListener onDateSelectedListener) {
		this.onDateSelectedListener = onDateSelectedListener;
	}

	public void setOnShowCalendarItemListener(@NonNull OnShowCalendarItemListener onShowCalendarItemListener) {
		this.onShowCalendarItemListener = onShowCalendarItemListener;
	}
	
	/**
	 * Only seven labels are accepted, so the header fills exactly one grid row; the rebuild then
	 * shows the new labels.
	 */
	public void setHeaderText(@NonNull String[] headerText) {
		if (headerText.length != 7) {
			throw new IllegalArgumentException("header text must be contain exactly 7 elements");
		}
		this.headerText = headerText;
		initCalendar();
	}
	
	public interface OnDateSelectedListener {
		void onDateSelected(@NonNull Calendar calendar);
	}

	public interface OnShowCalendarItemListener {
		void onShowCalendarItem(@NonNull TextView  textView, CalendarViewCellNode node, int position);
	}

	/**
	 * content is a Calendar for day and out-of-month cells and a String label for header cells;
	 * type tells the two apart.
	 */
	public static class CalendarViewCellNode <T> {


		public static final int TYPE_HEADER = 100;
		public static final int TYPE_DAY = 101;
		public static final int TYPE_OUT_OF_MONTH = 102;

		@IntDef({TYPE_DAY, TYPE_HEADER, TYPE_OUT_OF_MONTH})
		@Retention(RetentionPolicy.SOURCE)
		public @interface CellType {}

		public @CellType int type;
		public T content;

		public CalendarViewCellNode(T content, int type) {
			this.content = content;
			this.type = type;
		}
	}
}
