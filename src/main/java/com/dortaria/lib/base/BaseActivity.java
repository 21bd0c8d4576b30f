/*
 * Provides a base for plain activities that fixes the startup and teardown steps around a subclass
 * layout. onCreate inflates the layout from getLayoutResId(), pushes the activity onto the shared
 * MyActivityManager stack and sets fitsSystemWindows on the layout root. onDestroy removes it from
 * that stack and closes any loading dialog still showing. The loading dialog is created once and
 * reused, with its content rebuilt on each show, while toasts come either from one reused
 * custom-layout Toast or as one-off platform toasts.
 */
package com.dortaria.lib.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 描述：activity 基类
 */

public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * Created on the first showToast call and reused afterwards, so repeated calls replace the
     * previous custom toast's view rather than stacking new Toast objects.
     */
    private Toast toast;
    /**
     * Stays null until the first showLoadingDialog call and is then kept for the activity's
     * lifetime, which is why dismissLoadDialog checks for null.
     */
    public Dialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the content frame has no child to look up until it
        // is.
        setContentView(getLayoutResId());
        MyActivityManager.getInstance().addActivity(this);
        // android.R.id.content is the frame that holds the inflated layout, so its first child is
        // the root of getLayoutResId().
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (rootView != null) {
            rootView.setFitsSystemWindows(true);
        }
    }

    /**
     * Each subclass supplies the layout that onCreate sets as the content view.
     */
    protected abstract @LayoutRes
    int getLayoutResId();

    @Override
    protected void onDestroy() {
        // Unregistering here keeps the manager's stack from holding a destroyed activity, and
        // dismissing the dialog stops it outliving its window.
        MyActivityManager.getInstance().removeActivity(this);
        dismissLoadDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    protected void showLoadingDialogDrawable(@DrawableRes int drawable) {
        showLoadingDialog(getString(R.string.common_loading), drawable);
    }

    protected void showLoadingDialog(@NonNull String msg, @DrawableRes int drawable) {
        if (loadingDialog == null)
            loadingDialog = new Dialog(this, R.style.loading_dialog);
        // A fresh view is inflated on each call and set as the dialog content, so calling again on
        // a showing dialog swaps in the new text and drawable.
        View view = View.inflate(this, R.layout.layout_loading, null);
        TextView loadTxt = view.findViewById(R.id.tv_loading);
        loadTxt.setText(msg);
        ProgressBar progressBar = view.findViewById(R.id.progressbar);
        // The id must name a real drawable resource, which is then used as the spinner's
        // animation.
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(this, drawable));
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    protected void dismissLoadDialog() {
        // The isShowing check makes this a no-op when the dialog was never created or is already
        // closed, so onDestroy can call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(@NonNull String msg, @LayoutRes int layoutId) {
        LayoutInflater inflater = getLayoutInflater();
        if (toast == null) {
            toast = new Toast(this);
        }
        View view = inflater.inflate(layoutId, null);
        toast.setView(view);
        // Toast.setText writes into the TextView with id android.R.id.message inside the current
        // view, so the given layout needs such a view.
        toast.setText(msg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showShortToast(@StringRes int msgId) {
        Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();
    }

    protected void showShortToast(@NonNull String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(@StringRes int msgId) {
        Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG).show();
    }

    protected void showLongToast(@NonNull String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
