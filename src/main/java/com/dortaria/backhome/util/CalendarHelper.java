package com.dortaria.backhome.util;

import android.support.annotation.NonNull;

import com.dortaria.backhome.widget.calendar.CalendarView;

import java.util.Calendar;

/**
 * CalendarView 的链式设置。每次 getInstance() 得到新的 helper，不在静态字段中持有 View
 */
public class CalendarHelper {

    private CalendarView calendarView;

    private CalendarHelper() {
    }

    public static CalendarHelper getInstance() {
        return new CalendarHelper();
    }

    public CalendarHelper setCalendarView(@NonNull CalendarView calendarView) {
        this.calendarView = calendarView;
        return this;
    }

    /**
     * Rebuilds the view's month around the given date. The cells are bound later, during layout,
     * so the item listener may still be set after this call.
     */
    public CalendarHelper setCalendar(@NonNull Calendar calendar) {
        calendarView.setCalendar(calendar);
        return this;
    }

    /**
     * The item is the view's cell node: type 100 header (content is the String label), 101 a day
     * of the month, 102 a day outside the month (content is a Calendar).
     */
    public CalendarHelper setItemShowStyleListener(@NonNull CalendarView.OnShowCalendarItemListener listener) {
        calendarView.setOnShowCalendarItemListener(listener);
        return this;
    }

    public CalendarHelper setOnDateSelectedListener(@NonNull CalendarView.OnDateSelectedListener listener) {
        calendarView.setOnDateSelectedListener(listener);
        return this;
    }
}
