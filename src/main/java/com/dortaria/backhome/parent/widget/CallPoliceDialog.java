/*
 * Lets the user pick one of four phone numbers and dial it after a second confirmation. Three rows
 * use numbers from string resources and the fourth uses the phone passed to the constructor, which
 * is also shown in its row. A row tap opens a confirm dialog built by showConfirmDialog;
 * confirming closes both dialogs and dials through IntentUtil, while cancelling closes both
 * without dialing. Unlike the other dialogs here, this one can be cancelled by back press or an
 * outside touch.
 */
package com.dortaria.backhome.parent.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.util.IntentUtil;

/**
 * @Describe 拨打电话对话框
 */
public class CallPoliceDialog implements View.OnClickListener{

    private Context context;
    private Dialog dialog;
    /**
     * Shown in the educational-admin row and dialed when that row is confirmed.
     */
    private String phoneNumber;

    public CallPoliceDialog(Context context, String phone) {
        this.context = context;
        this.phoneNumber = phone;
        dialog = new Dialog(context);
        // 创建视图
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_call_police, null, false);
        // initialize
        // call 110 button
        View call110Button = contentView.findViewById(R.id.rl_call_110);
        // call 119 button
        View call119Button = contentView.findViewById(R.id.rl_call_119);
        // call 120 button
        View call120Button = contentView.findViewById(R.id.rl_call_120);
        // call educational admin button
        View callEducationalAdminButton = contentView.findViewById(R.id.rl_call_educational_admin);

        TextView phoneText = (TextView) contentView.findViewById(R.id.tv_educational_admin_phone);
        // TextView.setText shows a null phone as empty text.
        phoneText.setText(phone);

        // add click listener
        call110Button.setOnClickListener(this);
        call119Button.setOnClickListener(this);
        call120Button.setOnClickListener(this);
        callEducationalAdminButton.setOnClickListener(this);


        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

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
     * 隐藏dialog
     */
    public void dismissDialog() {
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 展示dialog
     */
    public void showDialog() {
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 取消dialog
     */
    public void cancelDialog() {
        if(dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * 当点击view时回调
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Each case passes a display title and the number to dial; for the three fixed rows both
        // come from string resources, so the number dialed is whatever that resource holds.
        switch (v.getId()) {
            case R.id.rl_call_110:
                showConfirmDialog(context.getString(R.string.dialog_call_police), context.getString(R.string.dialog_call_110));
                break;
            case R.id.rl_call_119:
                showConfirmDialog(context.getString(R.string.dialog_call_fire), context.getString(R.string.dialog_call_119));
                break;
            case R.id.rl_call_120:
                showConfirmDialog(context.getString(R.string.dialog_call_ambulance), context.getString(R.string.dialog_call_120));
                break;
            case R.id.rl_call_educational_admin:
                // Uses the constructor's phone as given; nothing here checks it for null or empty.
                showConfirmDialog(context.getString(R.string.dialog_call_educational_admin), phoneNumber);
                break;
            default:
                break;
        }
    }


    /**
     * 展示确认弹框
     * @param title 标题
     * @param number 电话号码
     */
    private void showConfirmDialog(String title, final String number) {
        // A new confirm dialog is built on every tap. Its title is the given title prefixed with
        // 确认, so a title T becomes "确认T", and its message is the number itself, the same string
        // later dialed.
        new CommonConfirmDialog.ConfirmDialogBuilder(context)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle("确认" + title)
                .setTitleColor(context.getResources().getColor(R.color.c_333333))
                .setTitleSize(16)
                .setMessage(number)
                .setMessageSize(14)
                .setMessageColor(context.getResources().getColor(R.color.c_FF0628))
                .setBackground(context.getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText("拨打")
                .setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(context.getResources().getColor(R.color.c_FF0628))
                .setPositiveTextSize(14)
                .setNegativeText("取消")
                .setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(context.getResources().getColor(R.color.c_666666))
                .setNegativeTextSize(14)
                .setOnClickListener((dialog, which) -> {
                    // The lambda's dialog parameter is the confirm dialog and hides the field of
                    // the same name, so dialog.dismiss() closes the confirm dialog and
                    // dismissDialog() closes this picker. The code treats -2 as the negative
                    // button and -1 as the positive one, the same values as
                    // DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                    switch (which) {
                        // negative button
                        case -2:
                            dialog.dismiss();
                            dismissDialog();
                            break;
                        // positive button
                        case -1:
                            dialog.dismiss();
                            dismissDialog();
                            // Dialing happens only after both dialogs are closed.
                            IntentUtil.dialPhone(context, number);
                            break;
                        default:
                            break;
                    }
                })
                .setWidthRatio(0.7f)
                .build()
                .show();
    }

}
