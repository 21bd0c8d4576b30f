/*
 * Base for FragmentActivity screens that caches the support FragmentManager, registers with
 * MyActivityManager and requests translucent status and navigation bars before the window is
 * created. Unlike BaseActivity, it sets no content view, so subclasses call setContentView
 * themselves after super.onCreate. onDestroy unregisters from the stack and closes any showing
 * loading dialog. The class also implements empty ViewPager and click callbacks so subclasses can
 * pass themselves as listeners and override only the callbacks they need. Its toast and
 * loading-dialog helpers work the same way as in the other base classes, with one lazily created
 * dialog reused across calls.
 */
package com.dortaria.lib.base;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class BaseFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Null until the first showLoadingDialog call, then reused. Being protected, subclasses may
     * also read or replace it directly.
     */
    protected Dialog loadingDialog;
    /**
     * Holds the single custom-layout Toast used by showToast.
     */
    protected Toast toast;
    /**
     * Cached so subclasses can run fragment transactions without calling getSupportFragmentManager
     * each time.
     */
    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentManager = getSupportFragmentManager();
        MyActivityManager.getInstance().addActivity(this);
        // The translucent window flags exist from API 19 (KITKAT), so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // These window flags are added before super.onCreate and before any content is set, so
            // the status bar is see-through and content can draw under it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Likewise, the navigation bar becomes see-through and content can extend beneath it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Removing this activity and closing the dialog before super.onDestroy means the manager
        // never holds a destroyed activity and the dialog never outlives its window.
        MyActivityManager.getInstance().removeActivity(this);
        dismissLoadDialog();
        super.onDestroy();
    }

    /**
     * The inflated layout must contain a TextView with id android.R.id.message, because
     * Toast.setText writes the text into it.
     */
    public void showToast(@NonNull String msg, @LayoutRes int layoutId) {
        LayoutInflater inflater = getLayoutInflater();
        if (toast == null) {
            toast = new Toast(this);
        }
        View view = inflater.inflate(layoutId, null);
        toast.setView(view);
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

    /**
     * Plain spinner with the shared common_loading text.
     */
    protected void showLoadingDialog() {
        showLoadingDialog(getString(R.string.common_loading));
    }

    /**
     * Shared common_loading text, with the given drawable as the spinner.
     */
    protected void showLoadingDialogDrawable(@DrawableRes int drawable) {
        showLoadingDialog(getString(R.string.common_loading), drawable);
    }

    /**
     * Inflates a fresh loading view each call and sets it as the dialog content, so calling again
     * while the dialog is showing only refreshes the message.
     */
    protected void showLoadingDialog(@NonNull String msg) {
        if (loadingDialog == null)
            loadingDialog = new Dialog(this, R.style.loading_dialog);
        View view = View.inflate(this, R.layout.layout_loading, null);
        TextView loadTxt = view.findViewById(R.id.tv_loading);
        loadTxt.setText(msg);
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    /**
     * Same as the single-argument builder, but replaces the progress bar's animation with the
     * given drawable resource.
     */
    protected void showLoadingDialog(@NonNull String msg, @DrawableRes int drawable) {
        if (loadingDialog == null)
            loadingDialog = new Dialog(this, R.style.loading_dialog);
        View view = View.inflate(this, R.layout.layout_loading, null);
        TextView loadTxt = view.findViewById(R.id.tv_loading);
        loadTxt.setText(msg);
        ProgressBar progressBar = view.findViewById(R.id.progressbar);
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(this, drawable));
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    protected void dismissLoadDialog() {
        // Does nothing if the dialog was never built or is already hidden, so onDestroy can always
        // call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Empty on purpose: the activity can be registered as a page listener and subclasses override
     * only the callbacks they use.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {

    }
}
