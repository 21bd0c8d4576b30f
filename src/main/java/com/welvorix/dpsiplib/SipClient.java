/*
 * Singleton facade over a SIP service: it starts and stops the service, logs a user in and out,
 * places, answers and ends calls, and sends text messages to a remote user. App requests pass a
 * shared 2000 ms operation lock and checks on a bit set of state flags before reaching the service
 * instance. Results come back as broadcasts, SIP observer callbacks and message-helper results,
 * and most of them pass through dispatchStateChange, which updates the flags and forwards an
 * event/state pair to the app's Handler. The app needs init before login, and login before
 * makeCall or answerCall, since those checks depend on flags that the callbacks set.
 */
package com.welvorix.dpsiplib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.welvorix.dpsiplib.broadcast.MsgCallbackReceiver;
import com.welvorix.dpsiplib.broadcast.Msgcallback;
import com.welvorix.dpsiplib.message.DP600MessageAdapter;
import com.welvorix.dpsiplib.message.MessageAdapter;
import com.welvorix.dpsiplib.message.MessageHelper;
import com.welvorix.dpsiplib.message.OnSipMessageReceivedListener;
import com.welvorix.dpsiplib.pjsua.DPSipObserver;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.MyFunction;
import com.welvorix.dpsiplib.utils.NetworkUtil;
import com.welvorix.dpsiplib.utils.PowerUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class SipClient implements Msgcallback,
        OnSipMessageReceivedListener,
        DPSipObserver.DPSipInterface {
    /**
     * service lifecycle
     */
    public static final int EVENT_SERVICE = 1001;
    /**
     * network connectivity
     */
    public static final int EVENT_NETWORK = 1002;
    /**
     * sip account login/logout
     */
    public static final int EVENT_LOGIN = 1003;
    /**
     * sip call lifecycle
     */
    public static final int EVENT_CALL = 1004;
    /**
     * low level msg event
     */
    public static final int EVENT_CAPTURE = 1005;
    /**
     * low level msg event
     */
    public static final int EVENT_UNLOCK = 1006;

    /**
     * sip service init
     */
    public static final int STATE_INIT_START = 2001;
    /**
     * sip service init success
     */
    public static final int STATE_INIT_DONE = 2002;
    /**
     * sip service exit
     */
    public static final int STATE_UNINIT_DONE = 2003;
    /**
     * no network connection
     */
    public static final int STATE_NO_NETWORK = 2004;
    /**
     * sip account login, transition state
     */
    public static final int STATE_LOGIN_START = 2005;
    /**
     * sip account logon success
     */
    public static final int STATE_ONLINE = 2006;
    /**
     * sip account logon fail
     */
    public static final int STATE_OFFLINE = 2007;
    /**
     * sip account logout
     */
    public static final int STATE_LOGOUT = 2008;
    /**
     * call outgoing, ringing
     */
    public static final int STATE_CALLING = 2009;
    /**
     * a new INVITE received
     */
    public static final int STATE_INCOMING = 2010;
    /**
     * a call is ready to send or receive RTP, state play or incall
     */
    public static final int STATE_CALL_READY = 2011;
    /**
     * 200 OK SENT OR RECEIVED
     */
    public static final int STATE_CALL_CONNECTING = 2012;
    /**
     * call ended with a busy reason
     */
    public static final int STATE_BUSY = 2013;
    /**
     * call terminate by manually reject or remote disconnect
     */
    public static final int STATE_CALL_ENDED = 2014;
    /**
     * any other call state
     */
    public static final int STATE_CALL_UNKNOWN = 2015;

    public static final String VIDEO_MODE_EXTRA = "video_mode";
    public static final String REMOTE_USER_EXTRA = "remote_user";
    /**
     * Created on the first getInstance call; the constructor registers this object with
     * DPSipObserver, so this one instance receives the call callbacks.
     */
    private static SipClient instance;
    /**
     * Call-state strings that onError compares against; BUSY_HERE_REASON is matched in
     * onStateChanged.
     */
    private final String CALLING_STATE = "CALLING";
    private final String EARLY_STATE = "EARLY";
    private final String CONNECTING_STATE = "CONNECTING";
    private final String CONFIRMED_STATE = "CONFIRMED";
    private final String BUSY_HERE_REASON = "Busy Here";
    /**
     * Holds the application context from init weakly, so this singleton does not keep it alive;
     * every use must handle get() returning null.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Target of every message built in dispatchStateChange and of postEvent; while null, events
     * are dropped.
     */
    private Handler handler = null;
    private MsgCallbackReceiver receiver = null;
    private AudioManager audioManager = null;
    /**
     * User of the last accepted login; login compares it by reference to skip a repeat, and
     * relogin proceeds if it is set.
     */
    private SipUser currentUser = null;
    /**
     * Caller of the latest incoming call, set by onIncomingMessage and moved into the CallConfig
     * by answerCall.
     */
    private SipUser incomingUser = null;
    private PowerUtils powerUtils = new PowerUtils();
    /**
     * Config of the active call; change it only through setCallConfig so the CallObserver moves
     * with it.
     */
    private CallConfig callConfig = null;
    private final CallObserver callObserver;
    private final MessageObserver messageObserver;
    private final MessageHelper messageHelper;
    /**
     * init flag
     */
    private final int FLAG_INIT = 1;
    /**
     * sip service is ready flag
     */
    private final int FLAG_SERVICE_READY = 1 << 1;
    /**
     * login flag
     */
    private final int FLAG_LOGGED_IN = 1 << 2;
    /**
     * in call flag
     */
    private final int FLAG_IN_CALL = 1 << 3;
    /**
     * outgoing flag
     */
    private final int FLAG_CALL_PENDING = 1 << 4;
    /**
     * call connecting
     */
    private final int FLAG_CALL_STARTING = 1 << 5;
    /**
     * play or incall
     */
    private final int FLAG_CALL_READY = 1 << 6;
    /**
     * speakerphone state applied from config
     */
    private final int FLAG_SPEAKER_ON = 1 << 7;
    /**
     * video state applied from config
     */
    private final int FLAG_VIDEO_MODE = 1 << 8;
    /**
     * SurfaceView is visible
     */
    private final int FLAG_PREVIEW_VISIBLE = 1 << 9;
    /**
     * value used as logical flags
     */
    private int flags = 0;

    /**
     * minimum interval between two accepted operations
     */
    private final long LOCK_INTERVAL_MILLIS = 2000;
    /**
     * time of the latest accepted operation
     */
    private long lastOperationTime = 0;
    /**
     * Posted 3000 ms after a no-internet broadcast; if any network is up it retries relogin, which
     * still passes the operation lock and login checks.
     */
    private Runnable networkCheckTask = () -> {
        if (NetworkUtil.getNetworkState(contextRef.get()) != 0) {
            boolean isSuccess = relogin();
            DPLog.logInfo("receive CONNECTIVITY_ACTION, start relogin " + isSuccess + " state " + NetworkUtil.getNetworkState(contextRef.get()));
        }
    };

    /**
     * Wires the callbacks: DPSipObserver reports call events here, MessageHelper gets
     * MessageObserver for outgoing sends and reports results to onSipMessageReceived, and
     * DP600MessageAdapter is the format until setMessageAdapter replaces it.
     */
    private SipClient() {
        callObserver = new CallObserver();
        messageObserver = new MessageObserver();
        messageHelper = new MessageHelper(messageObserver);
        DPSipObserver.getInstance().setListener(this);
        setMessageAdapter(new DP600MessageAdapter());
        messageHelper.setListener(this);
    }

    public static SipClient getInstance() {
        if (instance == null) {
            instance = new SipClient();
        }
        return instance;
    }

    /**
     * The handler receives messages whose what is an EVENT_ constant, arg1 a STATE_ constant (or
     * 1/0 for message and door results) and obj a reason or payload.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Detaches the CallObserver from the previous config before attaching it to the new one, so
     * only the active config holds it; null just detaches.
     */
    private void setCallConfig(CallConfig config) {
        if (config != null) {
            if (callConfig != null) {
                callConfig.clearCallObserver(callObserver);
            }
            config.setCallObserver(callObserver);
        } else if (callConfig != null) {
            callConfig.clearCallObserver(callObserver);
        }

        callConfig = config;
    }

    /**
     * True when any bit of flag is set; each flag constant is a single positive bit, so the > 0
     * test is exact.
     */
    private boolean hasFlag(int flag) {
        return ((flag & flags) > 0);
    }

    /**
     * Example: flags 0b101 with FLAG_LOGGED_IN (0b100) cleared gives 0b001; setting it again gives
     * 0b101.
     */
    private void setFlag(int flag, boolean isSet) {
        if (isSet) {
            flags = flag | flags;
        } else {
            flags = ~flag & flags;
        }
    }

    /**
     * When the service instance is gone it first dispatches STATE_UNINIT_DONE, which clears the
     * ready and init flags and notifies the handler, so this returns false and init can run again.
     */
    public boolean isServiceReady() {
        if (DPSipService.getInstance() == null) {
            dispatchStateChange(EVENT_SERVICE, STATE_UNINIT_DONE, "service killed");
        }

        return hasFlag(FLAG_SERVICE_READY);
    }

    public boolean isLoggedIn() {
        return hasFlag(FLAG_LOGGED_IN);
    }

    public boolean isInCall() {
        return hasFlag(FLAG_IN_CALL);
    }

    public boolean isCallReady() {
        return hasFlag(FLAG_CALL_READY);
    }

    public MessageHelper getMessageHelper() {
        return messageHelper;
    }

    public void setMessageAdapter(MessageAdapter adapter) {
        messageHelper.setAdapter(adapter);
    }

    /**
     * A pending incoming caller takes priority; after answerCall clears it, the name comes from
     * the active CallConfig's user.
     */
    public String getPeerName() {
        if (incomingUser != null) {
            return incomingUser.getUsername();
        }

        if (callConfig != null && callConfig.sipUser != null) {
            return callConfig.sipUser.getUsername();
        }

        return null;
    }

    /**
     * accepts at most one operation per LOCK_INTERVAL_MILLIS
     */
    private boolean tryAcquireOperationLock() {
        // Example: accepted at 10000 ms, a request at 11500 ms sees 1500 ms and is refused; one at
        // 12001 ms sees 2001 ms, is accepted and restarts the window.
        long now = System.currentTimeMillis();
        if (now - lastOperationTime > LOCK_INTERVAL_MILLIS) {
            lastOperationTime = now;
            return true;
        } else {
            DPLog.logAtLevel(Log.DEBUG, "requestOperationLock fail, wait after " + (now - lastOperationTime) + " millis.");
            return false;
        }
    }

    /**
     * Zero lets the next tryAcquireOperationLock succeed, since current epoch millis are far above
     * 2000; dispatchStateChange calls this on every state change.
     */
    private void releaseOperationLock() {
        lastOperationTime = 0;
    }

    /**
     * registers the broadcast receiver and starts the sip service
     */
    public boolean init(Context context, String serverAddr) {
        // The weak context reference is replaced on every call, even when init then returns false.
        Context appCtx = context.getApplicationContext();
        this.contextRef = new WeakReference<>(appCtx);
        // Returns false once FLAG_INIT is set, which lasts from STATE_INIT_START until
        // STATE_UNINIT_DONE.
        if (appCtx != null && !hasFlag(FLAG_INIT)) {
            // An existing service instance counts as success; no receiver is registered and no
            // event is sent.
            if (DPSipService.getInstance() != null) {
                return true;
            }
            MyFunction.serverAddress = serverAddr;
            // The receiver is built with this object as its Msgcallback, so its broadcasts arrive
            // in onIntentReceived.
            receiver = new MsgCallbackReceiver(this);
            receiver.addAction("android.intent.action.SCREEN_ON");
            receiver.addAction("android.intent.action.SCREEN_OFF");
            receiver.addAction("android.intent.action.USER_PRESENT");
            receiver.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            appCtx.registerReceiver(receiver, receiver.getFilter());

            Intent intent = new Intent("android.intent.action.MAIN");
            appCtx.startService(intent.setClass(appCtx, DPSipService.class));
            // FLAG_INIT is set at once; FLAG_SERVICE_READY only follows when onIntentReceived sees
            // the start-service action.
            dispatchStateChange(EVENT_SERVICE, STATE_INIT_START, "start init");
            return true;
        }

        return false;
    }

    /**
     * Without a live context nothing can be unregistered or stopped, so it reports success. Flags
     * are not cleared here; that happens on the stop-service action or when isServiceReady finds
     * no service.
     */
    public boolean destroy() {
        Context ctx = contextRef == null ? null : contextRef.get();
        if (ctx == null) {
            return true;
        }

        if (receiver != null) {
            ctx.unregisterReceiver(receiver);
            receiver = null;
        }

        if (DPSipService.getInstance() != null) {
            Intent intent = new Intent("android.intent.action.MAIN");
            ctx.stopService(intent.setClass(ctx, DPSipService.class));
        }
        return true;
    }

    public boolean killApp() {
        Runtime.getRuntime().gc();
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }

    /**
     * Sends a bare event with no state or payload and, unlike dispatchStateChange, leaves flags
     * and the operation lock untouched.
     */
    public void postEvent(int event) {
        DPLog.logAtLevel(Log.VERBOSE, "sendMessage, handler " + handler);
        if (handler != null) {
            handler.sendEmptyMessage(event);
        }
    }

    /**
     * Each call resets the operation lock, adjusts flags for the event/state pair, then notifies
     * the handler even when no flag changed, as for EVENT_NETWORK, STATE_CALL_UNKNOWN or the 1/0
     * states of message results.
     */
    private void dispatchStateChange(int event, int state, Object obj) {
        releaseOperationLock();
        switch (event) {
            case EVENT_SERVICE:
                if (state == STATE_INIT_START) {
                    setFlag(FLAG_INIT, true);
                } else if (state == STATE_INIT_DONE) {
                    setFlag(FLAG_SERVICE_READY, true);
                } else if (state == STATE_UNINIT_DONE) {
                    setFlag(FLAG_SERVICE_READY, false);
                    setFlag(FLAG_INIT, false);
                }
                break;

            case EVENT_NETWORK:
                break;

            case EVENT_LOGIN:
                // Login start, logout and offline all clear the logged-in flag, so makeCall,
                // answerCall and sendRemoteMessage refuse until STATE_ONLINE arrives.
                if (state == STATE_LOGIN_START
                        || state == STATE_LOGOUT
                        || state == STATE_OFFLINE) {
                    setFlag(FLAG_LOGGED_IN, false);
                } else if (state == STATE_ONLINE) {
                    setFlag(FLAG_LOGGED_IN, true);
                }
                break;

            case EVENT_CALL:
                // Outgoing calls set both pending and in-call; incoming ones set only in-call, the
                // combination answerCall requires.
                if (state == STATE_CALLING) {
                    setFlag(FLAG_CALL_PENDING, true);
                    setFlag(FLAG_IN_CALL, true);
                } else if (state == STATE_INCOMING) {
                    setFlag(FLAG_IN_CALL, true);
                } else if (state == STATE_CALL_READY) {
                    setFlag(FLAG_CALL_READY, true);
                } else if (state == STATE_CALL_CONNECTING) {
                    setFlag(FLAG_CALL_STARTING, true);
                } else if (state == STATE_BUSY
                        || state == STATE_CALL_ENDED) {
                    setFlag(FLAG_CALL_PENDING, false);
                    setFlag(FLAG_IN_CALL, false);
                    setFlag(FLAG_CALL_STARTING, false);
                    setFlag(FLAG_CALL_READY, false);
                }
                break;

            default:
                break;
        }
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = event;
            msg.arg1 = state;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * Needs a CallConfig with an Activity; otherwise returns false without touching audio.
     */
    private boolean setSpeakerphone(boolean isOn) {
        DPLog.logAtLevel(Log.VERBOSE, "setSpeakerphoneOn " + isOn);
        Activity activity = callConfig == null ? null : callConfig.getActivity();
        if (activity == null) {
            return false;
        }

        if (isOn) {
            // The AudioManager is fetched on first use and reused afterwards.
            if (audioManager == null) {
                Context ctx = contextRef.get();
                if (ctx == null) {
                    return false;
                }

                audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.setSpeakerphoneOn(true);
        } else {
            // If the speaker was never turned on there is no audio state to restore.
            if (audioManager == null) {
                return true;
            }

            audioManager.setSpeakerphoneOn(false);
            // Switching off routes audio to the earpiece, binds the activity's volume keys to the
            // voice-call stream and sets in-call audio mode.
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE,
                    AudioManager.ROUTE_ALL);
            if (activity != null) {
                activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        return true;
    }

    /**
     * After the lock, context, service and network checks, a different user triggers logout of the
     * current session, a STATE_LOGIN_START event and a service login with the username; the
     * outcome arrives later as the online or offline broadcast.
     */
    public boolean login(SipUser user) {
        if (user == null) {
            return false;
        }

        if (!tryAcquireOperationLock()) {
            return false;
        }

        Context ctx = contextRef.get();
        if (ctx == null) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no context");
            return false;
        }

        if (DPSipService.getInstance() == null) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no service");
            return false;
        }

        // State 0 means no connection; both a login-offline and a no-network event are sent.
        if (NetworkUtil.getNetworkState(ctx) == 0) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no connected");
            dispatchStateChange(EVENT_NETWORK, STATE_NO_NETWORK, "");
            return false;
        }

        // The same SipUser object as the last login counts as done; an equal but separate object
        // logs in again.
        if (currentUser == user) {
            return true;
        }

        // This call has just taken the lock, so it is reset to let logout pass its own lock check.
        releaseOperationLock();
        logout();

        dispatchStateChange(EVENT_LOGIN, STATE_LOGIN_START, "method start login");
        currentUser = user;
        DPSipService.getInstance().login(user.getUsername());
        return true;
    }

    /**
     * Proceeds if a previous user exists or the logged-in flag is set; no username is passed to
     * the service.
     */
    public boolean relogin() {
        if (!hasFlag(FLAG_LOGGED_IN) && currentUser == null) {
            return false;
        }

        if (!tryAcquireOperationLock()) {
            return false;
        }

        Context ctx = contextRef.get();
        if (ctx == null) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no context");
            return false;
        }

        if (DPSipService.getInstance() == null) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no service");
            return false;
        }

        if (NetworkUtil.getNetworkState(ctx) == 0) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "no connected");
            dispatchStateChange(EVENT_NETWORK, STATE_NO_NETWORK, "");
            return false;
        }

        dispatchStateChange(EVENT_LOGIN, STATE_LOGIN_START, "method start relogin");
        DPSipService.getInstance().relogin();
        return true;
    }

    /**
     * currentUser is cleared before the service is asked, so a failed logout still forgets the
     * user; STATE_LOGOUT is sent only when the service reports success.
     */
    public boolean logout() {
        if (!tryAcquireOperationLock()) {
            return false;
        }

        // The lock is taken first, so a refused logout on a logged-out client still consumes the
        // 2000 ms window.
        if (!hasFlag(FLAG_LOGGED_IN)) {
            return false;
        }

        boolean ret = false;
        if (DPSipService.getInstance() != null) {
            currentUser = null;
            ret = DPSipService.getInstance().logout();
            if (ret) {
                dispatchStateChange(EVENT_LOGIN, STATE_LOGOUT, "method logout");
            }
        }

        return ret;
    }

    /**
     * Valid only for a ringing incoming call: logged in, in-call set by STATE_INCOMING, with no
     * outgoing call pending and no media ready.
     */
    public boolean answerCall(CallConfig config) {
        if (!tryAcquireOperationLock()) {
            return false;
        }

        if (!hasFlag(FLAG_LOGGED_IN)
                || !hasFlag(FLAG_IN_CALL)
                || hasFlag(FLAG_CALL_PENDING)
                || hasFlag(FLAG_CALL_READY)) {
            return false;
        }

        // The caller's user moves into the config and is cleared here, so getPeerName then reads
        // it from the config.
        config.sipUser = incomingUser;
        setCallConfig(config);
        incomingUser = null;
        // Requires a SurfaceView in the config; the service is given its holder.
        DPSipService.getInstance().answerCall(callConfig.getSurfaceView().getHolder(), true, callConfig.autoAnswer);
        return true;
    }

    /**
     * Refused while any call is active or pending, or when the target username is empty.
     */
    public boolean makeCall(CallConfig config) {
        if (!tryAcquireOperationLock()) {
            return false;
        }

        if (!hasFlag(FLAG_LOGGED_IN)
                || hasFlag(FLAG_IN_CALL)
                || hasFlag(FLAG_CALL_READY)
                || hasFlag(FLAG_CALL_PENDING)) {
            return false;
        }

        String username = config.sipUser.getUsername();
        if (username == null || username.length() == 0) {
            return false;
        }

        // Set before the service is asked, so a second makeCall is refused even before
        // STATE_CALLING arrives.
        setFlag(FLAG_CALL_PENDING, true);

        setCallConfig(config);

        // If the weak context was cleared, the activity's application context replaces it for the
        // wake lock.
        Context ctx = contextRef.get();
        if (ctx == null) {
            ctx = callConfig.getActivity().getApplicationContext();
            contextRef = new WeakReference<>(ctx);
        }
        DPSipService.getInstance().makeCall(username, callConfig.getSurfaceView().getHolder());
        // The wake lock taken here is released in onStateChanged.
        powerUtils.acquireWakeLock(ctx);
        return true;
    }

    /**
     * Skips the lock and flag checks; call flags and the wake lock are cleared only when
     * onStateChanged runs.
     */
    public boolean hangUp() {
        setSpeakerphone(false);
        setCallConfig(null);
        DPSipService.getInstance().hangup();
        DPSipService.getInstance().releaseCall();
        return true;
    }

    /**
     * Allowed only during a call; the message carries EVENT_CAPTURE as its flag, so its result
     * reaches the handler as that event via onSipMessageReceived.
     */
    public boolean sendCaptureRequest(String sipUser) {
        if (hasFlag(FLAG_IN_CALL) || hasFlag(FLAG_CALL_READY)) {
            MessageHelper.SipMessage msg = new MessageHelper.SipMessage(SipClient.EVENT_CAPTURE,
                    "msg_capture", 5000L);
            return messageHelper.sendMessage(sipUser, msg, null);
        }

        return false;
    }

    public String getCapturePath() {
        return DPSipService.getStoragePath("capture") + File.separator + "capture.jpg";
    }

    /**
     * Sent without checking call state; its result returns as EVENT_UNLOCK, the same event the
     * door broadcasts report with state 1 or 0.
     */
    public boolean unlockDoor(String sipUser) {
        MessageHelper.SipMessage msg = new MessageHelper.SipMessage(SipClient.EVENT_UNLOCK,
                "msg_unlock", 5000L);
        return messageHelper.sendMessage(sipUser, msg, null);
    }

    /**
     * called by MessageHelper through MessageObserver
     */
    private boolean sendRemoteMessage(String remoteUser, String strPayload) {
        // Each send takes the operation lock, so a message within 2000 ms of any accepted
        // operation is dropped and returns false.
        if (!tryAcquireOperationLock()) {
            return false;
        }

        if (!hasFlag(FLAG_LOGGED_IN)) {
            return false;
        }

        if (remoteUser == null) {
            return false;
        }

        DPSipService.getInstance().sendMessage(strPayload, remoteUser);

        return true;
    }

    /**
     * Goes through MessageHelper, which reaches the service via MessageObserver.dispatchMessage
     * and sendRemoteMessage.
     */
    public void sendMessage(String remoteid, String message) {
        messageHelper.dispatchMsg(this, remoteid, message);
    }

    @Override
    public void onSipMessageReceived(MessageHelper.Result result) {
        if (result == null) {
            DPLog.logAtLevel(Log.VERBOSE, "onSipMessageReceived Result==null");
            return;
        }
        // Example: a capture result with CODE_OK gives event EVENT_CAPTURE and state 1; a result
        // without a message gives event -1, which changes no flags but still reaches the handler.
        int event = result.message == null ? -1 : result.message.flag;
        Log.i("aa", "onSipMessageReceived " + result.resultCode);
        dispatchStateChange(event, (result.resultCode == MessageHelper.Result.CODE_OK ? 1 : 0), result.payload);
    }

    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        DPLog.logAtLevel(Log.VERBOSE, "SipClient receive action " + action);

        // Service start/stop actions drive FLAG_SERVICE_READY; the online and offline actions
        // drive FLAG_LOGGED_IN.
        if ("com.action.welvorix.startService".equals(action)) {
            dispatchStateChange(EVENT_SERVICE, STATE_INIT_DONE, "init finish");
        } else if ("com.action.welvorix.stopService".equals(intent.getAction())) {
            dispatchStateChange(EVENT_SERVICE, STATE_UNINIT_DONE, "uninit finish");
        } else if ("com.welvorix.offline.pjsua2.noInternet".equals(action)) {
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, intent.getStringExtra("reason"));
            // Skipped when no handler is set. Removing first keeps a single pending
            // retry, 3000 ms after the latest broadcast.
            if (handler != null) {
                handler.removeCallbacks(networkCheckTask);
                handler.postDelayed(networkCheckTask, 3000);
            }
        } else if ("com.welvorix.online.pjsua2".equals(action)) {
            dispatchStateChange(EVENT_LOGIN, STATE_ONLINE, "");
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // This dispatch also resets the operation lock, so the relogin just after it is not
            // refused by an earlier operation.
            dispatchStateChange(EVENT_LOGIN, STATE_OFFLINE, "connectivity change");
            int netWorkState = NetworkUtil.getNetworkState(contextRef.get());
            if (netWorkState != 0) {
                boolean isSuccess = relogin();
                DPLog.logInfo("receive CONNECTIVITY_ACTION, start relogin " + isSuccess + " state " + NetworkUtil.getNetworkState(contextRef.get()));
            }
        } else if ("com.welvorix.receive.capture".equals(action)) {
            postEvent(EVENT_CAPTURE);
        } else if ("com.action.welvorix.opendoor.success".equals(action)) {
            // Door results use 1 for success and 0 for failure as the state value.
            dispatchStateChange(EVENT_UNLOCK, 1, "door open");
        } else if ("com.action.welvorix.opendoor.fail".equals(action)) {
            dispatchStateChange(EVENT_UNLOCK, 0, "unlock fail");
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {

        }
    }

    @Override
    public void onIncomingMessage(String remoteUser) {
        // Records the caller's name as given, keeps the device awake while it rings, and sets
        // FLAG_IN_CALL via STATE_INCOMING so answerCall can proceed.
        DPLog.logAtLevel(Log.VERBOSE, "IncomingCall call " + remoteUser);
        incomingUser = new SipUser(remoteUser);
        Context context = contextRef.get();
        if (context != null) {
            powerUtils.acquireWakeLock(context);
        }
        dispatchStateChange(EVENT_CALL, STATE_INCOMING, "new call in");
    }

    @Override
    public void onStateChanged(String reason) {
        // Teardown runs before the event is sent, so the handler sees speaker off, no config, no
        // pending caller and the wake lock released.
        DPLog.logAtLevel(Log.VERBOSE, "callingEnd reason " + reason);
        setSpeakerphone(false);

        setCallConfig(null);

        incomingUser = null;

        powerUtils.releaseWakeLock();

        // Only the exact reason "Busy Here" maps to STATE_BUSY; both states clear all call flags.
        if (BUSY_HERE_REASON.equals(reason)) {
            dispatchStateChange(EVENT_CALL, STATE_BUSY, reason);
        } else {
            dispatchStateChange(EVENT_CALL, STATE_CALL_ENDED, reason);
        }
    }

    @Override
    public void onClose() {
        DPLog.logAtLevel(Log.VERBOSE, "callingStart");
        // Without a config nothing is dispatched and FLAG_CALL_READY stays clear. With one, the
        // config is applied and the service's surface callback attached before STATE_CALL_READY; a
        // missing SurfaceView skips only the surface work.
        if (callConfig == null) {
            return;
        }
        SurfaceView sv = callConfig.getSurfaceView();
        if (sv != null) {
            callObserver.applyCallConfig();
            sv.getHolder().addCallback(DPSipService.getInstance().getSurfaceCallback());
            sv.setRotation(0.0f);
        }
        dispatchStateChange(EVENT_CALL, STATE_CALL_READY, "call ready");
    }

    @Override
    public void onError(String state) {
        DPLog.logAtLevel(Log.VERBOSE, "callingstate " + state);
        // Example: "CALLING" sends STATE_CALLING, "CONNECTING" sends STATE_CALL_CONNECTING,
        // "EARLY" and "CONFIRMED" send nothing, and any other string goes out as
        // STATE_CALL_UNKNOWN with that string as its object.
        if (CALLING_STATE.equals(state)) {
            dispatchStateChange(EVENT_CALL, STATE_CALLING, state);
        } else if (EARLY_STATE.equals(state)) {
        } else if (CONNECTING_STATE.equals(state)) {
            dispatchStateChange(EVENT_CALL, STATE_CALL_CONNECTING, "start call");
        } else if (CONFIRMED_STATE.equals(state)) {
        } else {
            dispatchStateChange(EVENT_CALL, STATE_CALL_UNKNOWN, state);
        }
    }

    /**
     * Lets MessageHelper reach the private sendRemoteMessage; the private constructor means only
     * SipClient creates one.
     */
    public class MessageObserver {
        private MessageObserver() {
        }

        public boolean dispatchMessage(String user, String msg) {
            return sendRemoteMessage(user, msg);
        }
    }

    /**
     * Attached to the active CallConfig by setCallConfig; the speaker, video and preview flags
     * record what was last applied, so only changes reach the device.
     */
    public final class CallObserver {
        /**
         * applies the CallConfig settings that changed since they were last applied
         */
        public void syncCallConfig() {
            // Example: audioEnabled true with FLAG_SPEAKER_ON clear turns the speaker on and sets
            // the flag; a second call then changes nothing. autoAnswer drives whether the
            // SurfaceView is visible.
            if (callConfig != null) {
                if (callConfig.audioEnabled != hasFlag(FLAG_SPEAKER_ON)) {
                    setSpeakerphone(callConfig.audioEnabled);
                    setFlag(FLAG_SPEAKER_ON, callConfig.audioEnabled);
                }
                if (callConfig.videoEnabled != hasFlag(FLAG_VIDEO_MODE)) {
                    DPSipService.getInstance().setVideoMode(callConfig.videoEnabled ? 1 : 0);
                    setFlag(FLAG_VIDEO_MODE, callConfig.videoEnabled);
                }
                if (callConfig.autoAnswer != hasFlag(FLAG_PREVIEW_VISIBLE)) {
                    SurfaceView sv = callConfig.getSurfaceView();
                    if (sv != null) {
                        // The lambda reads the captured config's autoAnswer when it runs on the
                        // view's thread, not when it is posted.
                        final CallConfig config = callConfig;
                        sv.post(() -> sv.setVisibility(config.autoAnswer
                                ? View.VISIBLE : View.INVISIBLE));
                    }
                    setFlag(FLAG_PREVIEW_VISIBLE, callConfig.autoAnswer);
                }
            }
        }

        /**
         * Applies every setting unconditionally and records it; callConfig must be non-null, which
         * onClose checks. The preview flag is recorded without changing the view's visibility.
         */
        private void applyCallConfig() {
            setSpeakerphone(callConfig.audioEnabled);
            setFlag(FLAG_SPEAKER_ON, callConfig.audioEnabled);

            DPSipService.getInstance().setVideoMode(callConfig.videoEnabled ? 1 : 0);
            setFlag(FLAG_VIDEO_MODE, callConfig.videoEnabled);

            setFlag(FLAG_PREVIEW_VISIBLE, callConfig.autoAnswer);
        }
    }
}
