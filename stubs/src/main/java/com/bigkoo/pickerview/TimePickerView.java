// Stand-in for Android-PickerView 3.2.x (com.bigkoo.pickerview): a date/time picker shown as an AlertDialog of
// NumberPickers, one per column enabled by setType, that returns the chosen Date to OnTimeSelectListener.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar start;
    private final Calendar end;
    private Calendar date;
    private View clickView;

    private TimePickerView(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        type = builder.type;
        if (builder.startDate != null && builder.endDate != null) {
            start = (Calendar) builder.startDate.clone();
            end = (Calendar) builder.endDate.clone();
        } else {
            start = Calendar.getInstance();
            start.clear();
            start.set(builder.startYear, Calendar.JANUARY, 1, 0, 0, 0);
            end = Calendar.getInstance();
            end.clear();
            end.set(builder.endYear, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        setDate(builder.date);
    }

    public void setDate(Calendar date) {
        this.date = date == null ? Calendar.getInstance() : (Calendar) date.clone();
    }

    public void show(View v) {
        clickView = v;
        show();
    }

    public void show() {
        final int[] values = clamp(toValues(date));
        final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        for (int i = 0; i < FIELDS.length; i++) {
            if (!type[i]) {
                continue;
            }
            final int index = i;
            NumberPicker picker = new NumberPicker(context);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setWrapSelectorWheel(false);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                    values[index] = index == 1 ? newVal - 1 : newVal;
                    int[] clamped = clamp(values);
                    System.arraycopy(clamped, 0, values, 0, values.length);
                    refresh(pickers, values);
                }
            });
            pickers[i] = picker;
            layout.addView(picker);
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            layout.addView(label);
        }
        refresh(pickers, values);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        date = toCalendar(values);
                        if (listener != null) {
                            listener.onTimeSelect(date.getTime(), clickView);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Sets each shown column's bounds from the range and the values of the columns before it. */
    private void refresh(NumberPicker[] pickers, int[] v) {
        int[] lo = toValues(start);
        int[] hi = toValues(end);
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int min = atStart ? lo[i] : minOf(i);
            int max = atEnd ? hi[i] : maxOf(i, v);
            if (pickers[i] != null) {
                int shift = i == 1 ? 1 : 0;
                pickers[i].setMinValue(0);
                pickers[i].setMaxValue(max + shift);
                pickers[i].setMinValue(min + shift);
                pickers[i].setValue(v[i] + shift);
            }
            atStart = atStart && v[i] == lo[i];
            atEnd = atEnd && v[i] == hi[i];
        }
    }

    private static int minOf(int i) {
        return i == 2 ? 1 : 0;
    }

    private static int maxOf(int i, int[] v) {
        switch (i) {
            case 1:
                return 11;
            case 2:
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(v[0], v[1], 1);
                return c.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    private int[] clamp(int[] v) {
        Calendar c = toCalendar(v);
        if (c.before(start)) {
            c = start;
        } else if (c.after(end)) {
            c = end;
        }
        return toValues(c);
    }

    private static int[] toValues(Calendar c) {
        int[] v = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            v[i] = c.get(FIELDS[i]);
        }
        return v;
    }

    private static Calendar toCalendar(int[] v) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(v[0], v[1], 1);
        int day = Math.min(v[2], c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(v[0], v[1], day, v[3], v[4], v[5]);
        return c;
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private int startYear = DEFAULT_START_YEAR;
        private int endYear = DEFAULT_END_YEAR;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setRange(int startYear, int endYear) {
            this.startYear = startYear;
            this.endYear = endYear;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
