/*
 * Receives the stages of an apk download in order: preparation, integer percent progress, then
 * either the finished file or a failure message.
 */
package com.dortaria.backhome.update;

import java.io.File;

public interface DownloadCallback {

    void onPrepare();
    void onProgress(int progress);
    void onComplete(File file);
    void onFail(String exception);
}
