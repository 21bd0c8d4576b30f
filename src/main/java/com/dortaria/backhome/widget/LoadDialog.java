/*
 * Shows one shared loading dialog at a time through static state: the current AlertDialog, its
 * inflated view and the progress view inside it. show and showWithProgress first dismiss any
 * dialog still showing, then build a new one, either with a spinning indicator or with a
 * percentage measured against a maximum. The update and query methods act on whichever progress
 * view was created last. The dismiss listener is static as well, so setting it through any
 * instance affects every dialog opened by show.
 */
package com.dortaria.backhome.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortaria.backhome.R;

import java.lang.reflect.Field;
import java.util.List;

import timber.log.Timber;

public class LoadDialog {

    private static final String TAG = "LoadDialog";

    /**
     * Holds the most recent dialog even after it is dismissed; isShowing and dismiss check its
     * current state.
     */
    private static AlertDialog dialog;

    private static CirclePB progressView;

    private static View dialogView;

    /**
     * Shared by all instances and invoked only by dialogs created in show.
     */
    public static LoadDialogDismissListener dismissListener;

    public LoadDialog() {
    }

    public static void show(Context context) {
        dismiss();
        // For an activity that is finishing, no new dialog is created; any previous one has
        // already been dismissed above.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        dialog = new AlertDialog.Builder(context).create();
        // The custom view is set after show(), once the AlertDialog has built its own layout, so
        // that it replaces that layout.
        dialog.show();

        dialogView = View.inflate(context, R.layout.loading_dialog, null);
        progressView =  dialogView.findViewById(R.id.circlePB);
        progressView.changeToRotateProgressAndStart();
        dialog.setContentView(dialogView);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A transparent background and zero dim leave only the progress view visible over the
            // screen.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0f;
            dialogWindow.setAttributes(lp);
        }
        // Touches outside the dialog do not close it; the back key is not blocked here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener( dialog -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
    }

    public void setDismissListener(LoadDialogDismissListener listener) {
        dismissListener = listener;
    }

    public void clearDismissListener() {
        dismissListener = null;
    }


    /**
     * 设置是否显示过 dialog
     */
    public void setShowingFlag(boolean flag) {
        // Writes Dialog's private mShowing field through reflection and then calls dismiss; a flag
        // of true stores false, and a flag of false stores true. Errors are only printed, and
        // dismiss is skipped when the field lookup or the write fails.
        if (dialog == null) {
            return;
        }
        if (flag) {
            try{
                Field field = Dialog.class.getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog,false);
                dialog.dismiss();
            } catch(NoSuchFieldException e) {
                e.printStackTrace();
            } catch(IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            try{
                Field field = Dialog.class.getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog,true);
                dialog.dismiss();
            } catch(NoSuchFieldException e) {
                e.printStackTrace();
            } catch(IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike show, this does not attach the dismiss listener.
     */
    public static void showWithProgress(Context context, int count, int currentProgress) {
        dismiss();
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialogView = View.inflate(context, R.layout.loading_dialog, null);
        progressView = dialogView.findViewById(R.id.circlePB);
        // Percent mode measured against count; for example, count 10 with currentProgress 3 shows
        // 3 of 10.
        progressView.changeToPercentProgress();
        progressView.setProgressMaxValue(count);
        progressView.setCurrentProgress(currentProgress);

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0f;
            dialogWindow.setAttributes(lp);
        }
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 更新进度条信息
     */
    public static void updateProgress(Context context, int count, int currentProgress) {
        // Updates only the most recently created progress view and does nothing before any dialog
        // has been built. It also switches to percent mode, so a spinner started by show becomes a
        // percent display.
        if (progressView != null) {
            progressView.changeToPercentProgress();
            progressView.setProgressMaxValue(count);
            progressView.setCurrentProgress(currentProgress);
        }
    }

    public static float[] getProgressValues() {
        // Returns {current, max}, for example {3.0, 10.0} for 3 of 10; it stays {0, 0} when no
        // progress view exists yet.
        float [] values = new float[2];
        if (progressView != null) {
            float currentProgress = progressView.getCurrentProgress();
            int maxCount = progressView.getProgressMaxValue();
            values[0] = currentProgress;
            values[1] = maxCount;
        }
        return values;
    }

    public static void setMessage(String msg) {
        if (dialogView != null) {
            // Looks the progress view up again in the last inflated layout; the text is set only
            // while the dialog is showing.
            progressView =  dialogView.findViewById(R.id.circlePB);
        }
        if (dialog != null && dialog.isShowing()) {
            progressView.setTextString(msg);
        }
    }

    public static boolean isShowing() {
        if(dialog != null){
            return dialog.isShowing();
        } else {
            return false;
        }
    }

    public static void dismiss() {
        // Does nothing when there is no dialog or it is already hidden; the static fields keep
        // their values afterwards.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /***
     *  判断某个activity是否在前台
     * @param  context 某个 context
     * @return 是否在前台
     */
    public static boolean isTopActivity(Context context) {
        // Returns true only when the running process whose name equals the package name has
        // foreground importance; an empty list or no match gives false. The importance and name of
        // each process checked are logged along the way.
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        assert am != null;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses.size() == 0) {
            Timber.tag(TAG).d("isTopActivity: activity没有显示，不弹出dialog");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            Timber.tag(TAG).d("isTopActivity: %s", Integer.toString(appProcess.importance));
            Timber.tag(TAG).d("isTopActivity: %s", appProcess.processName);
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                Timber.tag(TAG).d("isTopActivity: activity有显示，弹出dialog");
                return true;
            }

        }
        Timber.tag(TAG).d("isTopActivity: 未知状态");
        return false;
    }

    public interface LoadDialogDismissListener {
        void onDismiss();
    }
}
