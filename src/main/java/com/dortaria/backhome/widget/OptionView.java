package com.dortaria.backhome.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.DensityUtil;

/**
 * 选项行：左侧图标、文字、右侧图标（通常为箭头）。
 * XML 属性：optionText、optionLeftIcon、optionRightIcon；图标为 0 时隐藏
 */
public class OptionView extends LinearLayout {

    private ImageView leftIconView;
    private TextView textView;
    private ImageView rightIconView;

    public OptionView(Context context) {
        super(context);
        init(context, null);
    }

    public OptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A default inset when the layout gives none.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            int padding = DensityUtil.dp2px(context, 15);
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }

        leftIconView = new ImageView(context);
        LayoutParams leftParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.rightMargin = DensityUtil.dp2px(context, 10);
        addView(leftIconView, leftParams);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(ContextCompat.getColor(context, R.color.c_333333));
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        rightIconView = new ImageView(context);
        LayoutParams rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.leftMargin = DensityUtil.dp2px(context, 10);
        addView(rightIconView, rightParams);

        String text = null;
        int leftIconResId = 0;
        int rightIconResId = 0;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OptionView);
            text = ta.getString(R.styleable.OptionView_optionText);
            leftIconResId = ta.getResourceId(R.styleable.OptionView_optionLeftIcon, 0);
            rightIconResId = ta.getResourceId(R.styleable.OptionView_optionRightIcon, 0);
            ta.recycle();
        }
        setText(text);
        setLeftIconResId(leftIconResId);
        setRightIconResId(rightIconResId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * @param resId 左侧图标，0 隐藏
     */
    public void setLeftIconResId(@DrawableRes int resId) {
        setIcon(leftIconView, resId);
    }

    /**
     * @param resId 右侧图标，0 隐藏
     */
    public void setRightIconResId(@DrawableRes int resId) {
        setIcon(rightIconView, resId);
    }

    private static void setIcon(ImageView iconView, int resId) {
        if (resId == 0) {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
