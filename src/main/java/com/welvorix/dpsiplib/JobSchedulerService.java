package com.welvorix.dpsiplib;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * CoreService.scheduleJob 安排的周期任务：每次执行时拉起 CoreService，
 * CoreService.onStartCommand 会按保存的账号重新登录。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    private static final String TAG = "JobSchedulerService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "###onStartJob " + params.getJobId());
        try {
            startService(new Intent(this, CoreService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a service while the app is in the background.
            Log.e(TAG, "start CoreService fail " + e.getMessage());
        }
        // 同步完成，无需 jobFinished
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
