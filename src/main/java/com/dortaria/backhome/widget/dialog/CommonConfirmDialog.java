/*
 * Builds and drives a two-button confirmation dialog from a custom layout. ConfirmDialogBuilder
 * collects layout and view ids, texts, colors, sizes, backgrounds and listeners, and build()
 * requires a background before it constructs the dialog, applies each setting again through the
 * dialog's setters and fills in default button backgrounds. The constructor inflates the layout
 * and finds the title, message and two button views by the builder's ids. It wraps them in a
 * platform AlertDialog and forwards platform cancel and dismiss events to this class's listeners.
 * show() sizes the window to a fraction of the screen width and fires the show listener, and
 * button taps reach the click listener as BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.dortaria.backhome.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CommonConfirmDialog implements View.OnClickListener, IDialog {

    /**
     * Kept after construction: the string-resource overloads read its context, onClick compares
     * taps against its button ids, and show() reads its widthRatio.
     */
    private ConfirmDialogBuilder builder;

    /**
     * Listener fields start as the builder's values and can be replaced later; the platform
     * wrappers installed in the constructor and onClick read them when an event arrives, so a
     * replacement takes effect for the next event.
     */
    private OnCancelListener cancelListener;

    private OnDismissListener dismissListener;

    private OnShowListener showListener;

    private OnClickListener clickListener;

    /**
     * Platform dialog that hosts rootView; show, dismiss, cancel and the cancel flags are
     * delegated to it.
     */
    private AlertDialog dialog;

    private View rootView;

    private TextView titleView;

    private TextView messageView;

    private TextView positiveButton;

    private TextView negativeButton;

    /**
     * Requires the builder's layoutRes to contain TextViews under titleViewId, messageViewId,
     * positiveButtonId and negativeButtonId, because each found view is used right away without a
     * null check.
     */
    public CommonConfirmDialog(@NonNull final ConfirmDialogBuilder builder) {
        this.builder = builder;
        this.cancelListener = builder.cancelListener;
        this.dismissListener = builder.dismissListener;
        this.showListener = builder.showListener;
        this.clickListener = builder.clickListener;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context);
        // Inflated with no parent, so the layout root's own layout params are not applied; the
        // AlertDialog becomes its host through setView below.
        rootView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null, false);
        rootView.setBackgroundDrawable(builder.background);
        titleView = (TextView) rootView.findViewById(builder.titleViewId);
        titleView.setTextSize(builder.titleSize);
        titleView.setTextColor(builder.titleColor);
        setTitle(builder.title);
        messageView = (TextView) rootView.findViewById(builder.messageViewId);
        messageView.setTextSize(builder.messageSize);
        messageView.setTextColor(builder.messageColor);
        setMessage(builder.message);
        positiveButton = (TextView) rootView.findViewById(builder.positiveButtonId);
        positiveButton.setTextSize(builder.positiveTextSize);
        // The builder's button backgrounds may still be null at this point; build() substitutes
        // the default drawable and applies it afterwards.
        positiveButton.setBackgroundDrawable(builder.positiveBackground);
        negativeButton = (TextView) rootView.findViewById(builder.negativeButtonId);
        negativeButton.setTextSize(builder.negativeTextSize);
        negativeButton.setBackgroundDrawable(builder.negativeBackground);
        // A non-zero color resource wins over the plain color int and is loaded as a
        // ColorStateList, so the text can follow pressed or disabled state; with
        // positiveTextColorRes 0 the color falls back to positiveTextColor, by default opaque
        // black 0xff000000.
        if (builder.positiveTextColorRes != 0) {
            positiveButton.setTextColor(builder.context.getResources().getColorStateList(builder.positiveTextColorRes));
        } else {
            positiveButton.setTextColor(builder.positiveTextColor);
        }
        // Set directly, so empty text leaves the button visible here; the later setPositiveText
        // call in build() is what hides it.
        positiveButton.setText(builder.positiveText);
        positiveButton.setOnClickListener(this);
        if (builder.negativeTextColorRes != 0) {
            negativeButton.setTextColor(builder.context.getResources().getColorStateList(builder.negativeTextColorRes));
        } else {
            negativeButton.setTextColor(builder.negativeTextColor);
        }
        negativeButton.setText(builder.negativeText);
        negativeButton.setOnClickListener(this);
        dialogBuilder.setView(rootView);
        dialog = dialogBuilder.create();
        // One flag drives both back-key cancel and outside-touch cancel; setCanceledOnTouchOutside
        // can split them later.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        // Adapts the platform callback to IDialog by passing this wrapper instead of the platform
        // dialog; the null check lets the listener be absent.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel(CommonConfirmDialog.this);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(CommonConfirmDialog.this);
                }
            }
        });
        // Sizes the window before the first show, and show() repeats it after display. Example: a
        // 1080 px wide screen with widthRatio 0.7 gives lp.width 756, and the int cast drops any
        // fraction.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int widthPixels = builder.context.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (widthPixels * builder.widthRatio);
            window.setAttributes(lp);
        }
    }

    /**
     * Adds the two buttons' ids, texts, backgrounds, colors and sizes to the shared DialogBuilder
     * fields; text colors start as opaque black and text sizes at 16.
     */
    public static class ConfirmDialogBuilder extends DialogBuilder<ConfirmDialogBuilder,CommonConfirmDialog> {

        int positiveButtonId;

        int negativeButtonId;

        String positiveText;

        String negativeText;

        Drawable positiveBackground;

        Drawable negativeBackground;

        int positiveTextColor = 0xff000000;

        int negativeTextColor = 0xff000000;

        int positiveTextColorRes;

        int negativeTextColorRes;

        float positiveTextSize = 16;

        float negativeTextSize = 16;

        public ConfirmDialogBuilder(Context context) {
            super(context);
        }

        /**
         * Must match the view ids in the layout, since the constructor finds the buttons by them
         * and onClick compares taps against them.
         */
        public ConfirmDialogBuilder setPositiveButtonId(@IdRes int positiveButtonId) {
            this.positiveButtonId = positiveButtonId;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButtonId(@IdRes int negativeButtonId) {
            this.negativeButtonId = negativeButtonId;
            return this;
        }

        public ConfirmDialogBuilder setPositiveBackground(@NonNull Drawable positiveBackground) {
            this.positiveBackground = positiveBackground;
            return this;
        }

        public ConfirmDialogBuilder setNegativeBackground(@NonNull Drawable negativeBackground) {
            this.negativeBackground = negativeBackground;
            return this;
        }

        /**
         * Resolved at once from the builder's context, so whichever of the Drawable, resource or
         * color setters is called last for a button wins.
         */
        public ConfirmDialogBuilder setPositiveBackgroundRes(@DrawableRes int positiveBackgroundRes) {
            this.positiveBackground = context.getResources().getDrawable(positiveBackgroundRes);
            return this;
        }

        public ConfirmDialogBuilder setNegativeBackgroundRes(@DrawableRes int negativeBackgroundRes) {
            this.negativeBackground = context.getResources().getDrawable(negativeBackgroundRes);
            return this;
        }

        public ConfirmDialogBuilder setPositiveBackgroundColor(@ColorInt int positiveBackgroundColor) {
            this.positiveBackground = new ColorDrawable(positiveBackgroundColor);
            return this;
        }

        public ConfirmDialogBuilder setNegativeBackgroundColor(@ColorInt int negativeBackgroundColor) {
            this.negativeBackground = new ColorDrawable(negativeBackgroundColor);
            return this;
        }

        public ConfirmDialogBuilder setPositiveTextColor(@ColorInt int positiveTextColor) {
            this.positiveTextColor = positiveTextColor;
            return this;
        }

        public ConfirmDialogBuilder setNegativeTextColor(@ColorInt int negativeTextColor) {
            this.negativeTextColor = negativeTextColor;
            return this;
        }

        /**
         * Takes precedence over setPositiveTextColor whenever non-zero, whatever the call order.
         */
        public ConfirmDialogBuilder setPositiveTextColorRes(@ColorRes int positiveTextColorRes) {
            this.positiveTextColorRes = positiveTextColorRes;
            return this;
        }

        public ConfirmDialogBuilder setNegativeTextColorRes(@ColorRes int negativeTextColorRes) {
            this.negativeTextColorRes = negativeTextColorRes;
            return this;
        }

        public ConfirmDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public ConfirmDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public ConfirmDialogBuilder setPositiveTextSize(@FloatRange(from = 12.0f) float positiveTextSize) {
            this.positiveTextSize = positiveTextSize;
            return this;
        }

        public ConfirmDialogBuilder setNegativeTextSize(@FloatRange(from = 12.0f) float negativeTextSize) {
            this.negativeTextSize = negativeTextSize;
            return this;
        }

        /**
         * Throws Resources.NotFoundException when no background was given; every other setting
         * either has a default or may stay empty.
         */
        public CommonConfirmDialog build() {
            if (background == null) {
                throw new Resources.NotFoundException("必须指定对话框背景");
            }
            // The constructor has already applied most settings; the setter calls below apply them
            // again, and setPositiveText and setNegativeText are the ones that hide a button with
            // empty text.
            CommonConfirmDialog dialog = new CommonConfirmDialog(this);
            dialog.setBackground(background);
            dialog.setTitle(title);
            dialog.setTitleSize(titleSize);
            dialog.setTitleColor(titleColor);
            dialog.setMessage(message);
            dialog.setMessageSize(messageSize);
            dialog.setMessageColor(messageColor);
            dialog.setPositiveText(positiveText);
            // The default drawable is stored back into the builder field, so a second build()
            // reuses it.
            if (positiveBackground == null) {
                positiveBackground = context.getResources().getDrawable(DEFAULT_BUTTON_BACKGROUND);
            }
            dialog.setPositiveBackground(positiveBackground);
            if (positiveTextColorRes != 0) {
                dialog.setPositiveTextColorRes(positiveTextColorRes);
            } else {
                dialog.setPositiveTextColor(positiveTextColor);
            }
            dialog.setPositiveTextSize(positiveTextSize);
            dialog.setNegativeText(negativeText);
            if (negativeBackground == null) {
                negativeBackground = context.getResources().getDrawable(DEFAULT_BUTTON_BACKGROUND);
            }
            dialog.setNegativeBackground(negativeBackground);
            if (negativeTextColorRes != 0) {
                dialog.setNegativeTextColorRes(negativeTextColorRes);
            } else {
                dialog.setNegativeTextColor(negativeTextColor);
            }
            dialog.setNegativeTextSize(negativeTextSize);
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnClickListener(clickListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.setOnShowListener(showListener);
            return dialog;
        }

        /**
         * The DialogBuilder entry point, delegating to build() so both paths return the same fully
         * configured dialog.
         */
        @Override
        public CommonConfirmDialog create() {
            return build();
        }
    }

    /**
     * Resolves the string through the builder's context and routes it to the String overload so
     * the empty-text hiding rule applies.
     */
    @Override
    public void setTitle(@StringRes int titleRes) {
        setTitle(builder.context.getString(titleRes));
    }

    @Override
    public void setTitle(String title) {
        // Null or empty text hides the view with GONE so it takes no space; any other text makes
        // it visible again, so the view can be toggled back and forth.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    @Override
    public void setMessage(@StringRes int messageRes) {
        setMessage(builder.context.getString(messageRes));
    }

    @Override
    public void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    /**
     * Same rule as the title: with empty negative text and non-empty positive text, only the
     * positive button shows.
     */
    @Override
    public void setPositiveText(String text) {
        if (TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(text);
        }
    }

    @Override
    public void setPositiveText(@StringRes int textId) {
        setPositiveText(builder.context.getString(textId));
    }

    @Override
    public void setNegativeText(String text) {
        if (TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(text);
        }
    }

    @Override
    public void setNegativeText(@StringRes int textId) {
        setNegativeText(builder.context.getString(textId));
    }

    @Override
    public void setNeutralText(String text) {

    }

    @Override
    public void setNeutralText(@StringRes int textId) {

    }

    /**
     * These setters change the live views directly and work before or after show(); they do not
     * write back to the builder.
     */
    public void setBackground(@NonNull Drawable background) {
        rootView.setBackgroundDrawable(background);
    }

    public void setTitleSize(@FloatRange(from = 12.0f) float size) {
        titleView.setTextSize(size);
    }

    public void setTitleColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    public void setMessageSize(@FloatRange(from = 12.0f) float size) {
        messageView.setTextSize(size);
    }

    public void setMessageColor(@ColorInt int color) {
        messageView.setTextColor(color);
    }

    public void setPositiveBackground(@NonNull Drawable background) {
        positiveButton.setBackgroundDrawable(background);
    }

    public void setNegativeBackground(@NonNull Drawable background) {
        negativeButton.setBackgroundDrawable(background);
    }

    /**
     * Loads a ColorStateList so state-dependent colors in the resource apply; an unknown id throws
     * Resources.NotFoundException.
     */
    public void setPositiveTextColorRes(@ColorRes int colorRes) {
        positiveButton.setTextColor(builder.context.getResources().getColorStateList(colorRes));
    }

    public void setNegativeTextColorRes(@ColorRes int colorRes) {
        negativeButton.setTextColor(builder.context.getResources().getColorStateList(colorRes));
    }

    public void setPositiveTextColor(@ColorInt int color) {
        positiveButton.setTextColor(color);
    }

    public void setNegativeTextColor(@ColorInt int color) {
        negativeButton.setTextColor(color);
    }

    public void setPositiveTextSize(@FloatRange(from = 12.0f) float size) {
        positiveButton.setTextSize(size);
    }

    public void setNegativeTextSize(@FloatRange(from = 12.0f) float size) {
        negativeButton.setTextSize(size);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Only the platform dialog changes; the builder's cancelable value stays as it was.
        dialog.setCancelable(cancelable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * The isShowing guard makes a call on a hidden dialog do nothing; a real dismiss reaches
     * dismissListener through the wrapper installed in the constructor.
     */
    @Override
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Does nothing if already visible, so the show listener fires once per actual show; the window
     * background and width are applied again after dialog.show(), and the listener is called
     * directly here, not through a platform show callback.
     */
    @Override
    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                int widthPixels = builder.context.getResources().getDisplayMetrics().widthPixels;
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (widthPixels * builder.widthRatio);
                window.setAttributes(lp);
            }
            if (showListener != null) {
                showListener.onShow(this);
            }
        }
    }

    /**
     * The platform cancel runs the cancel wrapper and then dismisses, so cancelListener fires
     * before dismissListener; a hidden dialog is left untouched.
     */
    @Override
    public void cancel() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Replaces the stored listener; the platform wrappers pick up the new one because they read
     * this field at event time.
     */
    @Override
    public void setOnCancelListener(@NonNull OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void setOnDismissListener(@NonNull OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setOnShowListener(@NonNull OnShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public void setOnClickListener(@NonNull OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnKeyListener(@NonNull OnKeyListener listener) {

    }

    /**
     * Only dispatches to clickListener, and the dialog stays open unless the listener dismisses
     * it. Views with other ids, and taps while no listener is set, are ignored.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == builder.positiveButtonId) {
            if (clickListener != null) {
                clickListener.onClick(this, BUTTON_POSITIVE);
            }
        } else if (id == builder.negativeButtonId) {
            if (clickListener != null) {
                clickListener.onClick(this, BUTTON_NEGATIVE);
            }
        }
    }
}
