/*
 * A row of password cells: passwordCharCount TextViews in a horizontal LinearLayout, with thin
 * separator views between them. The cells are filled from a StringBuilder holding the typed text.
 * appendPasswordChar shows each new character, replaces it with the mask character 200 ms later
 * unless source display is on, and fires OnPasswordInputCompleteCallback when the text reaches the
 * cell count. backspace, clearPassword and setPassword edit the same buffer and cells. onMeasure
 * makes the cells square and sizes them so cells and separators fill the width.
 */
package com.dortaria.backhome.security.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Dimension;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ScreenUtil;

public class PasswordView extends LinearLayout {

    private static final String DEFAULT_PASSWORD_CHAR = "●";
    private static final int DEFAULT_PASSWORD_CHAR_COUNT = 6;
    private static final int DEFAULT_PASSWORD_CHAR_TEXT_SIZE_SP = 32;
    @ColorInt
    private static final int DEFAULT_PASSWORD_CHAR_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_BACKGROUND_RES_ID = R.drawable.bg_security_password_board;
    private static final int DEFAULT_INTERNAL_SEPARATOR_LINE_COLOR_ID = R.color.c_E0E0E0;
    private static final int DEFAULT_INTERNAL_SEPARATOR_LINE_SIZE_DP = 1;
    private static final boolean DEFAULT_SOURCE_DISPLAYED = false;

    @ColorInt
    private int internalSeparatorLineColor;
    @Dimension
    private int internalSeparatorLineSize;
    @ColorInt
    private int passwordCharTextColor;
    @Dimension
    private int passwordCharTextSize;
    private int passwordCharCount;
    private String passwordChar;
    private boolean sourceDisplayed;
    @DrawableRes
    private int backgroundResId;

    /**
     * Maps cell index to its TextView; separators are not stored, so an index here is not a child
     * index.
     */
    private final SparseArray<TextView> textViews = new SparseArray<>(DEFAULT_PASSWORD_CHAR_COUNT);
    private OnPasswordInputCompleteCallback callback;

    /**
     * The buffer's length is the number of filled cells, which the edit methods use as the
     * position of the next free cell.
     */
    private final StringBuilder password = new StringBuilder(DEFAULT_PASSWORD_CHAR_COUNT);

    public PasswordView(Context context) {
        super(context);

        initAttrs(context, null);
        init();
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);
        init();
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs);
        init();
    }

    /**
     * Without attributes every field takes its default; with attributes, each one that is missing
     * falls back to that same default. Afterwards, a mask longer than one character or a count of
     * zero or less throws IllegalArgumentException, so a bad layout fails when inflated.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordView);
            sourceDisplayed = typedArray.getBoolean(R.styleable.PasswordView_pvSourceDisplayed, DEFAULT_SOURCE_DISPLAYED);
            passwordChar = typedArray.getString(R.styleable.PasswordView_pvPasswordChar);
            if (passwordChar == null) {
                passwordChar = DEFAULT_PASSWORD_CHAR;
            }
            passwordCharCount = typedArray.getInt(R.styleable.PasswordView_pvPasswordCharCount, DEFAULT_PASSWORD_CHAR_COUNT);
            passwordCharTextSize = (int) typedArray.getDimension(R.styleable.PasswordView_pvPasswordCharTextSize, DensityUtil.sp2px(context, DEFAULT_PASSWORD_CHAR_TEXT_SIZE_SP));
            passwordCharTextColor = typedArray.getColor(R.styleable.PasswordView_pvPasswordCharTextColor, DEFAULT_PASSWORD_CHAR_TEXT_COLOR);
            backgroundResId = typedArray.getResourceId(R.styleable.PasswordView_pvBackground, DEFAULT_BACKGROUND_RES_ID);
            internalSeparatorLineColor = typedArray.getColor(R.styleable.PasswordView_pvInternalSeparatorLineColor, ContextCompat.getColor(context, DEFAULT_INTERNAL_SEPARATOR_LINE_COLOR_ID));
            internalSeparatorLineSize = (int) typedArray.getDimension(R.styleable.PasswordView_pvInternalSeparatorLineSize, DensityUtil.dp2px(context, DEFAULT_INTERNAL_SEPARATOR_LINE_SIZE_DP));
            typedArray.recycle();
        } else {
            sourceDisplayed = DEFAULT_SOURCE_DISPLAYED;
            passwordChar = DEFAULT_PASSWORD_CHAR;
            passwordCharCount = DEFAULT_PASSWORD_CHAR_COUNT;
            passwordCharTextSize = DensityUtil.sp2px(context, DEFAULT_PASSWORD_CHAR_TEXT_SIZE_SP);
            passwordCharTextColor = DEFAULT_PASSWORD_CHAR_TEXT_COLOR;
            backgroundResId = DEFAULT_BACKGROUND_RES_ID;
            internalSeparatorLineColor = ContextCompat.getColor(context, DEFAULT_INTERNAL_SEPARATOR_LINE_COLOR_ID);
            internalSeparatorLineSize = DensityUtil.dp2px(context, DEFAULT_INTERNAL_SEPARATOR_LINE_SIZE_DP);
        }
        // An empty mask string passes this check because TextUtils.isEmpty short-circuits it.
        if (!TextUtils.isEmpty(passwordChar) && passwordChar.length() > 1) {
            throw new IllegalArgumentException("passwordChar must be 1 character");
        }
        if (passwordCharCount <= 0) {
            throw new IllegalArgumentException("passwordCharCount must be greater than 0");
        }
    }

    /**
     * Reads the count, colours and sizes, so it must follow initAttrs; removeAllViews and clear
     * make it rebuild from nothing. Children alternate cell and separator with none after the last
     * cell, so a count of 6 gives 11 children.
     */
    private void init() {
        setOrientation(HORIZONTAL); // 这里假定了水平方向布局
        setPadding(0, 0, 0, 0);
        setBackgroundResource(backgroundResId);

        removeAllViews();
        textViews.clear();
        for (int i = 0, count = passwordCharCount; i < count; i++) {
            TextView textView = new TextView(getContext());
            textViews.put(i, textView);
            textView.setTextColor(passwordCharTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, passwordCharTextSize);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            if (i < count - 1) {
                View separatorView = new View(getContext());
                separatorView.setBackgroundColor(internalSeparatorLineColor);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(internalSeparatorLineSize, LayoutParams.MATCH_PARENT);
                separatorView.setLayoutParams(layoutParams);
                addView(separatorView);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        // When the parent does not fix the width, the screen width minus this view's own side
        // margins becomes an exact width. Example: a 1080 px screen with 24 px margins on each
        // side gives 1032.
        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
            // 宽度不确定时，使用屏幕宽度减去左右外边距作为精确宽度
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            int parentWidth = ScreenUtil.getScreenWidth(getContext());
            if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (MarginLayoutParams) layoutParams;
                parentWidth -= marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cell width is the space left after the separators, split evenly: 1032 wide, 6 cells and
        // 1 px lines give (1032 - 5) / 6 = 171. Height is set to the same value so each cell is
        // square.
        int width = (getMeasuredWidth() - (passwordCharCount - 1) * internalSeparatorLineSize) / passwordCharCount;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // Separators are plain Views and keep their own params; only the cells are resized.
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                textView.setLayoutParams(layoutParams);
            }
        }
    }

    public void setCallback(OnPasswordInputCompleteCallback callback) {
        this.callback = callback;
    }

    public void appendPasswordChar(String inputKey) {
        // Once the buffer holds passwordCharCount characters, further input is dropped until
        // backspace or clearPassword frees a cell.
        if (password.length() >= passwordCharCount) {
            // 如果现有输入字符数大于或等于密码字符数，不在添加，最多只能添加passwordCharCount位数
            return;
        }

        // start and end bound the cells taken by the new text: with two characters already typed,
        // appending "5" writes cell 2.
        int start = password.length();
        password.append(inputKey);
        int end = inputKey.length() + start;

        for (int i = start; i < end; i++) {
            final TextView textView = textViews.get(i);
            textView.setText(inputKey);
            if (!sourceDisplayed) {
                // 如果设置了源文本不可显示，200ms后将对应TextView中的字符替换为密码字符
                final int index = i;
                postDelayed(() -> {
                    // The length check stops masking a character deleted within the 200 ms.
                    // Example: type '5' into cell 2, backspace at 100 ms, and the length is 2; 2 <
                    // 2 is false, so the emptied cell stays blank.
                    if (index < password.length()) {
                        textView.setText(passwordChar);
                    }
                }, 200);
            }
        }

        // Equality rather than >= means the callback fires as the last cell fills; later appends
        // return early instead.
        if (password.length() == passwordCharCount) {
            if (callback != null) {
                callback.onPasswordComplete(password.toString());
            }
        }
    }

    public void backspace() {
        // An empty buffer is left as is.
        if (password.length() == 0) {
            return;
        }

        // Removes one character and blanks the cell it sat in: from "123", end is 3 and start is
        // 2, so cell 2 is cleared.
        int end = password.length();
        password.deleteCharAt(password.length() - 1);
        int start = password.length();

        for (int i = start; i < end; i++) {
            TextView textView = textViews.get(i);
            textView.setText("");
        }
    }

    /**
     * Blanks every cell, not just the filled ones, and fires no callback.
     */
    public void clearPassword() {
        password.setLength(0);
        int size = textViews.size();
        for (int i = 0; i < size; i++) {
            TextView textView = textViews.get(i);
            textView.setText("");
        }
    }

    public void setPassword(String text) {
        // null acts as clearPassword.
        if (text == null) {
            clearPassword();
            return;
        }

        // Longer text is cut to passwordCharCount characters.
        if (text.length() > passwordCharCount) {
            text = text.substring(0, passwordCharCount);
        }

        password.setLength(0);
        password.append(text);

        // Characters are written as they are, with no delayed masking, and no completion callback
        // fires even if every cell is filled; cells past the text are blanked.
        for (int i = 0, length = password.length(); i < textViews.size(); i++) {
            TextView textView = textViews.get(i);
            textView.setText(i < length ? String.valueOf(password.charAt(i)) : "");
        }
    }

    /**
     * Receives the full text as appendPasswordChar fills the last cell.
     */
    public interface OnPasswordInputCompleteCallback {
        void onPasswordComplete(String password);
    }
}
