/*
 * Shows download progress as a bar and a percent text in a dialog that the back key and outside
 * touches cannot close, 70% of the screen wide. show, dismiss and cancel check isShowing first, so
 * repeated calls do nothing.
 */
package com.dortaria.backhome.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaria.backhome.R;

public class ProgressDialog {

    private TextView tvPercent;
    private ProgressBar pbProgress;

    private Dialog dialog;

    ProgressDialog(Context context) {

        dialog = new Dialog(context);

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_download_progress, null, false);

        tvPercent = view.findViewById(R.id.tv_percent);
        pbProgress = view.findViewById(R.id.pb_progress);

        // Maximum 100 makes the value passed to setProgress a whole percent.
        pbProgress.setMax(100);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // For example, a 1080-pixel-wide screen gives a 756-pixel dialog.
            layoutParams.width = (int) (metrics.widthPixels * 0.7);
            window.setAttributes(layoutParams);
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public void show() {
        if (!dialog.isShowing()) dialog.show();
    }

    public void cancel() {
        if (dialog.isShowing()) dialog.cancel();
    }

    public void setProgress(int progress) {
        // The animated overload exists only from API 24 (N); older versions jump straight to the
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pbProgress.setProgress(progress, true);
        } else {
            pbProgress.setProgress(progress);
        }

        tvPercent.setText(TextUtils.concat(String.valueOf(progress), "%"));
    }

    public void setTitle(String text) {
        // The title uses the percent TextView, so the next setProgress overwrites it.
        tvPercent.setText(text);
    }
}
