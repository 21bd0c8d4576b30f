package com.dortaria.backhome.common.web;

import android.graphics.Bitmap;

/**
 * Static counterparts of the WebViewEventListener defaults, taking the receiver as _this. The
 * return values must stay in step with the interface: both boolean methods return false.
 */
public abstract class WebViewEventListener$$CC {
    public static void onProgressChange(com.dortaria.backhome.common.web.WebViewEventListener _this, int newProgress) {}

    public static void onReceivedTitle(com.dortaria.backhome.common.web.WebViewEventListener _this, String title) {}

    public static void onPageFinished(com.dortaria.backhome.common.web.WebViewEventListener _this, String url) {}

    public static void onPageStarted(com.dortaria.backhome.common.web.WebViewEventListener _this, String url, Bitmap favicon) {}

    public static boolean shouldOverrideUrlLoading(com.dortaria.backhome.common.web.WebViewEventListener _this, String url) {
        return false;
    }

    public static boolean onDownload(com.dortaria.backhome.common.web.WebViewEventListener _this, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }
}
