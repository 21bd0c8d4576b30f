package com.dortaria.backhome.common.web;

import android.graphics.Bitmap;

/**
 * 网页事件监听
 */
public interface WebViewEventListener {

    /**
     * 进度改变
     * @param newProgress 最新进度
     */
    default void onProgressChange(int newProgress) {}

    /**
     * 收到标题时
     * @param title 标题
     */
    default void onReceivedTitle(String title) {}

    /**
     * 页面装载结束时调用
     * @param url 连接
     */
    default void onPageFinished(String url) {}

    /**
     * 页面开始装载时调用
     * @param url 连接
     * @param favicon 标识
     */
    default void onPageStarted(String url, Bitmap favicon) {}

    /**
     * 触发链接时的处理，返回true表示自己处理，false表示交由{@link WebView#loadUrl(String)}处理
     * @param url 跳转的地址
     * @return true表示自己处理，false表示交由{@link WebView#loadUrl(String)}处理跳转
     */
    default boolean shouldOverrideUrlLoading(String url) {
        // The default false lets WebViewFragment load the link itself.
        return false;
    }

    /**
     * 开始下载，返回true表示自己处理
     * @param url 链接
     * @param userAgent userAgent
     * @param contentDisposition contentDisposition
     * @param mimetype MIMEType
     * @param contentLength contentLength
     * @return 返回true表示自己处理，false表示由WebViewFragment代理处理
     */
    default boolean onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The default false lets WebViewFragment hand the download URL to an external app.
        return false;
    }

}
