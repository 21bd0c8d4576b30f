/*
 * Checks a server for a newer app version and drives the upgrade flow. checkVersion fetches
 * version info, isNeedUpdate compares it with the installed versionName through isNewVersion, and
 * a newer version opens UpdateAppDialog. Confirming the dialog checks connectivity and asks again
 * on a mobile network. It then requests storage permission and binds DownloadService, whose
 * callbacks drive a ProgressDialog and unbind when done. verifyFile compares a downloaded file's
 * MD5 with the server value before installApk hands it to the package installer, and downloadFile
 * instead queues the APK with the system DownloadManager. The class holds no state and every
 * method is static.
 */
package com.dortaria.backhome.update;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.NetworkUtil;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.update.api.UpdateApi;
import com.dortaria.backhome.update.api.result.VersionInfoResponse.VersionResponse;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.annotations.NotProguard;
import com.dortaria.lib.base.util.MD5Util;
import com.dortaria.lib.base.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import me.nereo.multi_image_selector.utils.FileProvider7;

import timber.log.Timber;

@NotProguard
public class UpdateUtil {

    /**
     * Tag for the Timber log lines written from checkVersion, isNewVersion and verifyFile.
     */
    private static final String TAG = "UpdateUtil";

    /**
     * Requests version info for app "android" and appType "school". Errors from the request go to
     * the second consumer and are only logged under TAG, so a failed check shows nothing to the
     * user.
     */
    @SuppressLint("CheckResult")
    public static void checkVersion(Activity activity) {
        RetrofitManager.getInstance()
                .get(UpdateApi.class)
                .checkUpdateVersion("android", "school")
                .compose(RxUtil.compose(activity))
                .subscribe(response -> {
                    // Every level of the nested reply must be present and status_code must be
                    // exactly 200; otherwise the reply is dropped without a dialog.
                    if (response != null
                            && response.status_code == 200
                            && response.version_item_get_response != null
                            && response.version_item_get_response.item != null) {
                        if (isNeedUpdate(activity, response.version_item_get_response.item)) {
                            showUpgradeDialog(activity, response.version_item_get_response.item);
                        }
                    }
                }, e -> Timber.tag(TAG).e(e));
    }

    /**
     * 检查是否需要升级
     *
     * @param activity 上下文
     * @param info     服务器版本信息
     * @return true表示要升级
     */
    private static boolean isNeedUpdate(Activity activity, VersionResponse.VersionInfo info) {
        // A missing item means no update, which also keeps getRemoteVersion from being reached
        // with null.
        if (info == null) {
            return false;
        }
        // If the package lookup fails this is "", which isNewVersion treats as no update.
        String appVersion = getAppVersion(activity);
        String remoteVersion = getRemoteVersion(info);

        return isNewVersion(appVersion, remoteVersion);
    }

    /**
     * 判断是否有新的版本
     *
     * @param appVersion    本地版本
     * @param remoteVersion 远程服务器的版本
     * @return true表示要升级
     */
    private static boolean isNewVersion(String appVersion, String remoteVersion) {
        // Empty input on either side ends the check with false before any parsing.
        if (TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(remoteVersion)) {
            return false;
        }

        // getRemoteVersion has already removed one leading "v"; a value that still begins with "v"
        // loses one more here.
        if (remoteVersion.startsWith("v")) {
            remoteVersion = remoteVersion.substring(1);
        }

        // Integer.parseInt throws NumberFormatException on any non-numeric part, which lands in
        // the catch below and ends in false.
        try {
            String[] arr1 = appVersion.split("\\.");
            if (arr1.length != 3) {
                return false;
            }
            int localMainVersion = Integer.parseInt(arr1[0]);
            int localVice1Version = Integer.parseInt(arr1[1]);
            int localVice2Version = Integer.parseInt(arr1[2]);

            String[] arr2 = remoteVersion.split("\\.");
            // A remote string made only of dots, such as ".", splits to an empty array because
            // trailing empty strings are dropped, and means no update.
            if (arr2.length == 0) {
                return false;
            }
            if (arr2.length > 2) {
                int remoteMainVersion = Integer.parseInt(arr2[0]);
                int remoteVice1Version = Integer.parseInt(arr2[1]);
                int remoteVice2Version = Integer.parseInt(arr2[2]);

                // Compares major, then minor, then patch. For local 1.2.3 against remote 1.2.4,
                // major 1>=1, minor 2>=2 and patch 4>3, so the result is true. Remote 1.2.3 gives
                // false because no part is greater, and remote 0.9.9 gives false because major 0
                // is below 1.
                return remoteMainVersion > localMainVersion
                        || (remoteMainVersion >= localMainVersion && remoteVice1Version > localVice1Version)
                        || (remoteMainVersion >= localMainVersion && remoteVice1Version >= localVice1Version && remoteVice2Version > localVice2Version);

            } else if (arr2.length > 1) {
                // A two-part remote ignores the local patch: local 1.2.3 against remote 1.3 is
                // true, but against 1.2 it is false.
                int remoteMainVersion = Integer.parseInt(arr2[0]);
                int remoteVice1Version = Integer.parseInt(arr2[1]);

                return remoteMainVersion > localMainVersion
                        || (remoteMainVersion >= localMainVersion && remoteVice1Version > localVice1Version);

            } else if (arr2.length > 0) {
                // A single remote part compares majors only, so remote "2" beats local 1.9.9.
                int remoteMainVersion = Integer.parseInt(arr2[0]);

                return remoteMainVersion > localMainVersion;
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "isNewVersion: ");
        }

        return false;
    }

    /**
     * 获取当前app版本号
     *
     * @param activity 上下文
     * @return app版本号
     */
    private static String getAppVersion(Activity activity) {
        try {
            // Reads versionName of this app's own package. NameNotFoundException prints its stack
            // trace and falls through to the "" below.
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取服务器返回的版本号
     *
     * @param info 版本信息
     * @return 服务器的版本号
     */
    private static String getRemoteVersion(VersionResponse.VersionInfo info) {
        // Removes one leading "v", e.g. "v1.4.0" becomes "1.4.0". info.version must be non-null,
        // or startsWith throws.
        if (info.version.startsWith("v")) {
            return info.version.substring(1);
        }
        return info.version;
    }

    /**
     * 展示升级dialog
     *
     * @param activity 上下文
     * @param info     版本信息
     */
    private static void showUpgradeDialog(Activity activity, VersionResponse.VersionInfo info) {

        // UpdateAppDialog is given info and reports the user's choice through the listener below.
        UpdateAppDialog updateAppDialog = new UpdateAppDialog(activity, info, new UpdateAppDialog.OnClickDialogButtonListener() {
            @Override
            public void onOK() {
                // Without a connection only a toast appears, and choosing OK does nothing more.
                if (!NetworkUtil.isConnectInternet(activity)) {
                    ToastUtil.show(activity, R.string.disconnected_from_the_network);
                    return;
                }
                // When the network type is "MOBILE", a second confirm dialog warns about data
                // cost. Continue dismisses it and downloads, and Cancel only dismisses it. Any
                // other connected type downloads at once.
                if ("MOBILE".equals(NetworkUtil.getCurrentNetworkType(activity))) {
                    new CommonConfirmDialog.ConfirmDialogBuilder(activity)
                            .setLayoutRes(R.layout.dialog_confirm)
                            .setTitleViewId(R.id.tv_dialog_title)
                            .setMessageViewId(R.id.tv_dialog_content)
                            .setPositiveButtonId(R.id.tv_positive_button)
                            .setNegativeButtonId(R.id.tv_negative_button)
                            .setTitleColor(ContextCompat.getColor(activity, R.color.c_333333))
                            .setTitleSize(16)
                            .setMessage(R.string.network_mobile_may_cost_money)
                            .setMessageSize(14)
                            .setMessageColor(ContextCompat.getColor(activity, R.color.c_333333))
                            .setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_white_rounded_corner_dialog))
                            .setPositiveText(activity.getString(R.string.download_continue))
                            .setPositiveBackgroundRes(R.color.white)
                            .setPositiveTextColor(ContextCompat.getColor(activity, R.color.c_FF0628))
                            .setPositiveTextSize(14)
                            .setNegativeText(activity.getString(R.string.common_str_cancel))
                            .setNegativeBackgroundRes(R.color.white)
                            .setNegativeTextColor(ContextCompat.getColor(activity, R.color.c_666666))
                            .setNegativeTextSize(14)
                            .setOnClickListener((dialog, which) -> {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        downloadFileWithoutSystemService(activity, info);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            })
                            .setWidthRatio(0.7f)
                            .build()
                            .show();
                } else {
                    downloadFileWithoutSystemService(activity, info);
                }
            }

            @Override
            public void onCancel() {
                // is_check 1 marks a forced upgrade, so declining exits the whole app through
                // MyActivityManager; with any other value cancel does nothing here.
                if (info.is_check == 1) { // 强制升级
                    MyActivityManager.getInstance().exitApp();
                }
            }
        });

        updateAppDialog.show();
    }

    /**
     * 不使用系统DownloadManager进行下载
     *
     * @param context 上下文
     * @param info    版本信息
     */
    private static void downloadFileWithoutSystemService(Context context, VersionResponse.VersionInfo info) {
        // WRITE_EXTERNAL_STORAGE is requested first. DownloadService is bound only on grant, and a
        // denial shows a toast and stops.
        PermissionUtil.requestPermissions(context, new PermissionUtil.OnPermissionResultListener() {
            @Override
            public void onGranted(List<String> deniedPermissions) {
                Intent intent = new Intent(context, DownloadService.class);
                // Binding goes through the application context, and the same appContext unbinds
                // later, because unbindService must be called on the context that did the binding.
                Context appContext = context.getApplicationContext();
                appContext.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The IBinder is cast to DownloadService's own binder type, and the
                        // version info is handed to it before the download starts.
                        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                        binder.setVersionInfo(info);
                        DownloadService downloadService = binder.getService();

                        // The ProgressDialog is built from the caller's context, while the binding
                        // uses the application context.
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        // Keeps this ServiceConnection, because inside the callback below this
                        // refers to the DownloadCallback, and the unbind needs the connection.
                        ServiceConnection connection = this;
                        // onPrepare shows the dialog at 0 and onProgress passes on the service's
                        // values. The complete and fail paths both dismiss the dialog and unbind,
                        // so the connection is released whichever way the download ends.
                        DownloadCallback downloadCallback = new DownloadCallback() {
                            @Override
                            public void onPrepare() {
                                progressDialog.show();
                                progressDialog.setProgress(0);
                            }

                            @Override
                            public void onProgress(int progress) {
                                progressDialog.setProgress(progress);
                            }

                            @Override
                            public void onComplete(File file) {
                                progressDialog.dismiss();
                                appContext.unbindService(connection);
                            }

                            @Override
                            public void onFail(String error) {
                                progressDialog.dismiss();
                                appContext.unbindService(connection);
                            }
                        };
                        // Starts the download of info.url, and its outcome reaches the callbacks
                        // above.
                        downloadService.downloadApk(info.url, downloadCallback);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                }, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                ToastUtil.show(context, R.string.download_storage_access_permission_denied);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 下载文件，系统service实现
     *
     * @param context 上下文
     */
    static void downloadFile(Context context, VersionResponse.VersionInfo info) {
        // Returns without doing anything when the system service or info is missing.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }

        if (info == null) {
            return;
        }
        // Builds a system download of info.url, typed as an Android package archive.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        request.setMimeType("application/vnd.android.package-archive");

        // The file name comes from a string resource formatted with info.version, and the file is
        // saved in the public Downloads directory.
        String fileName = context.getString(R.string.download_file_name, info.version);
        // 设置下载文件的保存位置
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // 设置通知
        request.setDescription("安装包下载");
        // The download is listed in the Downloads UI. The network setting below allows Wi-Fi only,
        // so on mobile data the request waits for Wi-Fi, and its notification stays after
        // completion.
        request.setVisibleInDownloadsUi(true);
        // 设置 在什么网络情况下下载, 默认在任何网络情况下都能下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 设置通知的呈现方式
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The id returned by enqueue is discarded, so this method neither tracks progress nor
        // installs the file.
        downloadManager.enqueue(request);
    }

    /**
     * 安装下载的app
     *
     * @param context 上下文
     * @param file    apk文件
     */
    private static void installApk(Context context, File file) {
        // ACTION_VIEW with the APK type opens the installer. FLAG_ACTIVITY_NEW_TASK is needed
        // because context may be an application or service context rather than an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The file is exposed as a Uri from FileProvider7, and the grant below lets the handling
        // app open it before the activity starts.
        Uri uri = FileProvider7.getUriForFile(context, file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        FileProvider7.grantPermissions(context, intent, uri, false);
        context.startActivity(intent);

    }

    /**
     * 验证下载文件的正确性
     *
     * @param context 上下文
     * @param info    版本号信息
     * @param file    本地保存的文件
     */
    @SuppressLint("CheckResult")
    static void verifyFile(Context context, VersionResponse.VersionInfo info, File file) {
        Observable.create(emitter -> {
            // Emits the file on the io scheduler only if it exists and is a regular file.
            // Otherwise the FileNotFoundException goes to the error consumer, which logs it, and
            // nothing is installed.
            if (file != null && file.exists() && file.isFile()) {
                emitter.onNext(file);
            } else {
                emitter.onError(new FileNotFoundException("文件找不到"));
            }
        }).subscribeOn(Schedulers.io())
                .map(o -> MD5Util.fileMd5(file))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The MD5, computed on the io thread, must equal info.md5 before installApk
                    // runs on the main thread. A mismatch only shows a toast and leaves the file
                    // in place.
                    if (TextUtils.equals(s, info.md5)) {
                        installApk(context, file);
                    } else {
                        ToastUtil.show(context, R.string.stop_install);
                    }
                }, throwable -> Timber.tag(TAG).e(throwable, "accept: "));
    }
}
