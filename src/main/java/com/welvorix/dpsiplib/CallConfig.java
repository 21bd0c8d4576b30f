/*
 * Holds per-call settings (SIP user, audio, video, auto-answer) and weak references to the host
 * Activity and the video SurfaceView, so keeping a config does not keep those views alive. One
 * observer can be attached, and notifyObserver asks it to re-read the config after fields change.
 */
package com.welvorix.dpsiplib;

import android.app.Activity;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

/**
 * 呼叫配置
 */
public class CallConfig {
    private final WeakReference<Activity> activityRef;          //弱引用宿主
    private WeakReference<SurfaceView> surfaceViewRef = null;   //弱引用视频渲染
    public SipUser sipUser = null;
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean autoAnswer = true;

    private SipClient.CallObserver callObserver = null;

    /**
     * 通话配置<br>
     * @param hostActivity 宿主
     */
    public CallConfig(Activity hostActivity) {
        activityRef = new WeakReference<>(hostActivity);
    }

    /**
     * 设置视频控件
     *
     * @param surfaceView
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceViewRef = new WeakReference<>(surfaceView);
    }

    public Activity getActivity() {
        // Returns null once the Activity has been garbage-collected, so callers must check.
        return activityRef == null ? null : activityRef.get();
    }

    public SurfaceView getSurfaceView() {
        return surfaceViewRef == null ? null : surfaceViewRef.get();
    }

    /**
     * 存放呼叫服务，被激活时使用
     *
     * @param callObserver
     */
    public void setCallObserver(SipClient.CallObserver callObserver) {
        this.callObserver = callObserver;
    }

    /**
     * 清除呼叫服务引用
     *
     * @param callObserver
     */
    public void clearCallObserver(@SuppressWarnings("unused") SipClient.CallObserver callObserver) {
        // The argument is ignored; whatever observer is attached is dropped.
        this.callObserver = null;
    }

    /**
     * 通知状态改变
     */
    public void notifyObserver() {
        // Copying to a local keeps the null check and the call on the same object even if the
        // field is cleared in between.
        SipClient.CallObserver observer = callObserver;
        if (observer != null) {
            observer.syncCallConfig();
        }
    }
}
