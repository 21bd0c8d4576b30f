/*
 * Shows an update prompt built from a VersionInfo, hiding each text view whose value is empty.
 * is_check equal to 1 marks a forced update: a force label appears and OK leaves the dialog open.
 * Clicks on OK and cancel go to the listener after any dismissal, and show, dismiss and cancel
 * check isShowing first.
 */
package com.dortaria.backhome.update;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.update.api.result.VersionInfoResponse;

public class UpdateAppDialog implements View.OnClickListener {

    private Dialog dialog;

    private OnClickDialogButtonListener listener;

    private boolean force;

    UpdateAppDialog(Context context, VersionInfoResponse.VersionResponse.VersionInfo versionInfo,
                    OnClickDialogButtonListener listener) {
        this.listener = listener;

        dialog = new Dialog(context);

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_update_app, null, false);

        TextView title = view.findViewById(R.id.tv_title);
        View tvForce = view.findViewById(R.id.tv_force_update);
        // Only the value 1 forces the update; any other value allows dismissing on OK.
        force = versionInfo.is_check == 1;
        tvForce.setVisibility(force ? View.VISIBLE : View.GONE);

        TextView version = view.findViewById(R.id.tv_version);
        TextView desc = view.findViewById(R.id.tv_desc);
        TextView date = view.findViewById(R.id.tv_date);

        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView ok = view.findViewById(R.id.tv_ok);


        // The title always has a fixed prefix, so it is never hidden even when the version is
        // empty.
        setText(title, "发现新版本:" + versionInfo.version);
        setText(version, versionInfo.version);
        setText(desc, versionInfo.desc);
        setText(date, versionInfo.update);
        setText(cancel, versionInfo.cancel_message);
        setText(ok, versionInfo.confirm_message);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        dialog.setContentView(view);
        // Not cancelable, so the back key and outside touches cannot get round the choice, which
        // matters for a forced update.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (metrics.widthPixels * 0.7);
            window.setAttributes(layoutParams);
        }
    }

    /**
     * An empty or null text hides the view; otherwise it is shown, which also undoes an earlier
     * hide.
     */
    private void setText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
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

    @Override
    public void onClick(View view) {

        // On a forced update OK keeps the dialog open while calling onOK; any other click, only
        // cancel here, dismisses it even when forced, then calls onCancel.
        if (view.getId() == R.id.tv_ok) {
            if (!force) dismiss();
            if (listener != null) listener.onOK();
        } else {
            dismiss();
            if (listener != null) listener.onCancel();
        }
    }

    /**
     * Receives the user's choice; the dialog is already dismissed when either method runs, except
     * for OK on a forced update.
     */
    public interface OnClickDialogButtonListener {
        void onCancel();
        void onOK();
    }
}
