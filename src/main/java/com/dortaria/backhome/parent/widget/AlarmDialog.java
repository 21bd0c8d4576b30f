/*
 * Wraps a non-cancelable Dialog holding three clickable views and routes their clicks to an
 * OnClickButtonListener. The constructor inflates the layout, registers this object as the click
 * listener of all three views and sizes the window; callers then use showDialog and dismissDialog,
 * each of which acts only when the showing state calls for it.
 */
package com.dortaria.backhome.parent.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortaria.backhome.R;

/**
 * @Describe 警报对话框
 */
public class AlarmDialog implements View.OnClickListener {
    private Dialog dialog;
    private OnClickButtonListener listener;
    public AlarmDialog(Context context, OnClickButtonListener listener) {
        this.listener = listener;
        dialog = new Dialog(context);


        // 创建视图
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_alarm, null, false);
        // initialize
        // call 110 button
        View callButton = contentView.findViewById(R.id.tv_call_110);
        // call sos button
        View sosButton = contentView.findViewById(R.id.tv_sos);
        // close button
        View cancelButton = contentView.findViewById(R.id.iv_close);


        // add click listener
        callButton.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        dialog.setContentView(contentView);
        // Back press and outside touches are both disabled, so the close view, the tv_call_110
        // view or the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            int screenWidth = d.widthPixels; // 获取屏幕宽度
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is 80 percent of the screen, e.g. 1080 px gives 864 px; the transparent
            // background replaces the default window background.
            lp.width = (int) (screenWidth * 0.8);
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * 隐藏dialog
     */
    public void dismissDialog() {
        // Guarded by isShowing, so a second call in a row does nothing.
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
        // The tv_call_110 view closes the dialog before notifying the listener, while tv_sos
        // leaves it open, so after onSos the caller decides when to close it.
        switch (v.getId()) {
            case R.id.tv_call_110:
                dismissDialog();
                if (listener != null) {listener.onCallPolice();}
                break;
            case R.id.tv_sos:
                if (listener != null) {listener.onSos();}
                break;
            // The close view only dismisses; the listener is not told.
            case R.id.iv_close:
                // 关闭dialog
                dismissDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 点击按钮监听器
     */
    public interface OnClickButtonListener {
        /**
         * 点击打110
         */
        void onCallPolice();

        /**
         * 一键SOS
         */
        void onSos();
    }
}
