package com.dortaria.backhome;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dortaria.backhome.myself.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity with the real application class, against the
 * backend stand-in on the base URL setting's port (started here only when none is running there). It walks the way a user
 * would (splash, first-run guide, login with -Dphone / -Dpassword, default the seeded parent) and prints every screen it
 * reaches with the texts on it. Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        int port = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        if (!running(port)) {
            System.out.println("[app] no backend on port " + port + ", starting the stand-in here");
            StubServer.start(port);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        for (int step = 0; step < 10; step++) {
            settle(1500);
            print(screen);
            if (screen instanceof MainActivity) {
                break;
            }
            act(screen);
            Intent next = shadowOf(screen).getNextStartedActivity();
            for (int waited = 0; next == null && waited < 200; waited++) {
                settle(100);
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("[app] no further screen from " + screen.getClass().getSimpleName());
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    /** What a user does on a screen to move on. */
    private static void act(Activity screen) {
        if (screen instanceof StartGuideActivity) {
            ViewPager pager = screen.findViewById(R.id.vp_guide);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            long now = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        } else if (screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.et_phone)).setText(System.getProperty("phone", AppTestSupport.PARENT));
            ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", AppTestSupport.PASSWORD));
            screen.findViewById(R.id.btn_login).performClick();
        }
    }

    private static void print(Activity screen) {
        System.out.println("[app] screen " + screen.getClass().getName());
        for (String text : AppTestSupport.texts(screen)) {
            System.out.println("[app]   " + text.replace('\n', ' '));
        }
    }

    private static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private static boolean running(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v1/advert/splash").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
