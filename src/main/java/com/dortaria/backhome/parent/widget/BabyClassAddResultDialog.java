/*
 * Shows a non-cancelable result dialog for adding a class, with a success or failure icon, an
 * optional message and tip, and one confirm button. The constructor fixes all content up front:
 * the success flag picks the icon and is stored so that a confirm click can hand it back to the
 * listener. The message and tip views are hidden when their text is empty. Callers show and hide
 * it through showDialog and dismissDialog.
 */
package com.dortaria.backhome.parent.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.R;

/**
 * @Describe 添加班级结果对话框
 */
public class BabyClassAddResultDialog implements View.OnClickListener {
    private Dialog dialog;
    // result message view widget
    private TextView resultText;
    // result tip view widget
    private TextView resultTipText;
    // confirm button
    private View confirmButton;
    /**
     * Kept only to be passed back through onConfirm.
     */
    private boolean success;

    private OnClickDialogButtonListener listener;

    /**
     * 构造器
     * @param context 上下文对象
     * @param success 判定结果　成功为true
     * @param resultMessage 结果
     * @param resultTip 结果提示
     * @param listener 按钮点击监听器
     */
    public BabyClassAddResultDialog(Context context,
                                    boolean success,
                                    String resultMessage,
                                    String resultTip,
                                    OnClickDialogButtonListener listener) {
        this.listener = listener;
        this.success = success;
        dialog = new Dialog(context);

        // 创建视图
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_add_baby_class_result, null, false);
                            ((ImageView)contentView.findViewById(R.id.iv_result)).setImageResource(success ? R.mipmap.chenggongicon : R.mipmap.shibaiicon);

        // initialize
        resultText = (TextView) contentView.findViewById(R.id.tv_result);
        // Each view field must be assigned before its setter runs, since the setter writes
        // straight to that view.
        setResultText(resultMessage);
        resultTipText = (TextView) contentView.findViewById(R.id.tv_result_tip);
        setResultTipText(resultTip);
        confirmButton = contentView.findViewById(R.id.btn_i_know);

        // add click listener
        confirmButton.setOnClickListener(this);

        dialog.setContentView(contentView);
        // Back press and outside touches are disabled, so the confirm button is the only built-in
        // way to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            int screenWidth = d.widthPixels; // 获取屏幕宽度
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is 70 percent of the screen, e.g. 756 px on a 1080 px screen.
            lp.width = (int) (screenWidth * 0.7);
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * 设置结果信息
     * @param message 信息内容字符串
     */
    private void setResultText(String message) {
        // A null or empty message hides the view with GONE, so it takes no space instead of
        // leaving a blank line.
        if (TextUtils.isEmpty(message)) {
            resultText.setVisibility(View.GONE);
        } else {
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(message);
        }
    }

    /**
     * 设置结果提示信息
     * @param message 结果提示信息内容字符串
     */
    private void setResultTipText(String message) {
        // Same rule as the result message: null or empty hides the tip view.
        if (TextUtils.isEmpty(message)) {
            resultTipText.setVisibility(View.GONE);
        } else {
            resultTipText.setVisibility(View.VISIBLE);
            resultTipText.setText(message);
        }
    }

    /**
     * 隐藏dialog
     */
    public void dismissDialog() {
        if (dialog.isShowing()) {dialog.dismiss();}
    }

    /**
     * 展示dialog
     */
    public void showDialog() {
        if (!dialog.isShowing()) {dialog.show();}
    }

    /**
     * 取消dialog
     */
    public void cancelDialog() {
        if (dialog.isShowing()) {dialog.cancel();}
    }

    /**
     * 当点击view时回调
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Compares the view itself rather than its id, since confirmButton is the only view
        // registered.
        if (v == confirmButton) {
            // The dialog is closed before onConfirm runs, so the listener starts with it already
            // gone.
            dismissDialog();
            if (listener != null) {
                listener.onConfirm(v, success);
            }
        }
    }

    /**
     * dialog button click callback interface
     */
    public interface OnClickDialogButtonListener {
        /**
         * 确认
         * @param button view
         * @param success 结果　true为成功
         */
        void onConfirm(View button, boolean success);
    }
}
