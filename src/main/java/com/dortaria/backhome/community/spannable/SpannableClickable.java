/*
 * Provides a ClickableSpan base that draws its text in a chosen colour with no underline and no
 * shadow. Subclasses supply onClick(View), and that one method satisfies both ClickableSpan and
 * View.OnClickListener.
 */
package com.dortaria.backhome.community.spannable;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可以跳转的
 */

public abstract class SpannableClickable extends ClickableSpan implements View.OnClickListener {

    @ColorInt
    private static final int DEFAULT_COLOR = Color.parseColor("#8290AF");

    @ColorInt
    private int color;

    public SpannableClickable() {
        color = DEFAULT_COLOR;
    }

    public SpannableClickable(@ColorInt int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
        ds.clearShadowLayer();
    }
}
