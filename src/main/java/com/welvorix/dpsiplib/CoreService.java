/*
 * Android service that wraps the SipClient singleton and exposes it to other processes. onBind
 * returns a binder factory that hands out either the Core_Service stub, for login, configuration
 * and callback registration, or a Messenger binder through which a client registers to receive
 * start-activity requests. SipClient events arrive on handler, which updates the foreground
 * notification, opens a call screen for incoming calls and forwards each event to every registered
 * SipCallback and to the optional local listener. Login details and the video and notification
 * config are stored in the "user" SharedPreferences, so onStartCommand can log in again after a
 * restart.
 */
package com.welvorix.dpsiplib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.welvorix.dpsiplib.bean.VideoParamBean;
import com.welvorix.dpsiplib.broadcast.AlarmController;
import com.welvorix.dpsiplib.message.MessageAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * 核心服务<br>提供各种对外接口与回调
 */
public class CoreService extends Service {

    private SipClient sipClient = null;
    /**
     * Registered remote callbacks keyed by their own callback id; a second callback with the same
     * id replaces the first. Changes are posted to handler, so the map is only touched on the
     * handler's thread, where it is also iterated.
     */
    private SparseArray<SipCallback> callbacks = new SparseArray<>();
    /**
     * Held weakly so that setting a listener does not keep it alive; it gets login events through
     * onStatus and all other events through onEvent.
     */
    private WeakReference<OnSipCallbackListener> listenerRef = null;    //弱引用代理监听器

    private interface SipWorkflow {
        void invoke(SipCallback callback) throws RemoteException;
    }

    private static String TAG = "CoreService";
    public static final int MSG_REGISTER_CLIENT = 0x0801;
    public static final int MSG_START_ACTIVITY = 0x0901;

    private static int NOTIFICATION_ID = 8193;
    private static int JOB_ID = 8193;
    private JobScheduler jobScheduler = null;
    private AlarmController alarmController = null;

    public static final String ACTIVITY_INTENT_KEY = "activity_intent";
    public static String CHECK_ALIVE_KEY = "check_alive";
    public static String LOGIN_USER_KEY = "login_user";
    public static String LOGIN_IPPORT_KEY = "login_ipport";
    public static String VIDEO_PARAM_KEY = "videoparam";
    public static String VIDEO_EXTERNAL_KEY = "videoexternal";
    /**
     * Messenger of the client that last sent MSG_REGISTER_CLIENT; while it is set and alive,
     * startActivity sends intents to that client instead of launching them itself.
     */
    private WeakReference<Messenger> clientMessengerRef = null;

    /**
     * Account of the current login. It is written before login work is posted, so the init-done
     * event can log in with it once SipClient finishes initializing.
     */
    private final User user = new User();

    private BinderFactoryAIDL.Stub binder = new BinderFactoryAIDL.Stub() {
        @Override
        public IBinder getBinder(String binderCode) throws RemoteException {
            IBinder iBinder = null;
            // Any other code, including null, yields a null binder.
            if (BinderPool.SIP_SERVICE_NAME.equals(binderCode)) {
                iBinder = coreServiceBinder;
            } else if (BinderPool.ACTIVITY_SERVICE_NAME.equals(binderCode)) {
                iBinder = messenger.getBinder();
            }
            return iBinder;
        }
    };

    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only registration messages are handled; a registration without replyTo keeps the
            // earlier client.
            if (msg.what == MSG_REGISTER_CLIENT) {
                if (msg.replyTo != null) {
                    clientMessengerRef = new WeakReference<>(msg.replyTo);
                }
            }
            super.handleMessage(msg);
        }
    });

    /**
     * Service API returned for SIP_SERVICE_NAME. Its methods run on binder threads, so work
     * touching SipClient or callbacks is posted to handler, while the user field is written
     * directly.
     */
    private Core_Service.Stub coreServiceBinder = new Core_Service.Stub() {
        @Override
        public void setConfig(String json) throws RemoteException {
            VideoParamBean videoParamBean = null;
            // Malformed JSON is logged and dropped, and input that parses to null is not saved
            // either, so only parseable config replaces the stored one.
            try {
                videoParamBean = new Gson().fromJson(json, VideoParamBean.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (videoParamBean == null) {
                return;
            }
            saveUserPref(VIDEO_PARAM_KEY,json);
        }

        @Override
        public void registerCallback(final SipCallback listener) throws RemoteException {
            if (listener != null) {
                // Posted rather than applied here because binder calls arrive on binder threads,
                // while callbacks is iterated on the handler's thread.
                handler.post(() -> {
                    try {
                        callbacks.put(listener.getCallbackId(), listener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @Override
        public void unregisterCallback(final SipCallback listener) throws RemoteException {
            if (listener != null) {
                handler.post(() -> {
                    try {
                        callbacks.remove(listener.getCallbackId());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @Override
        public boolean login(String account, String serverIp) throws RemoteException {
            user.account = account;
            // Example of a first login while SipClient is not ready: init runs here, SipClient
            // later reports EVENT_SERVICE with STATE_INIT_DONE, and handler then sets the message
            // adapter and logs in with user.account. The method returns true without waiting for
            // the result.
            handler.post(() -> {
                saveUserPref(LOGIN_USER_KEY, account);
                saveUserPref(LOGIN_IPPORT_KEY,serverIp);
                if (!sipClient.isServiceReady()) {
                    sipClient.init(CoreService.this, serverIp);
                } else {
                    setupMessageAdapter();
                    sipClient.login(new SipUser(account));
                }
            });
            return true;
        }

        @Override
        public boolean isRunning() throws RemoteException {
            // Clears the account, then posts logout and writes null for the saved login, which
            // removes those keys, so onStartCommand finds no account to log in again.
            user.account = null;
            handler.post(() -> {
                sipClient.logout();
                saveUserPref(LOGIN_USER_KEY, null);
                saveUserPref(LOGIN_IPPORT_KEY,null);
            });
            return true;
        }

        @Override
        public String getVersion() throws RemoteException {
            // Returns the account last set by login, or null when none is set.
            return user.account;
        }

        @Override
        public boolean register(String peerName, String externalData) throws RemoteException {
            // Opens the call screen in STATE_CALLING mode from the saved config; returns false
            // when no intent could be built, for example when no config was saved.
            String config = getUserPref(VIDEO_PARAM_KEY);
            Intent intent = buildCallIntent(SipClient.STATE_CALLING, config, peerName, externalData);
            if (intent != null) {
                startActivity(intent);
            }
            return intent != null;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return sipClient.isLoggedIn();
        }

        @Override
        public boolean isReady() throws RemoteException {
            return sipClient.isServiceReady();
        }
    };

    /**
     * Runs on the looper of the thread that creates the service. SipClient delivers its events
     * here after setHandler in onCreate: what is the event kind, arg1 the state and obj an
     * optional detail.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case SipClient.EVENT_SERVICE:
                    // Logs in only if an account was given before init finished; otherwise the
                    // client stays initialized but logged out.
                    if (msg.arg1 == SipClient.STATE_INIT_DONE && user.account != null) {
                        setupMessageAdapter();
                        sipClient.login(new SipUser(user.account));
                    }
                    break;
                case SipClient.EVENT_LOGIN:
                    switch (msg.arg1) {
                        case SipClient.STATE_LOGIN_START:
                            updateForeground(false);
                            Log.e(TAG, "FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_START");
                            break;
                        case SipClient.STATE_ONLINE:
                            updateForeground(true);
                            Log.e(TAG, "FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_SUCCESS " + user.account);
                            break;
                        case SipClient.STATE_OFFLINE:
                            updateForeground(false);
                            Log.e(TAG, "FLAG_STATE_ACCOUNT ACCOUNT_LOGIN_FAIL " + msg.obj);
                            break;
                        case SipClient.STATE_LOGOUT:
                            stopForegroundNotification();
                            Log.e(TAG, "FLAG_STATE_ACCOUNT ACCOUNT_LOGOUT");
                            break;
                    }
                    // msg.obj + "" turns a null obj into the string "null" for both callbacks and
                    // the listener.
                    callOnSipCallback(new SipWorkflow() {
                        @Override
                        public void invoke(SipCallback callback) throws RemoteException {
                            callback.onAccountState(msg.arg1, msg.obj + "");
                        }
                    });
                    notifyListener(msg.what,msg.arg1,msg.obj+"");
                    break;
                case SipClient.EVENT_CALL:
                    switch (msg.arg1) {
                        case SipClient.STATE_CALLING:
                            break;
                        case SipClient.STATE_INCOMING:
                            Log.e(TAG, "FLAG_STATE_CALL CALL_RING");
                            String config = getUserPref(VIDEO_PARAM_KEY);
                            // Incoming calls open the callinActivityClassName screen; if call-in
                            // is disabled or no screen can be resolved, the call is hung up.
                            Intent intent = buildCallIntent(msg.arg1, config, sipClient.getPeerName(),null);
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                sipClient.hangUp();
                            }
                            break;
                        case SipClient.STATE_CALL_CONNECTING:
                            Log.e(TAG, "FLAG_STATE_CALL CALL_START");
                            break;
                        case SipClient.STATE_BUSY:
                        case SipClient.STATE_CALL_ENDED:
                            Log.e(TAG, "FLAG_STATE_CALL CALL_FINISH");
                            break;
                        case SipClient.STATE_CALL_UNKNOWN:
                            Log.e(TAG, "FLAG_STATE_CALL CALL_FINISH " + msg.obj);
                            break;
                    }
                    callOnSipCallback(new SipWorkflow() {
                        @Override
                        public void invoke(SipCallback callback) throws RemoteException {
                            callback.onCallEvent(msg.what,msg.arg1,msg.obj+"");
                        }
                    });
                    notifyListener(msg.what,msg.arg1,msg.obj+"");
                    break;
                case SipClient.EVENT_CAPTURE:
                    Log.e(TAG, "FLAG_RECEIVE_CAPTURE");
                    callOnSipCallback(new SipWorkflow() {
                        @Override
                        public void invoke(SipCallback callback) throws RemoteException {
                            callback.onCallEvent(msg.what,msg.arg1,msg.obj+"");
                        }
                    });
                    notifyListener(msg.what,msg.arg1,msg.obj+"");
                    break;
                case SipClient.EVENT_UNLOCK:
                    Log.e(TAG, "FLAG_RESULT_UNLOCK");
                    callOnSipCallback(new SipWorkflow() {
                        @Override
                        public void invoke(SipCallback callback) throws RemoteException {
                            callback.onCallEvent(msg.what,msg.arg1,msg.obj+"");
                        }
                    });
                    notifyListener(msg.what,msg.arg1,msg.obj+"");
                    break;

            }
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void startActivity(Intent intent) {
        // When a client Messenger is registered, the intent travels in a Bundle for that client to
        // start. If sending fails, the reference is cleared and the recursive call takes the
        // PendingIntent branch, so the recursion goes at most one level deep.
        Messenger messenger = clientMessengerRef == null ? null : clientMessengerRef.get();
        if (messenger != null) {
            Message msg = Message.obtain(null, MSG_START_ACTIVITY);
            msg.replyTo = this.messenger;
            Bundle b = new Bundle();
            b.putParcelable(ACTIVITY_INTENT_KEY, intent);
            msg.setData(b);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                clientMessengerRef = null;
                startActivity(intent);
                return;
            }
            Log.e(TAG, "Messenger send start activity");
        } else {
            // The request code is drawn from 0 to 99; with FLAG_UPDATE_CURRENT, a matching
            // existing PendingIntent has its extras replaced by this intent's.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(100), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "startActivity(intent);");
        }
    }

    private void saveUserPref(String key, String value) {
        // All persisted values live in the private "user" preferences file; writing null removes
        // the key, and apply writes asynchronously.
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getUserPref(String key) {
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    public void setOnSipCallbackListener(OnSipCallbackListener listener) {
        if(listener!=null){
            listenerRef = new WeakReference<>(listener);
        }else{
            listenerRef = null;
        }
    }

    private <E> E dereference(WeakReference<E> reference) {
        return reference != null ? reference.get() : null;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateForeground(boolean success) {
        // Drops any current foreground notification first. With no stored config, or config that
        // does not parse, the service stays out of the foreground; the success flag only selects
        // between the two icon ids.
        stopForegroundNotification();
        String config = getUserPref(VIDEO_PARAM_KEY);
        if (config == null || config.equals("")) {
            return;
        }
        VideoParamBean videoParamBean = null;
        try {
            videoParamBean = new Gson().fromJson(config, VideoParamBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (videoParamBean == null) {
            return;
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= 16) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            Intent nfIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (nfIntent == null) {
                nfIntent = new Intent();
            }
            int iconId = success ? videoParamBean.notificationIconIDSuccess : videoParamBean.notificationIconIDFail;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId))
                    .setContentTitle(videoParamBean.notificationTitle)
                    .setSmallIcon(iconId)
                    .setContentText(videoParamBean.notificationContent)
                    .setWhen(System.currentTimeMillis());
            notification = builder.build();
        } else {
            // This branch always uses the success icon.
            notification = new Notification(videoParamBean.notificationIconIDSuccess, videoParamBean.notificationTitle, System.currentTimeMillis());
        }
        startForeground(NOTIFICATION_ID, notification);
    }

    private void setupMessageAdapter() {
        String config = getUserPref(VIDEO_PARAM_KEY);
        VideoParamBean videoParamBean = null;
        try {
            // The adapter class named in the config is created reflectively with its no-argument
            // constructor and handed to SipClient. Load or construction failures are only logged,
            // and no adapter is set.
            videoParamBean = new Gson().fromJson(config, VideoParamBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (videoParamBean == null) {
            return;
        }
        if (videoParamBean.messageAdapterClassName != null) {
            try {
                MessageAdapter messageAdapter = (MessageAdapter) Class.forName(videoParamBean.messageAdapterClassName).newInstance();
                sipClient.setMessageAdapter(messageAdapter);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "###onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "###onCreate");
        // SipClient events are routed to handler first, then alarms and the periodic job are
        // registered.
        sipClient = SipClient.getInstance();
        sipClient.setHandler(handler);
        alarmController = new AlarmController();
        alarmController.register(getApplicationContext());
        scheduleJob();
        super.onCreate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob() {
        if (Build.VERSION.SDK_INT >= 21) {
            jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(getPackageName(), JobSchedulerService.class.getName()));

            // Runs JobSchedulerService every 60 * 1000 = 60000 ms, only while the device is idle,
            // and keeps the job across reboots.
            builder.setPeriodic(60 * 1000);
            builder.setRequiresCharging(false);
            builder.setPersisted(true);
            builder.setRequiresDeviceIdle(true);
            jobScheduler.schedule(builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelJob() {
        // cancelAll removes every job this app has scheduled, not only JOB_ID.
        jobScheduler.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "###onStartCommand");
        // Restores a saved login after the service is started again: if an account is stored and
        // SipClient is not logged in, the local binder's login runs with the stored address.
        // Time-tick and idle alarms are rescheduled on each start, and START_NOT_STICKY means the
        // system does not recreate the service on its own after killing it.
        String user = getUserPref(LOGIN_USER_KEY);
        String ipport = getUserPref(LOGIN_IPPORT_KEY);
        if (user != null && !sipClient.isLoggedIn()) {
            try {
                coreServiceBinder.login(user,ipport);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        alarmController.scheduleTimeTick(getApplicationContext());
        alarmController.scheduleIdle(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "###onDestroy");
        // Shuts down SipClient, cancels the job and unregisters the alarms set up in onCreate.
        sipClient.destroy();
        cancelJob();
        alarmController.unregister(getApplicationContext());
        super.onDestroy();
    }

    private final class User {
        String account = null;
    }

    private Intent buildCallIntent(int callMode, String videoParams, String peerName, String external) {
        // Returns null when the config is missing or when an incoming call arrives with
        // isCallinEnable false. Incoming calls use callinActivityClassName and every other mode
        // uses monitorActivityClassName; if that name is null, the intent is built from
        // actionName. Example: STATE_CALLING with monitorActivityClassName null and actionName set
        // gives new Intent(actionName).
        VideoParamBean videoParamBean = new Gson().fromJson(videoParams, VideoParamBean.class);
        if (videoParamBean == null || (!videoParamBean.isCallinEnable && callMode == SipClient.STATE_INCOMING)) {
            return null;
        }
        String clzName = callMode == SipClient.STATE_INCOMING ? videoParamBean.callinActivityClassName : videoParamBean.monitorActivityClassName;
        Intent intent = null;
        if (clzName != null) {
            try {
                Class<?> clz = Class.forName(clzName);
                intent = new Intent(this, clz);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (intent == null) {
                    return null;
                }
            }
        } else if (videoParamBean.actionName != null) {
            intent = new Intent(videoParamBean.actionName);
        } else {
            return null;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras carry the mode, the peer name, the raw config JSON and the external data for
        // the call screen.
        intent.putExtra(SipClient.VIDEO_MODE_EXTRA, callMode);
        intent.putExtra(SipClient.REMOTE_USER_EXTRA, peerName);
        // The action becomes the current time in milliseconds, so intents built at different times
        // do not compare equal.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra(VIDEO_PARAM_KEY, videoParams);
        intent.putExtra(VIDEO_EXTERNAL_KEY, external);
        return intent;
    }

    private void callOnSipCallback(SipWorkflow workflow) {
        Log.e(TAG, "callOnSipCallback start");
        // Iterates by index over the current entries. A RemoteException from one callback, such as
        // one whose process has died, is logged and the remaining callbacks still run; failing
        // entries are not removed.
        for (int i = 0; i < callbacks.size(); i++) {
            int key = callbacks.keyAt(i);
            SipCallback listener = callbacks.get(key);
            if (listener != null) {
                try {
                    workflow.invoke(listener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "callOnSipCallback end");
    }

    private void notifyListener(int oper, int state,String msg){
        OnSipCallbackListener listener = dereference(listenerRef);
        if(listener==null)return;
        if(oper==SipClient.EVENT_LOGIN){
            listener.onStatus(oper, msg);
        }else {
            listener.onEvent(oper, state, msg);
        }
    }

    /**
     * Starts in the foreground with the shared NOTIFICATION_ID, removes that notification and
     * stops itself, all within one start command; binding to it throws.
     */
    public static class CoreHelpService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(NOTIFICATION_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
