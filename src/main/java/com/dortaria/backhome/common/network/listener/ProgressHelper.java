/*
 * Process-wide singleton that hooks download progress into an OkHttp client. addProgress installs
 * a network interceptor whose listener copies each update into a shared ProgressInfo and hands it
 * to the current ProgressHandler. setProgressHandler chooses who receives updates. reset detaches
 * everything and rebuilds the client in RetrofitManager. addProgress must run before reset,
 * because reset works on the builder that addProgress stored.
 */
package com.dortaria.backhome.common.network.listener;

import com.dortaria.backhome.common.network.RetrofitManager;

import okhttp3.OkHttpClient;

/**
 * retrofit下载进度辅助类
 */

public class ProgressHelper {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ProgressHelper instance;
    private ProgressInfo progressInfo = new ProgressInfo();
    private ProgressHandler progressHandler;
    private ProgressListeningInterceptor progressListeningInterceptor;
    private OkHttpClient.Builder builder;

    private ProgressHelper() { }

    public static ProgressHelper getInstance() {
        if (instance == null) {
            synchronized (ProgressHelper.class) {
                if (instance == null) {
                    instance = new ProgressHelper();
                }
            }
        }
        return instance;
    }

    public OkHttpClient.Builder addProgress(OkHttpClient.Builder builder) {
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        ProgressListener listener = (progress, total, done) -> {
            // Reads the field once, so a concurrent reset or setProgressHandler(null) cannot null
            // it between the check and the call.
            ProgressHandler handler = progressHandler;
            if (handler != null) {
                progressInfo.progress = progress;
                progressInfo.total = total;
                progressInfo.done = done;
                handler.sendMessage(progressInfo);
            }
        };
        // A second call replaces this reference, so a later removeProgress removes only the newest
        // interceptor.
        progressListeningInterceptor = new ProgressListeningInterceptor(listener);
        // 添加到网络拦截器里面
        builder.networkInterceptors().add(progressListeningInterceptor);

        this.builder = builder;
        return builder;
    }

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public OkHttpClient.Builder removeProgress(OkHttpClient.Builder builder) {
        // 从拦截器列表里面将自己添加的进度监听拦截器移除
        if (progressListeningInterceptor != null) {
            builder.networkInterceptors().remove(progressListeningInterceptor);
        }
        return builder;
    }

    /**
     * Clears the handler first so updates stop, then removes the interceptor from the stored
     * builder and installs a freshly built client.
     */
    public void reset() {
        progressInfo = new ProgressInfo();
        progressHandler = null;
        builder = removeProgress(builder);
        progressListeningInterceptor = null;
        RetrofitManager.getInstance().setOkHttpClient(builder.build());
    }
}
