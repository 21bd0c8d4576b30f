package com.welvorix.dpsiplib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.view.SurfaceHolder;

import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.pjsua.DPSipObserver;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.MyFunction;

import java.io.File;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The sip service started by SipClient.init. It runs the pjsua2 endpoint (MyApp), tells SipClient
 * about the service and the login through broadcasts, and about calls through
 * DPSipObserver's listener; incoming messages go to SipClient.sendMessage.
 * <p>
 * Broadcasts: com.action.welvorix.startService / stopService, com.welvorix.online.pjsua2,
 * com.welvorix.offline.pjsua2.noInternet (extra "reason").
 */
public class DPSipService extends Service implements MyAppObserver {
    private static DPSipService instance = null;
    private static Context context = null;

    private final MyApp app = new MyApp();
    private MyCall currentCall = null;
    private SurfaceHolder surfaceHolder = null;
    private int videoMode = 1;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceHolder = holder;
            updateVideoWindow();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            updateVideoWindow();
        }
    };

    /**
     * null while the service is not running
     */
    public static DPSipService getInstance() {
        return instance;
    }

    /**
     * application context, set once the service has been created
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Directory for files of the given kind, e.g. "capture"; it is not created here.
     */
    public static String getStoragePath(String name) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "digides" + File.separator + name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        try {
            app.init(this);
        } catch (Exception e) {
            DPLog.logAtLevel(DPLog.LEVEL_ERROR, "DPSipService init fail " + e.getMessage());
        }
        sendBroadcast(new Intent("com.action.welvorix.startService"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        app.deinit();
        currentCall = null;
        instance = null;
        sendBroadcast(new Intent("com.action.welvorix.stopService"));
        super.onDestroy();
    }

    /**
     * Registers "sip:username@" + MyFunction.serverAddress; the result comes as a broadcast.
     */
    public void login(String username) {
        try {
            app.login(username, MyFunction.serverAddress);
        } catch (Exception e) {
            broadcastOffline(e.getMessage());
        }
    }

    public boolean relogin() {
        return app.relogin();
    }

    public boolean logout() {
        return app.logout();
    }

    public void makeCall(String username, SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            currentCall = app.makeCall(toUri(username));
        } catch (Exception e) {
            DPLog.logAtLevel(DPLog.LEVEL_ERROR, "makeCall fail " + e.getMessage());
            DPSipObserver.DPSipInterface listener = DPSipObserver.getInstance().getListener();
            if (listener != null) {
                listener.onStateChanged(e.getMessage());
            }
        }
    }

    /**
     * Answers the ringing incoming call; video 1/0 as setVideoMode.
     */
    public void answerCall(SurfaceHolder holder, boolean video, boolean autoAnswer) {
        surfaceHolder = holder;
        videoMode = video ? 1 : 0;
        if (currentCall == null) {
            return;
        }
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            currentCall.answer(prm);
        } catch (Exception e) {
            DPLog.logAtLevel(DPLog.LEVEL_ERROR, "answerCall fail " + e.getMessage());
        }
    }

    /**
     * The end of the call arrives as DPSipObserver onStateChanged.
     */
    public void hangup() {
        if (currentCall == null) {
            return;
        }
        try {
            currentCall.hangup(new CallOpParam(true));
        } catch (Exception e) {
            DPLog.logAtLevel(DPLog.LEVEL_ERROR, "hangup fail " + e.getMessage());
        }
    }

    /**
     * Detaches the video of the call from the surface.
     */
    public void releaseCall() {
        surfaceHolder = null;
        updateVideoWindow();
    }

    /**
     * @return 0 when the message was sent
     */
    public int sendMessage(String payload, String remoteUser) {
        return app.sendMessage(toUri(remoteUser), payload) ? 0 : -1;
    }

    public SurfaceHolder.Callback getSurfaceCallback() {
        return surfaceCallback;
    }

    /**
     * 1 shows the remote video on the surface, 0 hides it.
     */
    public void setVideoMode(int mode) {
        videoMode = mode;
        updateVideoWindow();
    }

    void onInstantMessage(String fromUri, String body) {
        SipClient.getInstance().sendMessage(userOf(fromUri), body);
    }

    @Override
    public void onBuddyChanged(MyBuddy buddy) {
        DPLog.logInfo("buddy changed " + buddy.config.getUri());
    }

    /**
     * Reports every call state as DPSipObserver expects: a new incoming call as
     * onIncomingMessage(user), the end as onStateChanged(reason), other states as
     * onError(state text). A second incoming call while one is going is refused as busy.
     */
    @Override
    public void onCallChanged(MyCall call) {
        CallInfo info;
        try {
            info = call.getInfo();
        } catch (Exception e) {
            return;
        }
        DPSipObserver.DPSipInterface listener = DPSipObserver.getInstance().getListener();
        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            CallOpParam prm = new CallOpParam(true);
            try {
                if (currentCall != null) {
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                    call.hangup(prm);
                    return;
                }
                currentCall = call;
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                call.answer(prm);
            } catch (Exception e) {
                DPLog.logAtLevel(DPLog.LEVEL_ERROR, "incoming call fail " + e.getMessage());
                return;
            }
            if (listener != null) {
                listener.onIncomingMessage(userOf(info.getRemoteUri()));
            }
        } else if (call != currentCall) {
            return;
        } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            onCallDisconnected(call);
            if (listener != null) {
                listener.onStateChanged(info.getLastReason());
            }
        } else if (listener != null) {
            listener.onError(info.getStateText());
        }
    }

    @Override
    public void onAccountError(pjsip_status_code status_code, String phrase, int expires) {
        if (status_code == pjsip_status_code.PJSIP_SC_OK) {
            if (expires > 0) {
                sendBroadcast(new Intent("com.welvorix.online.pjsua2"));
            }
        } else {
            broadcastOffline(phrase);
        }
    }

    /**
     * Media is up: the video is put on the surface and the listener gets onClose (call ready).
     */
    @Override
    public void onCallConnected(MyCall call) {
        if (call != currentCall) {
            return;
        }
        updateVideoWindow();
        DPSipObserver.DPSipInterface listener = DPSipObserver.getInstance().getListener();
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onCallDisconnected(MyCall call) {
        if (call == currentCall) {
            currentCall = null;
        }
    }

    private void updateVideoWindow() {
        MyCall call = currentCall;
        if (call == null || call.vidWin == null) {
            return;
        }
        VideoWindowHandle handle = new VideoWindowHandle();
        handle.getHandle().setWindow(surfaceHolder != null && videoMode == 1 ? surfaceHolder.getSurface() : null);
        try {
            call.vidWin.setWindow(handle);
        } catch (Exception e) {
            DPLog.logAtLevel(DPLog.LEVEL_ERROR, "setWindow fail " + e.getMessage());
        }
    }

    private void broadcastOffline(String reason) {
        Intent intent = new Intent("com.welvorix.offline.pjsua2.noInternet");
        intent.putExtra("reason", reason);
        sendBroadcast(intent);
    }

    private static String toUri(String username) {
        return "sip:" + username + "@" + MyFunction.serverAddress;
    }

    /**
     * "sip:001@host" or "&lt;sip:001@host&gt;" gives "001"
     */
    private static String userOf(String uri) {
        String user = uri.substring(uri.lastIndexOf('<') + 1).replace(">", "");
        if (user.startsWith("sip:")) {
            user = user.substring(4);
        }
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }
}
