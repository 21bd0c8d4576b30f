/*
 * Builds popups and dialogs from layout resources: a drop-down popup centred under an anchor view,
 * a full-screen image-source picker and a two-button tip dialog. Each method returns its window so
 * the caller can keep it. The drop-down helper shows its popup and reuses one passed back in,
 * while the picker and the dialog are returned unshown for the caller to display.
 */
package com.dortaria.backhome.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.CommonPopupWindow;

public class PopupWindowHelper {

    public static CommonPopupWindow showPopupWindowAsDropDown(Activity activity, CommonPopupWindow popupWindow, @LayoutRes int layoutRes, View anchorView, CommonPopupWindow.ViewInterface viewInterface) {
        CommonPopupWindow resultPopupWindow = popupWindow;
        // A popup is built only when null is passed; passing back an earlier return value skips
        // inflation and keeps its earlier size and viewInterface.
        if (resultPopupWindow == null) {
            View contentView = LayoutInflater.from(activity).inflate(layoutRes, null);
            // Measuring with UNSPECIFIED specs makes the layout report its natural size, which
            // then becomes the popup's fixed width and height.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            int width = contentView.getMeasuredWidth();
            int height = contentView.getMeasuredHeight();
            resultPopupWindow = new CommonPopupWindow.Builder(activity)
                    .setLayoutRes(layoutRes)
                    .setSize(width, height)
                    .setAnimationStyle(R.style.popupAnimDown)
                    .setViewInterface(viewInterface)
                    .build();
        }
        // An offset of minus half the width difference centres the popup under the anchor: a 300px
        // popup under a 100px anchor gets an x offset of -(300-100)/2 = -100.
        resultPopupWindow.showAsDropDown(anchorView, -(resultPopupWindow.getContentView().getMeasuredWidth() - anchorView.getWidth()) / 2, 0);
        return resultPopupWindow;
    }

    public static PopupWindow showGetImgPopView(Context context, View.OnClickListener clickListener) {
        View popView = LayoutInflater.from(context).inflate(R.layout.get_img_select_layout, null);
        PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every clickable view, cancel and dismiss_layout included, reports to the same listener,
        // which has to tell them apart by view id.
        popView.findViewById(R.id.take_photo).setOnClickListener(clickListener);
        popView.findViewById(R.id.get_album).setOnClickListener(clickListener);
        popView.findViewById(R.id.get_bigImg).setOnClickListener(clickListener);
        popView.findViewById(R.id.cancel).setOnClickListener(clickListener);
        popView.findViewById(R.id.dismiss_layout).setOnClickListener(clickListener);
        // An empty BitmapDrawable draws nothing, but a background has to be set for
        // setOutsideTouchable to dismiss the window on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return popupWindow;
    }

    public static Dialog createDialog(Context context, String titleText, String contentText, View.OnClickListener clickListener) {
        //自定义提示框
        View dialog_tipLayout = LayoutInflater.from(context).inflate(R.layout.dialog_tip_layout, null);
        //设置文字内容
        TextView title = (TextView) dialog_tipLayout.findViewById(R.id.title);
        title.setText(titleText);
        TextView content = (TextView) dialog_tipLayout.findViewById(R.id.tv_content);
        content.setText(contentText);
        // Both buttons share one listener, and nothing here dismisses the dialog on click.
        dialog_tipLayout.findViewById(R.id.tv_cancel).setOnClickListener(clickListener);
        dialog_tipLayout.findViewById(R.id.tv_ok).setOnClickListener(clickListener);
        Dialog tipDialog = new Dialog(context);
        tipDialog.setContentView(dialog_tipLayout);
        Window window = tipDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is 80% of the display width, so a 1080px display gives 864px; the
            // transparent background set above lets the layout's own shape show.
            lp.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
            window.setAttributes(lp);
        }
        // On API level 19 and below, the platform dialog title divider is looked up by name and
        // made transparent.
        if (Build.VERSION.SDK_INT <= 19) {
            tipDialog.findViewById(context.getResources().getIdentifier("android:id/titleDivider", null, null)).setBackgroundColor(Color.TRANSPARENT);
        }
        return tipDialog;
    }
}
