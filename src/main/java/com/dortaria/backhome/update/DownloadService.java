/*
 * Downloads an update apk, keeps one notification in step with the download, checks the result
 * against an expected MD5 and starts the package installer. A start command registers a receiver
 * for DownloadManager completion broadcasts, stores the VersionInfo extra and passes it to
 * UpdateUtil.downloadFile. A bound client can instead call downloadApk, which streams the url with
 * OkHttp into the public Downloads folder. OkHttp worker threads post state messages to handler,
 * which calls the notification callback and then the optional client callback. notificationManager
 * doubles as a live flag: setNotification sets it, onDestroy and unbindService clear it, and
 * handler drops every message while it is null.
 */
package com.dortaria.backhome.update;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dortaria.backhome.R;
import com.dortaria.backhome.update.api.result.VersionInfoResponse;
import com.dortaria.lib.base.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import me.nereo.multi_image_selector.utils.FileProvider7;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Downloads the update apk, shows the progress in a notification and starts the installation.
 **/
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * Extra key under which the start intent carries a serialized VersionInfo; onStartCommand
     * reads it.
     */
    public static final String ACTION_DOWNLOAD_INFO = "action_download_info";

    /**
     * Message.what codes for handler; the obj payload is a String for FAILED, an Integer percent
     * for DOWNLOADING, a File for COMPLETED and absent for PREPARE.
     */
    private static final int STATE_PREPARE = 0;
    private static final int STATE_FAILED = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_COMPLETED = 3;

    private static final String CHANNEL = "update";
    /**
     * Every state reuses this id, so each notify replaces the previous notification instead of
     * stacking a new one.
     */
    private static final int NOTIFY_ID = 1024;


    /**
     * Optional client callback, replaced on every downloadApk call and always called after the
     * internal callback.
     */
    private DownloadCallback downloadCallback;
    /**
     * Set from the start intent or through DownloadBinder; it supplies the download file name and
     * the expected md5, and when it is null the completed file is not checked.
     */
    private VersionInfoResponse.VersionResponse.VersionInfo versionInfo;


    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    private DownloadBinder binder = new DownloadBinder();

    /**
     * Notification side of each state; handler only calls it while notificationManager is
     * non-null.
     */
    private final DownloadCallback internalDownloadCallback = new DownloadCallback() {
        @Override
        public void onPrepare() {
            // builder can be null again after unbindService, so each state rebuilds it lazily
            // before use.
            if (builder == null) {
                createBuilder();
            }
            builder.setContentTitle(getString(R.string.download_soon_begin))
                    .setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            // Assigning flags replaces every flag the builder set, including the ongoing flag from
            // createBuilder, so the user can swipe this notification away.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(NOTIFY_ID, notification);
        }

        @Override
        public void onProgress(int progress) {
            if (builder == null) {
                createBuilder();
            }
            // The bar has a fixed maximum of 100 because progress is a whole percent; for example
            // progress 25 draws a quarter bar and the text "25%".
            builder.setContentTitle(getString(R.string.download_downloading_new_version))
                    .setContentText(String.format(Locale.CHINA, "%d%%", progress))
                    .setProgress(100, progress, false)
                    .setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(NOTIFY_ID, notification);
        }

        @Override
        public void onComplete(File file) {
            // The handler has already checked the file against versionInfo.
            if (onFront()) { // 前台
                notificationManager.cancel(NOTIFY_ID);
                Intent intent = installIntent(file.getAbsolutePath());
                if (intent != null) startActivity(intent);
            } else {
                Intent intent = installIntent(file.getAbsolutePath());
                PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(
                        getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (builder == null) {
                    createBuilder();
                }
                builder.setContentIntent(pendingIntent)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.download_complete_click_to_install))
                        .setProgress(0, 0, false)
                        .setDefaults(Notification.DEFAULT_ALL);
                Notification notification = builder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(NOTIFY_ID, notification);
            }
        }

        @Override
        public void onFail(String exception) {
        }
    };


    /**
     * Handles DownloadManager completion broadcasts, which only the UpdateUtil.downloadFile path
     * started from onStartCommand relies on.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // A broadcast without the id extra queries id 0.
                    query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                    Cursor cursor = downloadManager != null ? downloadManager.query(query) : null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The local file path is read from the row and passed with versionInfo
                            // to UpdateUtil.verifyFile.
                            String path = cursor.getString(cursor.getColumnIndex("local_filename"));
                            UpdateUtil.verifyFile(context, versionInfo, new File(path));
                        }
                        cursor.close();
                    }
                    // The service stops on every completion broadcast, even when the query returns
                    // no row.
                    stopSelf();
                }
            }
        }
    };


    /**
     * Shows a final text in the notification without changing the progress bar; here only the
     * empty-url case uses it.
     */
    private void complete(String text) {
        if (builder == null) {
            createBuilder();
        }
        builder.setContentTitle(getString(R.string.download_new_version))
                .setContentText(text);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * @param url              下载地址
     * @param downloadCallback 下载回调
     */
    public void downloadApk(String url, @Nullable DownloadCallback downloadCallback) {

        this.downloadCallback = downloadCallback;

        // With an empty url no request is made and no state message is posted, so the client
        // callback never fires.
        if (TextUtils.isEmpty(url)) {
            setNotification();
            complete(getString(R.string.download_path_error));
            return;
        }

        // setNotification has to run before the first message, because handler drops messages
        // while notificationManager is null.
        setNotification();
        handler.sendEmptyMessage(STATE_PREPARE);

        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        // enqueue runs these callbacks on an OkHttp worker thread, so every notification and
        // callback call is passed through handler rather than made here.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Message message = Message.obtain();
                message.what = STATE_FAILED;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {

                ResponseBody body = response.body();

                if (body == null) {
                    Message message = Message.obtain();
                    message.what = STATE_FAILED;
                    message.obj = getString(R.string.download_error);
                    handler.sendMessage(message);
                    return;
                }


                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                byte[] bytes = new byte[2048];
                int len;
                long lenAll = 0;

                try {
                    inputStream = body.byteStream();

                    // contentLength is -1 when the server sends no length; percent then stays 0
                    // and no progress messages are sent.
                    long totalLength = body.contentLength();

                    // The name comes from a string template with the version inserted, so each
                    // download of a version overwrites any earlier file of the same name.
                    String fileName = versionInfo != null ?
                            getString(R.string.download_file_name, versionInfo.version) :
                            getString(R.string.download_file_name, "unknown_version");

                    File file = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), fileName);
                    outputStream = new FileOutputStream(file);

                    float lastPercent = 0;
                    while ((len = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                        lenAll += len;
                        // For example, 512000 of 2048000 bytes gives 0.25 * 100 = 25.
                        int percent = totalLength > 0 ? (int) ((float) lenAll * 1F / totalLength * 100) : 0;

                        // Only changes of whole percent are posted, which limits a download to
                        // about 101 progress messages whatever the chunk count.
                        if (lastPercent != percent) {

                            Message message = Message.obtain();
                            message.what = STATE_DOWNLOADING;
                            message.obj = percent;
                            handler.sendMessage(message);

                            lastPercent = percent;
                        }
                    }
                    outputStream.flush();

                    Message message = Message.obtain();
                    message.what = STATE_COMPLETED;
                    message.obj = file.getAbsoluteFile();
                    handler.sendMessage(message);

                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "catch: ");
                    Message message = Message.obtain();
                    message.what = STATE_FAILED;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                } finally {
                    // Errors while closing the streams are only logged and do not change the state
                    // already sent.
                    try {
                        if (inputStream != null) inputStream.close();
                        if (outputStream != null) outputStream.close();
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "finally: ");
                    }
                }
            }
        });
    }

    /**
     * The Handler is built without a Looper, so it binds to the looper of the thread that creates
     * the service, the main thread, and every callback runs there.
     */
    private Handler handler = new Handler(message -> {

        // Returning true consumes the message, so states are silently dropped before
        // setNotification and after onDestroy or unbindService.
        if (notificationManager == null) return true;

        switch (message.what) {
            case STATE_PREPARE:
                internalDownloadCallback.onPrepare();
                if (downloadCallback != null) downloadCallback.onPrepare();
                break;
            case STATE_FAILED:
                // The notification is removed before either callback is told of the failure.
                notificationManager.cancel(NOTIFY_ID);
                internalDownloadCallback.onFail((String) message.obj);
                if (downloadCallback != null) downloadCallback.onFail((String) message.obj);
                break;
            case STATE_DOWNLOADING:
                int progress = (int) message.obj;
                internalDownloadCallback.onProgress(progress);
                if (downloadCallback != null) downloadCallback.onProgress(progress);
                break;
            case STATE_COMPLETED:
                File file = (File) message.obj;
                // The file is checked once here, for both callbacks.
                if (versionInfo == null || verifyFile(versionInfo, file)) {
                    internalDownloadCallback.onComplete(file);
                    if (downloadCallback != null) downloadCallback.onComplete(file);
                } else {
                    internalDownloadCallback.onFail(getString(R.string.stop_install));
                    if (downloadCallback != null) downloadCallback.onFail(getString(R.string.stop_install));
                }
                stopSelf();
                break;
        }

        return false;
    });

    /**
     * Returns false for a null, missing or non-regular file; otherwise TextUtils.equals compares
     * the computed MD5 with versionInfo.md5. versionInfo must be non-null, which handler checks
     * before calling.
     */
    public static boolean verifyFile(VersionInfoResponse.VersionResponse.VersionInfo versionInfo, File file) {
        if (file == null || !file.exists() || !file.isFile()) return false;

        String md5 = MD5Util.fileMd5(file);
        return TextUtils.equals(md5, versionInfo.md5);
    }


    /**
     * 判断app是否在前台
     *
     * @return true 在前台 false 在后台
     */
    private boolean onFront() {
        // Returns true only when a running process named exactly like the package has
        // IMPORTANCE_FOREGROUND; a null ActivityManager, an empty list or no match gives false.
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> list =
                    activityManager.getRunningAppProcesses();
            if (list == null || list.isEmpty()) return false;
            // 获得当前应用程序的包名
            String packageName = this.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                if (TextUtils.equals(appProcess.processName, packageName)) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo
                            .IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Builds an ACTION_VIEW intent with the apk MIME type and a FileProvider7 content Uri; any
     * exception is logged and gives null, which both callers handle.
     */
    private Intent installIntent(String path) {

        try {
            Uri apkUri = FileProvider7.getUriForFile(this, new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a service
            // context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            FileProvider7.grantPermissions(this, intent, apkUri, false);
            return intent;
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "installIntent: ");
        }
        return null;
    }


    @Override
    public void onDestroy() {
        // Cleared first so that messages still in the queue are dropped by handler.
        notificationManager = null;
        try {
            // The receiver is registered only in onStartCommand; a service that was only bound
            // never registered it, and unregistering then throws, which the catch absorbs.
            this.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // Clearing the notifications, the manager and the builder makes handler ignore later
        // states, and the next setNotification builds both again.
        notificationManager.cancelAll();
        notificationManager = null;
        builder = null;
    }

    /**
     * The receiver is registered on every start command. After a START_STICKY restart the intent
     * is null, so the earlier versionInfo is kept rather than cleared.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 注册下载完成广播
        this.registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        versionInfo = intent == null ? versionInfo : (VersionInfoResponse.VersionResponse.VersionInfo) intent
                .getSerializableExtra(ACTION_DOWNLOAD_INFO);

        // The download only starts when there is a non-empty url; otherwise the service stays
        // running and does nothing.
        if (versionInfo != null && !TextUtils.isEmpty(versionInfo.url)) {
            UpdateUtil.downloadFile(this, versionInfo);
        }
        return START_STICKY;
    }

    /**
     * Runs its body only while notificationManager is null: it gets the manager, creates the
     * low-importance channel that API 26 and above require, and posts the initial connecting
     * notification.
     */
    private void setNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        getString(R.string.download_new_version), NotificationManager.IMPORTANCE_LOW));
            }

            if (builder == null) {
                createBuilder();
            }
            notificationManager.notify(NOTIFY_ID, builder.build());
        }
    }

    private void createBuilder() {
        // The channel id matches the one created in setNotification, without which notifications
        // are not shown on API 26 and above.
        builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setContentTitle(getString(R.string.download_begin))
                .setContentText(getString(R.string.download_connecting))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * Lets a bound client reach the service to call downloadApk; setVersionInfo should be called
     * before downloading because the file name and the MD5 check read versionInfo.
     */
    class DownloadBinder extends Binder {

        DownloadService getService() {
            return DownloadService.this;
        }


        void setVersionInfo(VersionInfoResponse.VersionResponse.VersionInfo versionInfo) {

            DownloadService.this.versionInfo = versionInfo;
        }

    }
}
