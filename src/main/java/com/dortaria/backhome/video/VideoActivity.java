/*
 * Runs the screen for one SIP video call with a remote user, either dialing out or ringing for an
 * incoming call until the user answers with video, answers with voice only, or hangs up. onCreate
 * reads the intent through initCall, builds the views and then either places the call or starts
 * the ringtone and vibration. onStart binds to CoreService and registers sipCallback, whose events
 * arrive on a binder thread and are moved to the UI thread before they touch views. Every onStop
 * unregisters, unbinds, hangs up and stops ringing, so the call does not outlive the visible
 * screen. captureFile, dialog, savedVolume and outgoing are shared between the click handlers, the
 * lifecycle methods and the callback.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.welvorix.dpsiplib.BinderFactoryAIDL;
import com.welvorix.dpsiplib.BinderPool;
import com.welvorix.dpsiplib.CallConfig;
import com.welvorix.dpsiplib.CoreService;
import com.welvorix.dpsiplib.Core_Service;
import com.welvorix.dpsiplib.SipCallback;
import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.SipUser;
import com.welvorix.dpsiplib.utils.MediaPlayerUtil;
import com.welvorix.dpsiplib.utils.VibratorUtil;
import com.google.gson.Gson;

import java.io.File;

import timber.log.Timber;

/**
 * SIP callout & controller
 *
 */
public class VideoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VideoActivity";
    /**
     * Intent extra key for the remote user name; if it is absent, initCall fails and onCreate
     * finishes at once.
     */
    public static final String EXTRA_REMOTE_USER = "remote_user";
    /**
     * True only when the intent mode is STATE_CALLING; it decides whether onCreate dials or rings
     * and whether the answer buttons are shown, and a STATE_INCOMING event resets it to false.
     */
    private boolean outgoing = false;
    private KeyguardManager keyguardManager = null;
    private SurfaceView videoSurface = null;
    private ImageView captureImage = null;
    private TextView labelText = null;
    private TextView middleLabel;
    private LinearLayout speakerLayout = null;
    private LinearLayout hangupLayout = null;
    private LinearLayout videoLayout = null;
    private SipClient sipClient = null;
    private CallConfig callConfig = null;
    /**
     * Snapshot file whose path arrives with EVENT_CAPTURE; hangUp deletes it and sets it back to
     * null.
     */
    private File captureFile = null;
    private AudioManager audioManager = null;
    /**
     * Music stream volume saved by showMedia before it raises the volume for the ringtone, and
     * restored by hideMedia.
     */
    private int savedVolume = 0;
    private BroadcastReceiver homeKeyReceiver = null;
    /**
     * End-of-call alert; it is dismissed in onDestroy, or when a new ring arrives while this
     * screen is still open.
     */
    private AlertDialog dialog = null;
    private SipServiceConnection serviceConnection = null;
    private Core_Service coreService = null;
    /**
     * Created during activity construction on the main thread, so every runnable posted to it runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Timings in milliseconds passed to VibratorUtil.vibrate, with repeat index 0 in showMedia.
     */
    private final long[] vibratePattern = new long[]{0, 1000L, 1000L};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.tag(TAG).d("----------------------------onCreate");
        super.onCreate(savedInstanceState);
        // initCall must run before the views are built, because initViews hands the surface to
        // callConfig; when it fails, the early return keeps any view code from running.
        if (initCall()) {
            setTranslucentStatus();
            keepScreenOn();
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_callout);
        } else {
            finish();
            return;
        }
        initViews();
        // Runs after initViews, because it resizes videoSurface and captureImage, which
        // findViewById only fills in there.
        resizeViews();
        SystemBarTintUtil.setStatusBarColor(this, R.color.c_F6F6F6, true);
        SystemBarTintUtil.setStatusBarDarkFont(this, true);
        // An outgoing call is dialed at once with callConfig, which already holds the surface; an
        // incoming call only rings until a button is pressed.
        if (outgoing) {
            sipClient.makeCall(callConfig);
        } else {
            showMedia();
        }
    }

    /**
     * 根据屏幕宽度进行缩放View大小
     */
    private void resizeViews() {
        // Optional JSON of VideoParamBean; when it is missing or empty, the layout keeps its own
        // sizes.
        String param = getIntent().getStringExtra(CoreService.VIDEO_PARAM_KEY);
        if (null != param && !param.equals("")) {
            Gson gson = new Gson();
            VideoParamBean videoParamBean = gson.fromJson(param, VideoParamBean.class);
            FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
            videoLayoutParams.width = videoParamBean.screenWidth;
            // The height is three quarters of the width, with integer division done first: 1080
            // gives 270*3 = 810, and 1082 also gives 810 because the remainder is dropped. The
            // cast needs FrameLayout parents, or a ClassCastException is thrown.
            videoLayoutParams.height = videoParamBean.screenWidth / 4 * 3;
            videoSurface.setLayoutParams(videoLayoutParams);

            FrameLayout.LayoutParams captureLayoutParams = (FrameLayout.LayoutParams) captureImage.getLayoutParams();
            captureLayoutParams.width = videoParamBean.screenWidth;
            captureLayoutParams.height = videoParamBean.screenWidth / 4 * 3;
            captureImage.setLayoutParams(captureLayoutParams);
        }

    }

    /**
     * Wakes the display and shows the call over the lock screen; releaseScreenOn clears exactly
     * the same four flags when a call ends.
     */
    private void keepScreenOn() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
    }

    @Override
    protected void onStart() {
        Timber.tag(TAG).d("----------------------------onStart");
        // The receiver and the binding are created on each onStart and released on each onStop, so
        // they always come in pairs.
        homeKeyReceiver = new HomeKeyReceiver();
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent callService = new Intent(this, CoreService.class);
        serviceConnection = new SipServiceConnection();
        // Binding is asynchronous, so coreService stays null until onServiceConnected runs.
        bindService(callService, serviceConnection, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Timber.tag(TAG).d("----------------------------onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Timber.tag(TAG).d("----------------------------onStop");
        try {
            // coreService may still be null if the connection never completed before the stop.
            if (coreService != null) {
                coreService.unregisterCallback(sipCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (serviceConnection != null) {
            // unbindService does not call onServiceDisconnected, which is why the callback is
            // unregistered explicitly above.
            unbindService(serviceConnection);
        }
        serviceConnection = null;
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        homeKeyReceiver = null;
        // Stopping the screen always hangs up and silences the ringtone and vibration, whether or
        // not the call was answered.
        hangUp();
        hideMedia();
        VibratorUtil.cancel();
        MediaPlayerUtil.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Timber.tag(TAG).d("----------------------------onDestroy");
        // Dismissed here so the alert window is not left attached to a destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @TargetApi(19)
    private void setTranslucentStatus() {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices skip it.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void initViews() {
        videoSurface = findViewById(R.id.monitor_surface_video);
        // The surface must be set before makeCall or answerCall uses callConfig.
        callConfig.setSurfaceView(videoSurface);

        hangupLayout = findViewById(R.id.ll_monitor_hangup);
        hangupLayout.setOnClickListener(this);
        middleLabel = findViewById(R.id.tv_middle);

        videoLayout = findViewById(R.id.ll_monitor_video);
        videoLayout.setOnClickListener(this);
        videoLayout.setClickable(true);

        speakerLayout = findViewById(R.id.ll_monitor_speaker);
        speakerLayout.setOnClickListener(this);
        speakerLayout.setClickable(true);
        // An outgoing call cannot be answered, so only the hang-up control stays visible.
        if (outgoing) {
            videoLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.GONE);
        } else {
            videoLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
        }

        labelText = findViewById(R.id.tv_label);
        captureImage = findViewById(R.id.monitor_iv_capture);
        // captureFile is still null here, so this call only makes the placeholder image visible
        // while the call is not ready.
        updateCaptureImage();
    }

    private boolean initCall() {
        sipClient = SipClient.getInstance();
        callConfig = new CallConfig(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = getIntent();
        // STATE_INCOMING: incoming call (default), STATE_CALLING: outgoing call
        int mode = intent.getIntExtra(SipClient.VIDEO_MODE_EXTRA, SipClient.STATE_INCOMING);
        // A missing mode extra counts as an incoming call.
        outgoing = mode == SipClient.STATE_CALLING;
        String remote = intent.getStringExtra(EXTRA_REMOTE_USER);
        if (remote == null) {
            // With no remote user, any current call is hung up and false makes onCreate finish.
            hangUp();
            return false;
        }
        // The SipUser is built from the remote name plus fixed arguments, passed on as they are.
        callConfig.sipUser = new SipUser(remote, "stlx", 1);
        return true;
    }

    private void updateCaptureImage() {
        // The snapshot is shown only before the video is ready; after that, the surface shows the
        // live picture.
        if (!sipClient.isCallReady()) {
            captureImage.setVisibility(View.VISIBLE);
            // The file is decoded only when it exists and is a regular file; otherwise the image
            // keeps its current content.
            if (captureFile != null && captureFile.exists() && captureFile.isFile()) {
                captureImage.setImageBitmap(BitmapFactory.decodeFile(captureFile
                        .getAbsolutePath()));
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only key-up is consumed, so the default back handling never finishes the screen;
                // hangUp ends the call, and the screen stays open until a call-end event or a stop
                // closes it.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hangUp();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_monitor_video:
                // autoAnswer marks a video answer; the STATE_CALL_READY handler reads it to reveal
                // the surface after a delay.
                callConfig.autoAnswer = true;
                if (sipClient.isCallReady()) {
                    videoSurface.setVisibility(View.VISIBLE);
                    Timber.tag(TAG).d("onCall: true");
                }
                // The label changes and the ringing stops only when answerCall succeeds, but the
                // controls below are updated either way.
                if (sipClient.answerCall(callConfig)) {
                    labelText.setText(getResources().getText(
                            R.string.monitor_videoing));
                    hideMedia();
                }
                hangupLayout.setClickable(true);
                middleLabel.setText(R.string.monitor_hangup);
                captureImage.setVisibility(View.GONE);
                break;
            case R.id.ll_monitor_speaker:
                // A voice answer keeps autoAnswer false, so STATE_CALL_READY never reveals the
                // video, and a fixed background replaces the snapshot.
                callConfig.autoAnswer = false;
                captureImage.setVisibility(View.VISIBLE);
                captureImage.setImageResource(R.mipmap.mj_yuyinbeij);
                hangupLayout.setClickable(true);
                middleLabel.setText(R.string.monitor_hangup);
                if (sipClient.answerCall(callConfig)) {
                    labelText.setText(getResources().getText(
                            R.string.monitor_speakering));
                    hideMedia();
                }
                break;
            case R.id.ll_monitor_hangup:
            case R.id.monitor_btn_back:
                // hangUp alone does not close the screen, so finish is called as well.
                hangUp();
                finish();
                break;
            default:
                break;
        }
    }

    private void hangUp() {
        sipClient.hangUp();
        // Deleting the snapshot on each hang-up keeps a later call from showing an old file.
        if (captureFile != null) {
            captureFile.delete();
            captureFile = null;
        }
    }

    private void showMedia() {
        Timber.tag(TAG).d("----------------------------showMedia");
        // Rings only while the client reports a call in progress. If the tone is already playing,
        // it returns early so savedVolume is not overwritten with the raised level.
        if (sipClient.isInCall()) {
            if (MediaPlayerUtil.isPlaying()) {
                return;
            }
            savedVolume = MediaPlayerUtil.getStreamVolume(audioManager,
                    AudioManager.STREAM_MUSIC);
            Timber.tag(TAG).d("----------------------------STREAM_MUSIC %s", savedVolume);
            // The music stream is set to the ring stream's level, and the original is kept in
            // savedVolume.
            float maxVolume = MediaPlayerUtil.getVolume(audioManager,
                    AudioManager.STREAM_RING);
            MediaPlayerUtil.setVolume(audioManager, AudioManager.STREAM_MUSIC, maxVolume);
            VibratorUtil.vibrate(this, vibratePattern, 0);
            MediaPlayerUtil.play(this, R.raw.ringin, true);
        } else if (!sipClient.isCallReady()) // the call is not established
        {
            // With no call in progress and none established, there is nothing to answer, so the
            // screen closes.
            finish();
        }
    }

    private void hideMedia() {
        Timber.tag(TAG).d("----------------------------hideMedia");
        // Acts only while the tone plays, so restoring the volume pairs with showMedia and a
        // second call does nothing.
        if (!MediaPlayerUtil.isPlaying()) {
            return;
        }
        Timber.tag(TAG).d("----------------------------STREAM_MUSIC %s", savedVolume);
        MediaPlayerUtil.setVolume(audioManager, AudioManager.STREAM_MUSIC,
                savedVolume);
        VibratorUtil.cancel();
        MediaPlayerUtil.stop();
    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                Timber.tag(TAG).d("----------------------------ACTION_CLOSE_SYSTEM_DIALOGS");
                // Closing system dialogs, such as with the home key, ends the call only while the
                // lock screen is up; on an unlocked device it is ignored.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    hangUp();
                    finish();
                }
            }
        }
    }

    /**
     * A single shared instance, so a later STATE_INCOMING event can cancel a pending delayed
     * finish with removeCallbacks.
     */
    private Runnable finishRunnable = () -> finish();

    private class SipServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.tag(TAG).e("----------------------------onServiceDisconnected");
            try {
                // Assumes onServiceConnected has already set coreService.
                coreService.unregisterCallback(sipCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.tag(TAG).d("----------------------------onServiceConnected");
            // The binder from CoreService is a factory, and the SIP interface is looked up from it
            // by name.
            BinderFactoryAIDL binderFactoryAIDL = BinderFactoryAIDL.Stub.asInterface(service);
            try {
                // The SIP service is reached through a factory binder under BinderPool.SIP_SERVICE_NAME.
                coreService = Core_Service.Stub.asInterface(binderFactoryAIDL.getBinder(BinderPool.SIP_SERVICE_NAME));
                // From here on, sipCallback receives events until onStop unregisters it.
                coreService.registerCallback(sipCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // For incoming calls a snapshot is requested from the peer; it arrives as EVENT_CAPTURE
            // with a file path.
            if (!outgoing) {
                // send Capture request to server
                sipClient.sendCaptureRequest(sipClient.getPeerName());
            }
        }
    }

    /**
     * AIDL stub; its methods are called on a binder thread, so each one posts its work to the UI
     * thread.
     */
    private SipCallback.Stub sipCallback = new SipCallback.Stub() {
        @Override
        public void onCallEvent(int category, int code, String info) throws RemoteException {
            VideoActivity.this.runOnUiThread(() -> {
            switch (category) {
                case SipClient.EVENT_CAPTURE: // capture image received
                    Timber.tag(TAG).i("----------------------------FLAG_RECEIVE_CAPTURE -->%s", info);
                    // info carries the path of the received snapshot file.
                    captureFile = new File(info);
                    updateCaptureImage();
                    break;
                case SipClient.EVENT_UNLOCK: // unlock result
                    Timber.tag(TAG).i("----------------------------FLAG_RESULT_UNLOCK");
                    // Only code 0x01 shows the unlock-success alert. It is a local dialog,
                    // separate from the field, and closes itself after 1000 ms.
                    if (code == 0x01 && !VideoActivity.this.isFinishing()) {
                        final AlertDialog dialog = new AlertDialog.Builder(VideoActivity.this)
                                .setTitle(getString(R.string.dialog_alert_title))
                                .setMessage(
                                        getString(R.string.monitor_unlock_success))
                                .setCancelable(true).create();
                        dialog.show();
                        VideoActivity.this.handler.postDelayed(dialog::dismiss, 1000L);
                    }
                    break;
                case SipClient.EVENT_CALL: // call state
                    switch (code) {
                        case SipClient.STATE_INCOMING: // incoming call ringing
                            Timber.tag(TAG).i("----------------------------CALL_RING_CALLIN");
                            // A ring while this screen is still open reuses it for the new call:
                            // the old end alert and the pending finish are cleared, and the mode
                            // switches to incoming. If there is no call, it hangs up instead.
                            if (sipClient.isInCall()) {
                                if (dialog != null && !isFinishing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                outgoing = false;
                                handler.removeCallbacks(finishRunnable);
                                break;
                            } else {
                                VideoActivity.this.hangUp();
                            }
                            break;
                        case SipClient.STATE_CALLING: // outgoing call ringing
                            Timber.tag(TAG).i("----------------------------CALL_RING_CALLOUT");
                            break;
                        case SipClient.STATE_CALL_READY: // call established
                            Timber.tag(TAG).i("----------------------------CALL_READY");
                            // For a video answer, hang-up is disabled and the snapshot hidden.
                            // 2000 ms later the surface is shown if the call is still ready, and
                            // hang-up is enabled again.
                            if (callConfig.autoAnswer) {
                                handler.postDelayed(() -> {
                                    if (sipClient.isCallReady()) {
                                        videoSurface.setVisibility(View.VISIBLE);
                                    }
                                    hangupLayout.setClickable(true);
                                }, 2000L);
                                hangupLayout.setClickable(false);
                                captureImage.setVisibility(View.INVISIBLE);
                            }
                            // Restores the screen flags, which an earlier end of call may have
                            // cleared.
                            keepScreenOn();
                            break;
                        case SipClient.STATE_BUSY: // busy
                        case SipClient.STATE_CALL_ENDED:
                        case SipClient.STATE_CALL_UNKNOWN:
                            // STATE_BUSY shows the busy text; the other two both show the offline text.
                            String msg = code == SipClient.STATE_BUSY ? getString(R.string.monitor_busy)
                                    : getString(R.string.monitor_offline);
                            Timber.tag(TAG).i("----------------------------CALL_HANGUP");
                            // On any end the video is hidden and an alert is shown whose OK
                            // finishes the screen. Ringing stops, the screen flags are cleared,
                            // the call is hung up, and finishRunnable closes the screen after 2000
                            // ms even if the alert is never answered.
                            videoSurface.setVisibility(View.INVISIBLE);
                            if (!isFinishing()) {
                                dialog = new AlertDialog.Builder(VideoActivity.this)
                                        .setTitle(getString(R.string.dialog_alert_title))
                                        .setMessage(msg).setCancelable(true)
                                        .setPositiveButton(getString(R.string.scan_ok),
                                                (dialog, which) -> {
                                                    VideoActivity.this.finish();
                                                }).create();
                                dialog.show();
                            }
                            hideMedia();
                            releaseScreenOn();
                            VideoActivity.this.hangUp();
                            VideoActivity.this.handler.postDelayed(finishRunnable, 2000L);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            });
        }

        @Override
        public int getCallbackId() throws RemoteException {
            // Returns this stub's own hash code as its callback id.
            return sipCallback.hashCode();
        }

        @Override
        public void onAccountState(int code, String info) throws RemoteException {
            // Account state changes are only logged and do not change the screen.
            VideoActivity.this.runOnUiThread(() -> {
                switch (code) {
                    case SipClient.STATE_LOGIN_START:
                        Timber.tag(TAG).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_START");
                        break;
                    case SipClient.STATE_ONLINE:
                        Timber.tag(TAG).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_SUCCESS");
                        break;
                    case SipClient.STATE_OFFLINE:
                        Timber.tag(TAG).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_FAIL %s", info);
                        break;
                    case SipClient.STATE_LOGOUT:
                        Timber.tag(TAG).d("FLAG_STATE_ACCOUNT ACCOUNT_LOGOUT");
                        break;
                    default:
                        break;
                }
            });
        }
    };
}
