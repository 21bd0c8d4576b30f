/*
 * Callback receiving the progress so far, the total, and whether the work is finished.
 */
package com.dortaria.backhome.common.network.listener;

/**
 * 进度监听者（retrofit）
 */

public interface ProgressListener {
    void onProgress(long progress, long total, boolean done);
}
