package com.dortaria.backhome.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 通用对话框
 */
public class DialogUtil {

    private static final String[] GENDERS = new String[]{"男", "女"};

    private DialogUtil() {
    }

    /**
     * 性别单选对话框：0 为“男”，1 为“女”。选中后关闭对话框并回调
     */
    public static void showGenderDialog(Activity activity, int checkedIndex, final GenderDialogListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("选择性别")
                .setSingleChoiceItems(GENDERS, checkedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onGenderSelected(which, GENDERS[which]);
                    }
                })
                .show();
    }

    public interface GenderDialogListener {
        void onGenderSelected(int index, String gender);
    }
}
