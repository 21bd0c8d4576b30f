/*
 * Tells the user that location is unavailable, either because the location service is off or
 * because the permission was denied, and offers one button to go and fix it. The type given to the
 * constructor picks the title, text and button label, and is stored so that the ok button can hand
 * it back through onTypeSelected. The close icon only hides the dialog; back press and outside
 * touches do nothing.
 */
package com.dortaria.backhome.parent.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IntDef;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dortaria.backhome.R;

/**
 * @Describe 警报定位服务权限未开启提示框
 */
public class LocationPermissionDialog implements View.OnClickListener {
    private Dialog dialog;
    private OnClickButtonListener listener;

    public static final int TYPE_SERVICE_DISABLED = 1;
    public static final int TYPE_PERMISSION_DENIED = 2;

    @Type
    private int type;

    /**
     * Restricts type arguments to the two constants at compile time; the values 1 and 2 are only
     * compared here, never shown.
     */
    @IntDef({TYPE_SERVICE_DISABLED, TYPE_PERMISSION_DENIED})
    public @interface Type{

    }

    public LocationPermissionDialog(Context context, @Type int type, OnClickButtonListener listener) {
        this.listener = listener;
        this.type = type;
        dialog = new Dialog(context);
        // 创建视图
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_location_permission, null, false);
        // initialize
        // title
        TextView titleText = (TextView) contentView.findViewById(R.id.tv_title);
        // tip content
        TextView contentText = (TextView) contentView.findViewById(R.id.tv_content);

        // 将ok视为前往开启、前往授权
        Button okButton = (Button) contentView.findViewById(R.id.btn_ok);
        // 根据类型设置展示信息
        if (type == TYPE_SERVICE_DISABLED) {
            titleText.setText(R.string.alarm_location_permission_not_be_enabled);
            contentText.setText(R.string.alarm_location_permission_request_opened);
            okButton.setText(R.string.alarm_location_permission_go_to_open);
        } else if (type == TYPE_PERMISSION_DENIED){
            titleText.setText(R.string.alarm_location_permission_not_be_granted);
            contentText.setText(R.string.alarm_location_permission_request_granted);
            okButton.setText(R.string.alarm_location_permission_go_to_grant);
        }
        // 关闭按钮
        View closeButton = contentView.findViewById(R.id.iv_close);


        // add click listener
        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);


        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            int screenWidth = d.widthPixels; // 获取屏幕宽度
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is 80 percent of the screen, e.g. 864 px on a 1080 px screen.
            lp.width = (int) (screenWidth * 0.8);
            dialogWindow.setAttributes(lp);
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
        // Both buttons dismiss first; only btn_ok notifies the listener, passing the stored type,
        // and any other id is ignored.
        switch (v.getId()) {
            case R.id.iv_close:
                dismissDialog();
                break;
            case R.id.btn_ok:
                dismissDialog();
                if (listener != null) {
                    listener.onTypeSelected(type);
                }
                break;
        }
    }

    /**
     * click button listener
     */
    public interface OnClickButtonListener{

        /**
         * 点击了按钮，根据类型安排响应的操作
         *
         * @param type 类型
         * @see TYPE_SERVICE_DISABLED 时，前往开启定位
         * @see TYPE_PERMISSION_DENIED 时，前往定位权限
         */
        void onTypeSelected(@Type int type);
    }
}
