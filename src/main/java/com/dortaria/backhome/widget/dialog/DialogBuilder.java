/*
 * Holds the settings that dialog builders share, for a concrete subclass to read when it creates
 * its dialog: layout and view ids, title and message text with their sizes and colors, background,
 * width ratio, cancelable flag and listeners. Each setter stores its value and returns the builder
 * typed as the subclass T, so chained calls keep access to the subclass setters, and create()
 * produces the dialog of type D.
 */
package com.dortaria.backhome.widget.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.dortaria.backhome.R;

/**
 * Dialog构建基类
 **/

public abstract class DialogBuilder<T extends DialogBuilder,D> {
    
    /**
     * Sizes go to TextView.setTextSize(float), which reads them as scaled pixels; colors are ARGB
     * ints, 0xff000000 being opaque black.
     */
    protected static final int DEFAULT_TITLE_SIZE = 20;
    
    protected static final int DEFAULT_TITLE_COLOR = 0xff000000;

    protected static final int DEFAULT_MESSAGE_SIZE = 16;

    protected static final int DEFAULT_MESSAGE_COLOR = 0xff000000;

    protected static final int DEFAULT_BUTTON_SIZE = 16;

    protected static final int DEFAULT_BUTTON_COLOR = 0xff000000;

    /**
     * Drawable the confirm builder puts on any button left without a background.
     */
    protected static final int DEFAULT_BUTTON_BACKGROUND = R.drawable.bg_dialog_default_button;

    protected static final float DEFAULT_WIDTH_RATIO = 0.7f;

    /**
     * Subclasses and the dialogs they build read these fields directly; fields without an
     * initializer start at 0, null or false, so cancelable is false until it is set.
     */
    protected Drawable background;

    protected String title;

    protected String message;

    protected int layoutRes;

    protected int titleViewId;

    protected int messageViewId;

    /**
     * Fraction of screen width the dialog window takes, for example 0.7 on a 1080 px screen gives
     * 756 px; it starts at 0 unless setWidthRatio is called.
     */
    protected float widthRatio;

    protected float titleSize = DEFAULT_TITLE_SIZE;

    protected int titleColor = DEFAULT_TITLE_COLOR;

    protected float messageSize = DEFAULT_MESSAGE_SIZE;

    protected int messageColor = DEFAULT_MESSAGE_COLOR;

    protected boolean cancelable;

    protected IDialog.OnCancelListener cancelListener;

    protected IDialog.OnDismissListener dismissListener;

    protected IDialog.OnShowListener showListener;

    protected IDialog.OnClickListener clickListener;

    protected Context context;

    /**
     * The context resolves each string and drawable resource at the moment its setter runs, so it
     * must be usable before any resource-taking setter is called.
     */
    public DialogBuilder(Context context) {
        this.context = context;
    }

    public T setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
        // Unchecked cast; it yields the right type only when a subclass passes itself as T, as
        // ConfirmDialogBuilder does.
        return (T)this;
    }

    public T setTitleViewId(@IdRes int titleViewId) {
        this.titleViewId = titleViewId;
        return (T)this;
    }

    public T setMessageViewId(@IdRes int messageViewId) {
        this.messageViewId = messageViewId;
        return (T)this;
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return (T)this;
    }

    /**
     * Resolved to a String immediately and stored as text, so the resource id itself is not kept.
     */
    public T setTitle(@StringRes int title) {
        return setTitle(context.getString(title));
    }

    public T setTitle(String title) {
        this.title = title;
        return (T)this;
    }

    public T setMessage(@StringRes int message) {
        return setMessage(context.getString(message));
    }

    public T setMessage(String message) {
        this.message = message;
        return (T)this;
    }

    public T setBackground(@NonNull Drawable background) {
        this.background = background;
        return (T)this;
    }

    /**
     * Loads the drawable now from the context's resources; an unknown id throws
     * Resources.NotFoundException.
     */
    public T setBackgroundRes(@DrawableRes int backgroundRes) {
        this.background = context.getResources().getDrawable(backgroundRes);
        return (T)this;
    }

    public T setTitleSize(@FloatRange(from = 12.0f) float titleSize) {
        this.titleSize = titleSize;
        return (T)this;
    }

    public T setTitleColor(@ColorInt int titleColor) {
        this.titleColor = titleColor;
        return (T)this;
    }

    public T setMessageSize(@FloatRange(from = 12.0f) float messageSize) {
        this.messageSize = messageSize;
        return (T)this;
    }

    public T setMessageColor(@ColorInt int messageColor) {
        this.messageColor = messageColor;
        return (T)this;
    }

    public T setOnCancelListener(@NonNull IDialog.OnCancelListener listener) {
        this.cancelListener = listener;
        return (T)this;
    }

    public T setOnDismissListener(@NonNull IDialog.OnDismissListener listener) {
        this.dismissListener = listener;
        return (T)this;
    }

    public T setOnShowListener(@NonNull IDialog.OnShowListener listener) {
        this.showListener = listener;
        return (T)this;
    }

    public T setOnClickListener(@NonNull IDialog.OnClickListener listener) {
        this.clickListener = listener;
        return (T)this;
    }

    public T setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
        return (T)this;
    }

    /**
     * The subclass decides what D is; ConfirmDialogBuilder returns a fully configured
     * CommonConfirmDialog.
     */
    public abstract D create();

}
