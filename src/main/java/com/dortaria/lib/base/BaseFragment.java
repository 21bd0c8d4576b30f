/*
 * Gives support-library fragments the same toast and loading-dialog helpers as the activity bases,
 * using the host activity from getActivity() as the context. The fragment must be attached when
 * these are called, since every dialog and toast is built from that context. Three of the four
 * platform toast helpers catch and print any exception instead of letting it propagate. The dialog
 * wrappers all end in one of the two builders, which share the lazily created loadingDialog.
 * Subclasses close the dialog themselves through dismissLoadDialog.
 */
package com.dortaria.lib.base;

import android.app.Dialog;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 描述：fragment基类
 */

public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Created on the first show with the host activity as its context and reused for later shows,
     * so it stays tied to that first activity.
     */
    public Dialog loadingDialog;
    private Toast toast;

    /**
     * Reuses one Toast and inflates a new view into it each time. Toast.setText needs a TextView
     * with id android.R.id.message inside that layout.
     */
    public void showToast(String msg, @LayoutRes int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        if (toast == null) {
            toast = new Toast(this.getActivity());
        }
        View view = inflater.inflate(layoutId, null);
        toast.setView(view);
        toast.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showShortToast(@StringRes int msgId) {
        // getString and getActivity depend on the fragment being attached, and any resulting
        // exception is printed and swallowed, so the toast is simply skipped.
        try {
            Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showShortToast(@NonNull String msg) {
        try {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLongToast(@StringRes int msgId) {
        try {
            Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLongToast(@NonNull String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the layout's default progress spinner. A fresh view replaces the dialog content, so a
     * showing dialog just has its text updated.
     */
    protected void showLoadingDialog(@NonNull String msg) {
        if (loadingDialog == null)
            loadingDialog = new Dialog(getActivity(), R.style.loading_dialog);
        View view = View.inflate(getActivity(), R.layout.layout_loading, null);
        TextView loadTxt = view.findViewById(R.id.tv_loading);
        loadTxt.setText(msg);
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    /**
     * Same as showLoadingDialog(String), but also replaces the spinner's animation with the given
     * drawable resource.
     */
    protected void showLoadingDialogDrawable(String msg, @DrawableRes int drawable) {
        if (loadingDialog == null)
            loadingDialog = new Dialog(getActivity(), R.style.loading_dialog);
        View view = View.inflate(getActivity(), R.layout.layout_loading, null);
        TextView loadTxt = view.findViewById(R.id.tv_loading);
        loadTxt.setText(msg);
        ProgressBar progressBar = view.findViewById(R.id.progressbar);
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), drawable));
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    /**
     * Resolves the string resource, then goes through the plain-spinner builder.
     */
    protected void showLoadingDialogRes(@StringRes int msg) {
        showLoadingDialog(getString(msg));
    }

    /**
     * Uses the shared common_loading string with the default spinner.
     */
    protected void showLoadingDialog() {
        showLoadingDialog(getString(R.string.common_loading));
    }

    /**
     * Uses the common_loading text with a custom drawable.
     */
    protected void showLoadingDialogDrawableRes(@DrawableRes int drawable) {
        showLoadingDialogDrawable(getString(R.string.common_loading), drawable);
    }

    protected void dismissLoadDialog() {
        // Safe to call whether or not a dialog was ever shown, because of the null and isShowing
        // checks.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
