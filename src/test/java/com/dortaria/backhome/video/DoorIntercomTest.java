package com.dortaria.backhome.video;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.ImageView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.UserUtil;
import com.welvorix.dpsiplib.BinderFactoryAIDL;
import com.welvorix.dpsiplib.CoreService;
import com.welvorix.dpsiplib.Core_Service;
import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.service.DPSipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua2.DoorStation;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The door intercom from the home screen: the service logged in, monitoring, an incoming call, the keep-alive alarms. */
public class DoorIntercomTest extends AppTestSupport {
    private Application app;
    private DoorStation station;
    private ServiceController<CoreService> core;
    private ServiceController<DPSipService> sip;
    private IBinder coreBinder;

    @Before
    public void setUpIntercom() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // fresh singletons of the SIP library for each test
        clearStatic(SipClient.class, "instance");
        clearStatic(MonitorActivity.class, "instance");
        DoorStation.reset();
        station = DoorStation.install("001");
        loginAs(PARENT);
        UserUtil.saveUserPhone(PARENT);
        // the system's part: bindService reaches the one CoreService
        core = Robolectric.buildService(CoreService.class).create();
        coreBinder = core.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), coreBinder);
    }

    @After
    public void tearDownIntercom() {
        if (sip != null) {
            sip.destroy();
        }
        core.destroy();
        DoorStation.reset();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The next service (started == true) or activity started, of the given class; others are skipped. */
    private Intent started(Class<?> type, boolean service) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            for (Intent i; (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The parent opens the app's home screen: the intercom service starts and the account logs in. */
    private void homeWithIntercom() {
        launch(MainActivity.class, new Intent());
        core.withIntent(started(CoreService.class, true)).startCommand(0, 1);
        sip = Robolectric.buildService(DPSipService.class, started(DPSipService.class, true)).create();
        waitFor("SIP account logged in", () -> SipClient.getInstance().isLoggedIn());
    }

    private static boolean showsPicture(ImageView view) {
        return view.isShown() && view.getDrawable() != null;
    }

    private static String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The monitor screen that Core_Service.register opens for door station "1" (SIP user "001"). */
    private MonitorActivity openMonitor() throws Exception {
        Core_Service api = Core_Service.Stub.asInterface(BinderFactoryAIDL.Stub.asInterface(coreBinder).getBinder("impl_sip"));
        assertTrue(api.register("1", "阳光幼儿园 大门"));
        return launch(MonitorActivity.class, started(MonitorActivity.class, false));
    }

    @Test
    public void parentMonitorsTheDoorStationAndOpensTheLock() throws Exception {
        homeWithIntercom();
        MonitorActivity monitor = openMonitor();
        assertShows(monitor, "门口监视");
        assertShows(monitor, "阳光幼儿园 大门");
        waitFor("the door station answers", station::isInCall);

        assertTrue("the unlock button is there", monitor.findViewById(R.id.monitor_btn_openlock).isShown());
        monitor.findViewById(R.id.monitor_btn_openlock).performClick();
        waitFor("the door opens", () -> station.getUnlockCount() == 1);
        waitFor("unlock success shown", () -> dialogMessage().equals("开锁成功"));

        monitor.findViewById(R.id.monitor_btn_hangup).performClick();
        waitFor("the call ends", () -> !station.isInCall());
        assertTrue(monitor.isFinishing());
    }

    @Test
    public void aBusyDoorStationIsReportedAndTheMonitorCloses() throws Exception {
        homeWithIntercom();
        station.setBusy(true);
        MonitorActivity monitor = openMonitor();
        waitFor("busy shown", () -> dialogMessage().equals("对方忙，请稍后再试"));
        waitFor("the monitor closes", monitor::isFinishing);
        assertFalse(station.isInCall());
    }

    @Test
    public void incomingCallRingsShowsTheSnapshotIsAnsweredAndHungUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        homeWithIntercom();
        assertTrue(station.ring());
        Intent intent = started(VideoActivity.class, false);
        assertEquals("001", intent.getStringExtra("remote_user"));

        VideoActivity call = launch(VideoActivity.class, intent);
        assertTrue("rings", com.welvorix.dpsiplib.utils.MediaPlayerUtil.isPlaying());
        ImageView capture = call.findViewById(R.id.monitor_iv_capture);
        waitFor("the door's snapshot shown", () -> showsPicture(capture));

        call.findViewById(R.id.ll_monitor_video).performClick();
        waitFor("the call is answered", station::isInCall);
        assertFalse("ringing stops", com.welvorix.dpsiplib.utils.MediaPlayerUtil.isPlaying());
        assertShows(call, "视频通话中");

        call.findViewById(R.id.ll_monitor_hangup).performClick();
        waitFor("the call ends", () -> !station.isInCall());
        assertTrue(call.isFinishing());
    }

    @Test
    public void keepAliveAlarmsAreReceivedAndLogTheAccountInAgain() throws Exception {
        homeWithIntercom();
        assertTrue(SipClient.getInstance().logout());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // each alarm (action_timeTick, action_idle) restarts the service
            alarm.operation.send();
            core.withIntent(started(CoreService.class, true)).startCommand(0, 2);
        }
        waitFor("the account logged in again", () -> SipClient.getInstance().isLoggedIn());
    }
}
