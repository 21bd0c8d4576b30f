/*
 * Progress handler that moves updates from the network thread to the main thread. sendMessage
 * posts a message to a main-looper handler, and its handleMessage forwards that message to the
 * subclass's onProgress.
 */
package com.dortaria.backhome.common.network.listener;

import android.os.Looper;
import android.os.Message;

/**
 * retrofit 下载监听抽象基类
 */
public abstract class DownloadProgressHandler extends ProgressHandler{
    private final static int DOWNLOAD_PROGRESS = 1;
    protected ResponseHandler handler;

    public DownloadProgressHandler() {
        // Bound to the main looper, so onProgress always runs on the UI thread.
        handler = new ResponseHandler(this, Looper.getMainLooper());
    }

    @Override
    protected void sendMessage(ProgressInfo progressInfo) {
        handler.obtainMessage(DOWNLOAD_PROGRESS, progressInfo).sendToTarget();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages with any other code are ignored.
        if (msg.what == DOWNLOAD_PROGRESS) {
            onProgress((ProgressInfo) msg.obj);
        }
    }
}
