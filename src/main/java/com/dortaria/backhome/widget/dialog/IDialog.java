/*
 * Declares what a dialog wrapper exposes: text setters for the title, the message and up to three
 * buttons, show, dismiss and cancel control, cancel flags, and listener registration. Its own
 * listener interfaces hand back an IDialog rather than the platform DialogInterface, so callers
 * treat any implementation the same way.
 */
package com.dortaria.backhome.widget.dialog;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.KeyEvent;

/**
 * Dialog接口
 **/

public interface IDialog {

    /**
     * The button codes reuse the platform DialogInterface values, so a which argument compares
     * equal to either set of constants.
     */
    int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

    int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

    int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    /**
     *  设置标题
     */
    void setTitle(@StringRes int resId);

    /**
     * 设置标题
     */
    void setTitle(String title);

    /**
     * 设置文本信息
     */
    void setMessage(@StringRes int resId);

    /**
     * 设置文本信息
     */
    void setMessage(String message);

    /**
     * 设置肯定按钮文本
     */
    void setPositiveText(@StringRes int resId);

    /**
     * 设置肯定按钮文本
     */
    void setPositiveText(String text);

    /**
     * 设置否定按钮文本
     */
    void setNegativeText(@StringRes int resId);

    /**
     * 设置否定按钮文本
     */
    void setNegativeText(String text);

    /**
     * 设置中间按钮文本
     */
    void setNeutralText(@StringRes int resId);

    /**
     * 设置中间按钮文本
     */
    void setNeutralText(String text);

    /**
     * 设置是否可取消
     */
    void setCancelable(boolean cancelable);

    /**
     * 设置触摸区域外是否可取消
     */
    void setCanceledOnTouchOutside(boolean cancel);

    /**
     * 关闭对话框
     */
    void dismiss();

    /**
     * 显示对话框
     */
    void show();

    /**
     * 取消对话框
     */
    void cancel();

    void setOnCancelListener(@NonNull OnCancelListener listener);

    void setOnDismissListener(@NonNull OnDismissListener listener);

    void setOnShowListener(@NonNull OnShowListener listener);

    void setOnClickListener(@NonNull OnClickListener listener);

    void setOnKeyListener(@NonNull OnKeyListener listener);

    /**
     * which carries one of the BUTTON_ constants above to say which button was tapped.
     */
    interface OnClickListener {

        void onClick(IDialog dialog,int which);
    }

    interface OnCancelListener {

        void onCancel(IDialog dialog);

    }

    interface OnDismissListener {

        void onDismiss(IDialog dialog);

    }

    interface OnShowListener {

        void onShow(IDialog dialog);
    }
    
    interface OnKeyListener {
        
        boolean onKey(IDialog dialog,int keyCode, KeyEvent event);
    }
}
