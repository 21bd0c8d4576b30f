/*
 * A FrameLayout that measures its height from the width constraint, so it comes out square when
 * its width is fixed, for example by a grid column.
 */
package com.dortaria.backhome.widget.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareCellLayout extends FrameLayout {

	public SquareCellLayout(@NonNull Context context) {
		super(context);
	}

	public SquareCellLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareCellLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
	public SquareCellLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions: with an exact width of 120 px the layout
		// measures 120 x 120, whatever height its parent offers.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
