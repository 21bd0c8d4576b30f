/*
 * Base type for progress callbacks. Subclasses decide how a ProgressInfo is sent and handled, and
 * ResponseHandler is the Android Handler that delivers messages back to them.
 */
package com.dortaria.backhome.common.network.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * retrofit监听抽象基类
 */

public abstract class ProgressHandler {
    /**
     * 发送handler message
     */
    protected abstract void sendMessage(ProgressInfo progressInfo);

    /**
     * 处理 handle message
     */
    protected abstract void handleMessage(Message msg);

    /**
     * 下载进度回调
     */
    protected abstract void onProgress(ProgressInfo progressInfo);

    /**
     * Static nested class, so it holds no implicit outer reference; it forwards every message to
     * the given ProgressHandler on the given looper's thread.
     */
    protected static class ResponseHandler extends Handler {
        private ProgressHandler progressHandler;
        public ResponseHandler(ProgressHandler progressHandler, Looper looper) {
            super(looper);
            this.progressHandler = progressHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            progressHandler.handleMessage(msg);
        }
    }
}
