/*
 * Wraps AndPermission runtime permission requests in one flow shared by four overloads, one per
 * host type: an Activity, a plain Context, a framework Fragment and a support Fragment. Each
 * overload ignores an empty permission list and forwards grants and denials to an optional
 * listener. When the library reports a permission as always denied, it first shows a toast that
 * points to settings. The rationale step is a confirm dialog built in showPermissionRationale,
 * which resumes or cancels the pending request through the library's RequestExecutor.
 */
package com.dortaria.backhome.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.util.ToastUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class PermissionUtil {

    /**
     * Callback for a request's outcome; onDenied has an empty default, so callers that only care
     * about success implement onGranted alone.
     */
    public interface OnPermissionResultListener {
        void onGranted(List<String> permissions);

        default void onDenied(List<String> permissions){

        }
    }

    private PermissionUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void requestPermissions(@NonNull Activity activity, PermissionUtil.OnPermissionResultListener listener, String... permissions) {
        // With no permissions there is nothing to ask, so the listener is never called in this
        // case.
        if (permissions.length == 0) {
            return;
        }
        // The listener may be null; each callback checks it, so a request can be made just for its
        // toast and dialog.
        AndPermission.with(activity).permission(permissions).onGranted(permissions1 -> {
            if (listener != null) {
                listener.onGranted(permissions1);
            }
        }).onDenied(permissions1 -> {
            // The toast appears before the listener runs and names every requested permission
            // through Permission.transformText, not only the denied ones passed in as
            // permissions1.
            if (AndPermission.hasAlwaysDeniedPermission(activity, permissions1)) {
                ToastUtil.show(activity, activity.getString(R.string.setting_permission_warning, TextUtils.join(", ", Permission.transformText(activity, permissions))));
            }
            if (listener != null) {
                listener.onDenied(permissions1);
            }
        }).rationale((context, permissions1, executor) -> showPermissionRationale(context, permissions1, executor)).start();
    }

    public static void requestPermissions(@NonNull Context context, PermissionUtil.OnPermissionResultListener listener, String... permissions) {
        if (permissions.length == 0) {
            return;
        }
        AndPermission.with(context).permission(permissions).onGranted(permissions1 -> {
            if (listener != null) {
                listener.onGranted(permissions1);
            }
        }).onDenied(permissions1 -> {
            if (AndPermission.hasAlwaysDeniedPermission(context, permissions1)) {
                // Unlike the other overloads, this toast joins the raw permission strings instead
                // of the names from Permission.transformText.
                ToastUtil.show(context, context.getString(R.string.setting_permission_warning, TextUtils.join(", ", permissions)));
            }
            if (listener != null) {
                listener.onDenied(permissions1);
            }
        }).rationale((context1, permissions1, executor) -> showPermissionRationale(context1, permissions1, executor)).start();
    }

    public static void requestPermissions(@NonNull Fragment fragment, PermissionUtil.OnPermissionResultListener listener, String... permissions) {
        if (permissions.length == 0) {
            return;
        }
        AndPermission.with(fragment).permission(permissions).onGranted(permissions1 -> {
            if (listener != null) {
                listener.onGranted(permissions1);
            }
        }).onDenied(permissions1 -> {
            if (AndPermission.hasAlwaysDeniedPermission(fragment, permissions1)) {
                // Both the permission names and the toast use the fragment's host activity as
                // their context.
                String strPermission = TextUtils.join(", ", Permission.transformText(fragment.getActivity(), permissions));
                ToastUtil.show(fragment.getActivity(), fragment.getActivity().getString(R.string.setting_permission_warning, strPermission));
            }
            if (listener != null) {
                listener.onDenied(permissions1);
            }
        }).rationale((context, permissions1, executor) -> showPermissionRationale(context, permissions1, executor)).start();
    }

    public static void requestPermissions(@NonNull android.support.v4.app.Fragment fragment, PermissionUtil.OnPermissionResultListener listener, String... permissions) {
        if (permissions.length == 0) {
            return;
        }
        AndPermission.with(fragment).permission(permissions).onGranted(permissions1 -> {
            if (listener != null) {
                listener.onGranted(permissions1);
            }
        }).onDenied(permissions1 -> {
            if (AndPermission.hasAlwaysDeniedPermission(fragment, permissions1)) {
                String strPermission = TextUtils.join(", ", Permission.transformText(fragment.getActivity(), permissions));
                ToastUtil.show(fragment.getActivity(), fragment.getActivity().getString(R.string.setting_permission_warning, strPermission));
            }
            if (listener != null) {
                listener.onDenied(permissions1);
            }
        }).rationale((context, permissions1, executor) -> showPermissionRationale(context, permissions1, executor)).start();
    }

    /**
     * Builds a confirm dialog titled as a permission request, whose message lists readable names
     * for the permissions the library passed in.
     */
    private static void showPermissionRationale(Context context, List<String> permissions, RequestExecutor executor) {
        String message = TextUtils.join(", ", Permission.transformText(context, permissions));
        new CommonConfirmDialog.ConfirmDialogBuilder(context)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle(R.string.setting_permissions_ask_for)
                .setTitleColor(ContextCompat.getColor(context, R.color.c_333333))
                .setTitleSize(20.0f)
                .setMessage(context.getString(R.string.setting_permission_request_again, message))
                .setMessageSize(16.0f)
                .setMessageColor(ContextCompat.getColor(context, R.color.c_999999))
                .setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText(context.getString(R.string.common_str_ok))
                .setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(ContextCompat.getColor(context, R.color.c_FF0628))
                .setPositiveTextSize(14.0f)
                .setNegativeText(context.getString(R.string.common_str_cancel))
                .setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(ContextCompat.getColor(context, R.color.c_999999))
                .setNegativeTextSize(14.0f)
                .setOnClickListener((dialog, which) -> {
                    // Any other button value leaves the dialog open and the executor untouched.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            // execute resumes the pending request, while the negative branch calls
                            // cancel instead; both branches dismiss the dialog first.
                            executor.execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            executor.cancel();
                            break;
                    }
                })
                .setWidthRatio(0.8f)
                .build()
                .show();
    }
}
