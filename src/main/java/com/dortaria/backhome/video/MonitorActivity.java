/*
 * Runs a door-intercom call screen in one of two modes taken from the launching Intent: monitor
 * mode places an outgoing call after a background reachability check, and incoming mode rings and
 * vibrates until the user answers with audio, speaker or video. A binder callback, registered once
 * the service bound in onStart connects and unregistered in onStop, delivers call, snapshot and
 * unlock events that are moved to the UI thread before they touch views. A static instance field
 * stops a second copy from opening while one is running. Most exit paths go through hangUp, which
 * deletes the stored snapshot on success, and then finish, which sets finishRequested so that
 * dialogs posted late are not shown.
 */
package com.dortaria.backhome.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.welvorix.dpsiplib.BinderFactoryAIDL;
import com.welvorix.dpsiplib.BinderPool;
import com.welvorix.dpsiplib.CallConfig;
import com.welvorix.dpsiplib.CoreService;
import com.welvorix.dpsiplib.Core_Service;
import com.welvorix.dpsiplib.SipCallback;
import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.SipUser;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.HttpUtil;
import com.welvorix.dpsiplib.utils.MediaPlayerUtil;
import com.welvorix.dpsiplib.utils.MyFunction;
import com.welvorix.dpsiplib.utils.VibratorUtil;
import com.google.gson.Gson;

import java.io.File;

import timber.log.Timber;

/**
 * One onClick handles every button, and the call flow is driven by sipCallback events plus the
 * button presses.
 */
public class MonitorActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onStop, not onDestroy, so a stopped copy no longer blocks a
     * new launch; while it is non-null, a new copy finishes right after reading its Intent.
     */
    private static MonitorActivity instance = null; //单例

    public static final String keyStatusBarHeight = "StatusBarHeight";
    /**
     * The value is a SipClient state code, not a boolean; initFromIntent compares it to turn it
     * into videoMode.
     */
    public static final String extraVideoMode = "video_mode";
    public static final String extraRemoteUser = "remote_user";
    public static final String extraRemotePos = "remote_pos";
    private static final String logTag = "MonitorActivity";

    /**
     * True means monitor mode (outgoing call) and false means incoming-call mode; it picks the
     * layout in initViews and the branch in startMonitoring and onClick.
     */
    private boolean videoMode = false; //视频模式
    private KeyguardManager keyguardManager = null;

    private TextView titleView = null;
    private TextView callStateView = null;
    private TextView positionView = null;
    private SurfaceView videoSurface = null;
    private Button openLockButton = null;
    private Button snapshotButton = null;
    private Button videoButton = null;
    private Button acceptButton = null;
    private Button speakerButton = null;
    private Button hangupButton = null;
    private Button backButton = null;
    private ProgressBar loadingBar = null;
    private ImageView captureView = null;
    private ViewGroup videoLayout = null;
    private ViewGroup speakerLayout = null;
    private ViewGroup acceptLayout = null;
    private ViewGroup openLockLayout = null;

    private SipClient sipClient = null;
    private CallConfig callConfig = null;
    private File captureFile = null;          //抓拍图片文件

    private AudioManager audioManager = null;
    /**
     * startMedia writes the music-stream volume here before raising it to ring level, and
     * stopMedia writes it back.
     */
    private int savedVolume = 0;  //保存的原音量
    private BroadcastReceiver homeKeyReceiver = null;

    private AlertDialog alertDialog = null;

    /**
     * The same object is passed to bindService and unbindService, so the pair matches.
     */
    private final SipServiceConnection serviceConnection = new SipServiceConnection();
    /**
     * Stays null until onServiceConnected; onStop checks for null because the binding may not have
     * finished before the screen stopped.
     */
    private Core_Service coreService = null;

    /**
     * Created on the main thread, so every posted task below (1000 ms and 2000 ms delays) runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Passed with repeat index 0 in startMedia, so the vibration keeps going until stopMedia
     * cancels it.
     */
    private final long[] vibratePattern = {0, 1000, 1000};
    /**
     * Starts at 0, so the first unlock press always passes the 3000 ms gap check in onClick.
     */
    private long lastOpenLockTime = 0;    //最后一次开锁时间

    /**
     * Latched by startMonitoring so that a second pass cannot place a second outgoing call.
     */
    private boolean connectStarted = false;
    /**
     * Set by the finish override; posted dialog tasks check it because they can run after finish
     * has already been called.
     */
    private boolean finishRequested = false;

    /**
     * Binder callback from the SIP service; its methods arrive off the UI thread, so each one
     * wraps its work in runOnUiThread.
     */
    private SipCallback.Stub sipCallback = new SipCallback.Stub() {

        @Override
        public void onAccountState(final int status, final String msg) throws RemoteException {

            // Account state changes are only logged; this screen does not react to login or
            // logout.
            runOnUiThread(() -> {
                switch (status) {
                    case SipClient.STATE_LOGIN_START:
                        Timber.tag(logTag).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_START");
                        break;
                    case SipClient.STATE_ONLINE:
                        Timber.tag(logTag).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_SUCCESS");
                        break;
                    case SipClient.STATE_OFFLINE:
                        Timber.tag(logTag).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_FAIL %s", msg);
                        break;
                    case SipClient.STATE_LOGOUT:
                        Timber.tag(logTag).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGOUT");
                        break;
                }
            });

        }

        @Override
        public void onCallEvent(int flag, int reason, String msg) throws RemoteException {
            // Dispatches first on the event kind (call, capture, unlock) and, for call events,
            // then on the reason code.
            runOnUiThread(() -> {
            switch (flag) {
                case SipClient.EVENT_CALL:
                    switch (reason) {
                        case SipClient.STATE_CALL_CONNECTING: // CALL_START
                            Timber.tag(logTag).i("----------------------------CALL_START");
                            hangupButton.setEnabled(true);
                            // callConfig.autoAnswer is set by the answer buttons: true for video, false for
                            // audio or speaker. In video mode the surface is shown only after 2000
                            // ms, and hangup is not clickable until then.
                            if (callConfig.autoAnswer) {
                                //延时显示视频画面
                                handler.postDelayed(() -> {
                                    if (sipClient.isCallReady()) {
                                        videoSurface.setVisibility(View.VISIBLE);
                                        callStateView.setVisibility(View.INVISIBLE);
                                    }
                                    hangupButton.setClickable(true);
                                }, 2000);
                                callStateView.setVisibility(View.VISIBLE);
                                callStateView.setText(R.string.monitor_connecting);
                                hangupButton.setClickable(false);
                                captureView.setVisibility(View.INVISIBLE);
                            } else {
                                callStateView.setVisibility(View.INVISIBLE);
                            }
                            // Once the call is connecting, the answer rows are hidden in both
                            // modes.
                            videoLayout.setVisibility(View.GONE);
                            speakerLayout.setVisibility(View.GONE);
                            acceptLayout.setVisibility(View.GONE);
                            // Sets the wake flags again because the call-end path clears them with
                            // allowScreenOff.
                            keepScreenOn();
                            break;

                        case SipClient.STATE_BUSY:
                        case SipClient.STATE_CALL_ENDED:
                        case SipClient.STATE_CALL_UNKNOWN:
                            hangupButton.setEnabled(true);
                            // Busy gets its own message; ended and unknown both show the offline
                            // message.
                            final String tip = (reason == SipClient.STATE_BUSY) ?
                                    getString(R.string.monitor_busy) : getString(R.string.monitor_offline);
                            Timber.tag(logTag).i("----------------------------CALL_HANGUP");
                            videoSurface.setVisibility(View.INVISIBLE);
                            // Posted rather than shown inline, so the finishRequested check runs
                            // after the rest of this case; the OK button finishes at once,
                            // otherwise finishTask closes the screen.
                            handler.post(() -> {
                                if (!isFinishing() && !finishRequested) {
                                    alertDialog = new AlertDialog.Builder(MonitorActivity.this)
                                            .setTitle(getString(R.string.dialog_alert_title))
                                            .setMessage(tip)
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.scan_ok), (dialogInterface, i) -> finish())
                                            .create();
                                    alertDialog.show();
                                }
                            });
                            stopMedia();
                            captureView.setVisibility(View.VISIBLE);
                            allowScreenOff();
                            hangUp();
                            // Runs 2000 ms later whether or not the dialog was answered; onDestroy
                            // then dismisses alertDialog if it is still showing.
                            handler.postDelayed(finishTask, 2000);
                            break;

                        case SipClient.STATE_INCOMING: // CALL_RING_CALLIN
                            Timber.tag(logTag).i("----------------------------CALL_RING_CALLIN");
                            // When sipClient.isInCall() is true, this screen closes without hanging up
                            // and videoMode is cleared first.
                            if (!sipClient.isInCall()) {
                                hangUp();
                            } else {
                                videoMode = false;
                                // Works because finishTask is one stored Runnable, the same object
                                // posted on the call-end path.
                                handler.removeCallbacks(finishTask);
                                finish();
                            }
                            break;

                        case SipClient.STATE_CALLING: // CALL_RING_CALLOUT
                            Timber.tag(logTag).i("----------------------------CALL_RING_CALLOUT");
                            break;
                    }
                    break;
                // The service has saved a new snapshot, so the stored file is read again.
                case SipClient.EVENT_CAPTURE:
                    Timber.tag(logTag).i("----------------------------FLAG_RECEIVE_CAPTURE");
                    loadCapture();
                    break;
                case SipClient.EVENT_UNLOCK:
                    Timber.tag(logTag).i("----------------------------FLAG_RESULT_UNLOCK");
                    // 开锁成功时提示1秒
                    if (reason == 1 && !isFinishing() && !finishRequested) {
                        final AlertDialog dialog = new AlertDialog.Builder(MonitorActivity.this)
                                .setTitle(getString(R.string.dialog_alert_title))
                                .setMessage(getString(R.string.monitor_unlock_success))
                                .setCancelable(true)
                                .create();
                        dialog.show();
                        // The one-second notice closes itself through the handler, with no button
                        // to press.
                        handler.postDelayed(dialog::dismiss, 1000);
                    }
                    break;
            }
            });
        }

        @Override
        public int getCallbackId() throws RemoteException {
            // Uses the stub's own hashCode as the id it reports to the service.
            return sipCallback.hashCode();
        }
    };

    /**
     * Kept in a field so that the same instance can be both posted and removed with
     * removeCallbacks.
     */
    private Runnable finishTask = this::finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.tag(logTag).d("----------------------------onCreate");
        super.onCreate(savedInstanceState);
        // initFromIntent runs before the instance check, so even a duplicate copy first builds its
        // SipClient and CallConfig; without a remote user the call is hung up and the screen
        // closes before any layout is set.
        if (initFromIntent()) { //验证Intent是否可用
            if (instance != null) {
                finish();
                return;
            }
            instance = this;
            setTranslucentStatus();
            keepScreenOn();
            // Must run before setContentView, because Android rejects window features requested
            // after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
            setContentView(R.layout.activity_monitor);
        } else {
            finish();
            return;
        }
        // Order matters: initViews needs callConfig from initFromIntent, applyVideoParams needs
        // the views, and startMonitoring needs hangupButton and callStateView.
        initViews();
        applyVideoParams();
        startMonitoring();
    }

    // 监视模式下发起呼叫，否则响铃提示呼入
    private void startMonitoring() {
        callStateView.setVisibility(View.VISIBLE);
        // Monitor mode dials only when logged in; otherwise only hangup is enabled and a
        // not-logged-in message is shown.
        if (videoMode && !connectStarted) {
            connectStarted = true;
            if (sipClient.isLoggedIn()) {
                (new Thread(() -> {
                    // The host lookup runs on a worker thread because it is network I/O; its
                    // result comes back to the UI thread before makeCall is called.
                    HttpUtil.IPParam ipParam = HttpUtil.resolveHost(MyFunction.serverAddress);
                    runOnUiThread(() -> {
                        if (ipParam.reachable) {
                            sipClient.makeCall(callConfig);
                            // Hangup is enabled 2000 ms after dialing; until then back presses are
                            // swallowed by dispatchKeyEvent.
                            handler.postDelayed(() -> hangupButton.setEnabled(true), 2000);
                        } else {
                            hangupButton.setEnabled(true);
                            callStateView.setText(R.string.monitor_error);
                        }
                    });
                })).start();
                // Set right away while the worker thread runs; an unreachable host later replaces
                // this text with the error message.
                callStateView.setText(R.string.monitor_connection);
            } else {
                hangupButton.setEnabled(true);
                callStateView.setText(R.string.monitor_unlogin);
            }
        } else {
            // Incoming mode rings, or finishes at once through startMedia when there is no call to
            // ring for.
            startMedia();
            callStateView.setText(R.string.home_callin);
        }
    }

    /**
     * Reads the optional size and position extras set by the launcher and adjusts the views to
     * match.
     */
    private void applyVideoParams() {
        String videoParamsStr = getIntent().getStringExtra(CoreService.VIDEO_PARAM_KEY);
        if (videoParamsStr != null && !videoParamsStr.equals("")) {
            // Gson parses the JSON extra; a null result leaves the layout sizes from XML.
            VideoParamBean videoParams = new Gson().fromJson(videoParamsStr, VideoParamBean.class);
            if (videoParams != null) {
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
                layoutParams.width = videoParams.screenWidth;
                // Height is 3/4 of the width, with integer division first: width 1082 gives 1082/4
                // = 270, then 270*3 = 810.
                layoutParams.height = videoParams.screenWidth / 4 * 3;
                videoSurface.setLayoutParams(layoutParams);

                // The snapshot view gets the same 4:3 box, so live video and the saved image fill
                // the same area.
                layoutParams = (FrameLayout.LayoutParams) captureView.getLayoutParams();
                layoutParams.width = videoParams.screenWidth;
                layoutParams.height = videoParams.screenWidth / 4 * 3;
                captureView.setLayoutParams(layoutParams);
            }
        }

        String position = getIntent().getStringExtra(CoreService.VIDEO_EXTERNAL_KEY);
        // An empty or missing position leaves the text from the layout.
        if (position != null && !position.equals("")) {
            positionView.setText(position);
        }
    }


    /**
     * Lets the window turn the screen on, show over the lock screen and stay lit for the whole
     * call.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Clears the same flag set that keepScreenOn adds; it is called when the call ends.
     */
    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Registers the receiver and binds the service; onStop undoes both, and the callback is
     * registered only after onServiceConnected.
     */
    @Override
    protected void onStart() {
        Timber.tag(logTag).d("----------------------------onStart");

        //注册Home键监听
        homeKeyReceiver = new HomeKeyReceiver();
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        //注册Service
        Intent intent = new Intent(this, CoreService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Timber.tag(logTag).d("----------------------------onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        Timber.tag(logTag).d("----------------------------onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Timber.tag(logTag).d("----------------------------onStop");
        instance = null;
        // 反注册Core_Service
        try {
            if (coreService != null) {
                // Unregisters only if the service connected and a callback was registered.
                coreService.unregisterCallback(sipCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 取消注册Service
        unbindService(serviceConnection);
        // 取消注册Home键监听
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        // Nulled so the null check in the next onStop skips unregistering a receiver that is no
        // longer registered.
        homeKeyReceiver = null;
        keyguardManager.inKeyguardRestrictedInputMode();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Timber.tag(logTag).d("----------------------------onDestroy");
        // Dismissed here so that a dialog still open when the activity is destroyed does not
        // outlive its window.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @TargetApi(19)
    private void setTranslucentStatus() {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            //状态栏半透明
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.monitor_tv_title);
        callStateView = (TextView) findViewById(R.id.monitor_tv_callstate);
        positionView = (TextView) findViewById(R.id.monitor_tv_position);
        videoSurface = (SurfaceView) findViewById(R.id.monitor_surface_video);
        // Gives the call config the surface to render remote video into.
        callConfig.setSurfaceView(videoSurface);
        openLockButton = (Button) findViewById(R.id.monitor_btn_openlock);
        openLockButton.setOnClickListener(this);
        hangupButton = (Button) findViewById(R.id.monitor_btn_hangup);
        hangupButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.monitor_btn_back);
        backButton.setOnClickListener(this);
        loadingBar = (ProgressBar) findViewById(R.id.monitor_pg_loading);
        snapshotButton = (Button) findViewById(R.id.monitor_btn_snapshot);
        snapshotButton.setOnClickListener(this);
        acceptButton = (Button) findViewById(R.id.monitor_btn_accept);
        acceptButton.setOnClickListener(this);
        // The answer buttons are made clickable here because the answer handlers turn clickable
        // off after a successful answer.
        acceptButton.setClickable(true);
        videoButton = (Button) findViewById(R.id.monitor_btn_video);
        videoButton.setOnClickListener(this);
        videoButton.setClickable(true);
        speakerButton = (Button) findViewById(R.id.monitor_btn_speaker);
        speakerButton.setOnClickListener(this);
        speakerButton.setClickable(true);
        videoLayout = (ViewGroup) findViewById(R.id.monitor_layout_video);
        speakerLayout = (ViewGroup) findViewById(R.id.monitor_layout_speaker);
        acceptLayout = (ViewGroup) findViewById(R.id.monitor_layout_accept);
        openLockLayout = (ViewGroup) findViewById(R.id.monitor_layout_openlock);

        // Monitor mode hides the answer rows and keeps the unlock row. Incoming-call mode shows them.
        if (videoMode) {
            videoLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.GONE);
            acceptLayout.setVisibility(View.GONE);
            titleView.setText(R.string.home_monitor);
        } else {
            videoLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            openLockLayout.setVisibility(View.VISIBLE);
            titleView.setText(R.string.home_callin);
        }
        // Looked up after the mode branch, and before loadCapture, which needs it.
        captureView = (ImageView) findViewById(R.id.monitor_iv_capture);
        loadCapture();
    }

    /**
     * Creates the client, call config and system services, then reads mode and remote user;
     * returns false when the remote user extra is missing.
     */
    private boolean initFromIntent() {
        sipClient = SipClient.getInstance();
        callConfig = new CallConfig(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        Intent intent = getIntent();
        // The extra uses the same codes as the callback's ring reasons. STATE_CALLING (call out)
        // selects monitor mode, and a missing extra defaults to STATE_INCOMING (call in), which
        // means incoming-call mode.
        videoMode = intent.getIntExtra(extraVideoMode, SipClient.STATE_INCOMING) == SipClient.STATE_CALLING;
        String remoteUser = intent.getStringExtra(extraRemoteUser);

        if (remoteUser == null) {
            // With no remote user there is nothing to show, so any call in progress is hung up
            // before onCreate finishes.
            hangUp();
            return false;
        } else {
            // The remote user extra plus fixed arguments form the SipUser that makeCall and the
            // monitor-mode unlock use.
            callConfig.sipUser = new SipUser(remoteUser, "stlx", 1);
        }
        return true;
    }

    // 读取保存截图文件
    private void loadCapture() {
        // The fixed path is storage folder "capture" plus capture.jpg; when it is missing
        // captureFile is set to null, so hangUp has nothing to delete.
        captureFile = new File(DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
        if (!captureFile.exists() || !captureFile.isFile()) {
            captureFile = null;
            return;
        }

        // The saved snapshot replaces the call-state text only while sipClient.isCallReady() is false, the
        // same check CALL_START uses before showing live video.
        if (!sipClient.isCallReady()) {
            callStateView.setVisibility(View.INVISIBLE); //隐藏通话状态
            captureView.setVisibility(View.VISIBLE);
            captureView.setImageBitmap(BitmapFactory.decodeFile(captureFile.getAbsolutePath()));
        }
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the Home key is pressed; this receiver acts
     * only while the keyguard is locked.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                Timber.tag(logTag).d("----------------------------ACTION_CLOSE_SYSTEM_DIALOGS");
                // 处在锁屏状态下 Home按键
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    if (hangUp()) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Every back release is consumed; with hangup still disabled (for example in the 2000 ms after
     * dialing) back does nothing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //拦截Back按键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (hangupButton.isEnabled()) {
                // Finishes only after a successful hang-up, the same rule the hangup button uses.
                if (hangUp()) {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * IPC 连接
     */
    private class SipServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.tag(logTag).e("----------------------------onServiceDisconnected");
            try {
                // Tries to remove the callback when the service connection drops; a
                // RemoteException is only printed.
                coreService.unregisterCallback(sipCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.tag(logTag).d("----------------------------onServiceConnected");
            // The service returns a factory binder; asInterface wraps it so that named service
            // binders can be requested.
            BinderFactoryAIDL binderFactory = BinderFactoryAIDL.Stub.asInterface(service);
            try {
                IBinder binder = binderFactory.getBinder(BinderPool.SIP_SERVICE_NAME);
                // The SIP service binder is looked up under BinderPool.SIP_SERVICE_NAME from the factory
                // binder, and the callback is registered on it.
                coreService = Core_Service.Stub.asInterface(binder);
                coreService.registerCallback(sipCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rings only while sipClient reports an active call; otherwise it finishes unless the call is
     * already ready.
     */
    private void startMedia() {
        Timber.tag(logTag).d("----------------------------showMedia");
        if (sipClient.isInCall()) {
            // Returning early when MediaPlayerUtil.isPlaying() is true keeps a second call from saving the
            // already-raised music volume over the one stopMedia must restore.
            if (MediaPlayerUtil.isPlaying()) return;
            savedVolume = MediaPlayerUtil.getStreamVolume(audioManager, AudioManager.STREAM_MUSIC);
            Timber.tag(logTag).d("----------------------------STREAM_MUSIC " + savedVolume);

            // The music stream is raised to the ring stream's volume before the ring tone plays,
            // so it rings at ring loudness.
            float max = MediaPlayerUtil.getVolume(audioManager, AudioManager.STREAM_RING);
            MediaPlayerUtil.setVolume(audioManager, AudioManager.STREAM_MUSIC, max);
            VibratorUtil.vibrate(this, vibratePattern, 0);
            MediaPlayerUtil.play(this, R.raw.ringin, true);
        } else {
            if (!sipClient.isCallReady()) {
                finish();
            }
        }
    }

    /**
     * Returns early when nothing is playing, so the saved volume is restored only once per ring.
     */
    private void stopMedia() {
        Timber.tag(logTag).d("----------------------------hideMedia");
        if (!MediaPlayerUtil.isPlaying()) return;
        Timber.tag(logTag).d("----------------------------STREAM_MUSIC %s", savedVolume);
        MediaPlayerUtil.setVolume(audioManager, AudioManager.STREAM_MUSIC, savedVolume);
        VibratorUtil.cancel();
        MediaPlayerUtil.stop();
    }

    /**
     * The capture file is deleted only when sipClient.hangUp() returns true. Callers finish only on
     * true, so on false the screen stays open.
     */
    private boolean hangUp() {
        // On false the capture file is kept and callers leave the screen open.
        if (sipClient.hangUp()) {
            if (captureFile != null) {
                captureFile.delete();
                captureFile = null;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.monitor_btn_openlock:     //开锁
                // Wall-clock time is used for the throttle.
                long currentTime = System.currentTimeMillis();
                // 间隔3秒，避免密集开门操作
                if (currentTime - lastOpenLockTime > 3000) {
                    if (videoMode) {
                        // Monitor mode sends the target taken from the remote user built in
                        // initFromIntent. Incoming-call mode uses sipClient.getPeerName().
                        sipClient.unlockDoor(callConfig.sipUser.getUsername());
                    } else {
                        sipClient.unlockDoor(sipClient.getPeerName());
                    }
                    lastOpenLockTime = currentTime;
                }
                // While sipClient.isCallReady() is false, an unlock request also disables the answer
                // buttons.
                if (!sipClient.isCallReady()) {
                    acceptButton.setEnabled(false);
                    videoButton.setEnabled(false);
                    speakerButton.setEnabled(false);
                }
                break;

            case R.id.monitor_btn_hangup:       //挂断
            case R.id.monitor_btn_back:         //返回
                if (hangUp()) {
                    finish();
                }
                break;


            case R.id.monitor_btn_accept:       //接听
            case R.id.monitor_btn_speaker:      //扬声器接听
                // autoAnswer false makes CALL_START hide the state text at once instead of waiting
                // 2000 ms for video.
                callConfig.autoAnswer = false;
                // The buttons are locked and ringing stopped only when sipClient.answerCall accepts the
                // config. On false they stay usable for another try.
                if (sipClient.answerCall(callConfig)) {
                    // Video and speaker are made unclickable so that the call cannot be answered
                    // twice.
                    videoButton.setClickable(false);
                    speakerButton.setClickable(false);
                    stopMedia();
                }
                break;
            case R.id.monitor_btn_video:        //视频接听
                // autoAnswer true makes CALL_START show a connecting message and reveal the
                // surface after 2000 ms.
                callConfig.autoAnswer = true;
                if (sipClient.answerCall(callConfig)) {
                    videoButton.setClickable(false);
                    speakerButton.setClickable(false);
                    stopMedia();
                }
                break;
        }
    }

    /**
     * Sets the flag before super.finish so that tasks already posted to the handler see it and
     * skip their dialogs.
     */
    @Override
    public void finish() {
        finishRequested = true;
        super.finish();
    }
}
