/*
 * Wraps a platform AlertDialog around a custom layout holding a title, a message and one positive
 * button, and exposes it through IDialog. AlertDialogBuilder collects the settings. create()
 * builds the dialog, whose constructor inflates the layout and applies the builder's values, then
 * reapplies them through the public setters and fills in a default button background. Platform
 * cancel and dismiss events, and clicks on the button, are passed to IDialog listeners held in
 * fields, so a listener replaced later receives the next event. The window width is a fraction of
 * the screen width, set at construction and again on each show.
 */
package com.dortaria.backhome.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.dortaria.backhome.R;

public class CommonAlertDialog implements IDialog, View.OnClickListener {
    private AlertDialog dialog;
    private View contentView;
    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    /**
     * Kept after construction for its context, its widthRatio and the button id checked in
     * onClick.
     */
    private AlertDialogBuilder builder;

    private IDialog.OnCancelListener cancelListener;
    private IDialog.OnDismissListener dismissListener;
    private IDialog.OnShowListener showListener;
    private IDialog.OnClickListener clickListener;

    public CommonAlertDialog(@NonNull AlertDialogBuilder builder) {
        this.builder = builder;
        this.cancelListener = builder.cancelListener;
        this.dismissListener = builder.dismissListener;
        this.showListener = builder.showListener;
        this.clickListener = builder.clickListener;
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context);
        // Inflated without a parent, so the root's XML layout params are not applied. The layout
        // must contain titleViewId, messageViewId and buttonId, because each is cast to TextView
        // and used straight away.
        contentView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null, false);
        contentView.setBackgroundDrawable(builder.background);
        titleView = (TextView) contentView.findViewById(builder.titleViewId);
        titleView.setTextSize(builder.titleSize);
        titleView.setTextColor(builder.titleColor);
        setTitle(builder.title);

        messageView = (TextView) contentView.findViewById(builder.messageViewId);
        messageView.setTextSize(builder.messageSize);
        messageView.setTextColor(builder.messageColor);
        setMessage(builder.message);
        positiveButton = (TextView) contentView.findViewById(builder.buttonId);
        positiveButton.setTextSize(builder.buttonTextSize);
        // May be null at this point; create() sets a default drawable when none was given.
        positiveButton.setBackgroundDrawable(builder.buttonBackground);
        // A colour state list resource, when set, takes priority over the plain colour.
        if (builder.buttonTextColorRes != 0) {
            positiveButton.setTextColor(builder.context.getResources().getColorStateList(builder.buttonTextColorRes));
        } else {
            positiveButton.setTextColor(builder.buttonTextColor);
        }
        // Set directly rather than through setPositiveText, so the button stays visible even with
        // empty text until create() calls setPositiveText.
        positiveButton.setText(builder.buttonText);
        positiveButton.setOnClickListener(this);

        b.setView(contentView);
        dialog = b.create();
        dialog.setCancelable(builder.cancelable);
        // A single builder flag drives both back-key cancelling and cancelling on an outside
        // touch.
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        // The platform listeners read the fields on each event instead of capturing a listener, so
        // a later setOnCancelListener or setOnDismissListener is honoured.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel(CommonAlertDialog.this);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(CommonAlertDialog.this);
                }
            }
        });
        final Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the content view's own background
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int dw = builder.context.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Example: a screen 1080 px wide with widthRatio 0.8 gives a window 864 px wide; the
            // int cast truncates any fraction.
            attributes.width = (int) (dw * builder.widthRatio);
            window.setAttributes(attributes);
        }
    }

    @Override
    public void setTitle(@StringRes int textId) {
        setTitle(builder.context.getString(textId));
    }

    @Override
    public void setTitle(String title) {
        // Null or empty text marks the title GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    @Override
    public void setMessage(@StringRes int textId) {
        setMessage(builder.context.getString(textId));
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

    @Override
    public void setPositiveText(String text) {
        // Null or empty hides the button. buttonText stays null unless setButtonText is called, so
        // such a builder produces a dialog with no visible button.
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
    public void setNegativeText(@StringRes int textId) {

    }

    @Override
    public void setNegativeText(String text) {

    }

    @Override
    public void setNeutralText(@StringRes int textId) {

    }

    @Override
    public void setNeutralText(String text) {

    }

    public void setContentBackground(@NonNull Drawable background) {
        contentView.setBackgroundDrawable(background);
    }

    /**
     * The size is in scaled pixels, the default unit of TextView.setTextSize; the FloatRange
     * annotation only lets lint flag values below 12.
     */
    public void setTitleSize(@FloatRange(from = 12) float d) {
        this.titleView.setTextSize(d);
    }

    public void setTitleColor(@ColorInt int color) {
        this.titleView.setTextColor(color);
    }

    public void setMessageSize(@FloatRange(from = 12) float d) {
        this.messageView.setTextSize(d);
    }

    public void setMessageColor(@ColorInt int color) {
        this.messageView.setTextColor(color);
    }

    public void setPositiveBackground(@NonNull Drawable background) {
        positiveButton.setBackgroundDrawable(background);
    }

    public void setPositiveColorRes(@ColorRes int id) {
        // The colour state list is resolved from resources on every call.
        positiveButton.setTextColor(builder.context.getResources().getColorStateList(id));
    }

    public void setPositiveColor(@ColorInt int color) {
        positiveButton.setTextColor(color);
    }

    public void setPositiveTextSize(@FloatRange(from = 12) float d) {
        positiveButton.setTextSize(d);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    @Override
    public void dismiss() {
        // Acts only while showing, so a second dismiss or cancel does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void show() {
        // Only a hidden dialog is shown, so onShow fires once for each actual show.
        if (!dialog.isShowing()) {
            dialog.show();
            // Repeats the constructor's transparent background and width on the window once it is
            // shown.
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                int dw = builder.context.getResources().getDisplayMetrics().widthPixels;
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = (int) (dw * builder.widthRatio);
                window.setAttributes(attributes);
            }
            if (showListener != null) {
                // Unlike cancel and dismiss, onShow is called by this wrapper itself, after the
                // platform show() returns.
                showListener.onShow(this);
            }
        }
    }

    @Override
    public void cancel() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public void setOnCancelListener(@NonNull IDialog.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void setOnDismissListener(@NonNull IDialog.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setOnShowListener(@NonNull IDialog.OnShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public void setOnClickListener(@NonNull IDialog.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnKeyListener(@NonNull IDialog.OnKeyListener listener) {

    }

    @Override
    public void onClick(View v) {
        // Only the configured button reaches the listener; -1 is the value of
        // DialogInterface.BUTTON_POSITIVE. The click does not close the dialog, so the listener
        // must call dismiss() if it should close.
        if (v.getId() == builder.buttonId) {
            if (clickListener != null) {
                clickListener.onClick(this, -1);
            }
        }
    }

    /**
     * Adds the single button's settings to the shared DialogBuilder fields, starting with 16 sp
     * black button text.
     */
    public static class AlertDialogBuilder
            extends DialogBuilder {

        int buttonId;
        Drawable buttonBackground;
        int buttonTextColor;
        @ColorRes
        int buttonTextColorRes;
        float buttonTextSize;
        String buttonText;

        public AlertDialogBuilder(Context context) {
            super(context);
            buttonTextSize = 16;
            buttonTextColor = Color.BLACK;
        }

        /**
         * Returns the CommonAlertDialog built by create(), typed as Object.
         */
        public Object build() {
            return create();
        }

        public AlertDialogBuilder setButtonId(@IdRes int buttonId) {
            this.buttonId = buttonId;
            return this;
        }

        public AlertDialogBuilder setButtonBackground(@NonNull Drawable background) {
            this.buttonBackground = background;
            return this;
        }


        public AlertDialogBuilder setButtonBackgroundRes(@DrawableRes int id) {
            // The drawable is resolved immediately through the builder's context.
            this.buttonBackground = context.getResources().getDrawable(id);
            return this;
        }

        public AlertDialogBuilder setButtonBackgroundColor(@ColorInt int color) {
            this.buttonBackground = new ColorDrawable(color);
            return this;
        }

        public AlertDialogBuilder setButtonTextColor(@ColorInt int color) {
            this.buttonTextColor = color;
            return this;
        }

        /**
         * A non-zero id wins over setButtonTextColor, both in the constructor and in create().
         */
        public AlertDialogBuilder setButtonTextColorRes(@ColorRes int id) {
            this.buttonTextColorRes = id;
            return this;
        }

        public AlertDialogBuilder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public AlertDialogBuilder setButtonTextSize(@FloatRange(from = 12) float size) {
            this.buttonTextSize = size;
            return this;
        }

        public CommonAlertDialog create() {
            // A content background is required; without one creation fails before any view is
            // inflated.
            if (background == null) {
                throw new Resources.NotFoundException("必须指定对话框背景");
            }
            CommonAlertDialog dlg = new CommonAlertDialog(this);
            dlg.setContentBackground(background);
            dlg.setTitle(title);
            dlg.setTitleSize(titleSize);
            dlg.setTitleColor(titleColor);
            dlg.setMessage(message);
            dlg.setMessageSize(messageSize);
            dlg.setMessageColor(messageColor);
            // This call is what hides the button when buttonText is null or empty.
            dlg.setPositiveText(buttonText);
            if (buttonBackground == null) {
                // The default is stored back into the builder field, so later create() calls on
                // the same builder reuse it.
                buttonBackground = context.getResources().getDrawable(R.drawable.bg_dialog_default_button);
            }
            dlg.setPositiveBackground(buttonBackground);
            if (buttonTextColorRes != 0) {
                dlg.setPositiveColorRes(buttonTextColorRes);
            } else {
                dlg.setPositiveColor(buttonTextColor);
            }
            dlg.setPositiveTextSize(buttonTextSize);
            dlg.setOnCancelListener(cancelListener);
            dlg.setOnClickListener(clickListener);
            dlg.setOnDismissListener(dismissListener);
            dlg.setOnShowListener(showListener);
            return dlg;
        }


    }
}
