package com.dortaria.backhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.util.UserUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh backend stand-in on the app's configured port for each test, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /** The port of the app's base URL setting (R.string.base_url), where each test starts the backend stand-in. */
    public static int PORT;
    public static final String PARENT = "13800000001";
    public static final String TEACHER = "13800000002";
    public static final String PASSWORD = "123456";

    @Before
    public void startBackend() {
        PORT = android.net.Uri.parse(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        StubServer running = StubServer.get(PORT);
        if (running != null) {
            running.stop();
        }
        StubServer.start(PORT);
    }

    /** What earlier tests leave in static state: screens registered on the app-wide bus, sticky events, FileProvider roots. */
    @Before
    public void clearEventBus() {
        java.util.Map<Object, ?> subscribers = org.robolectric.util.ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        EventBus.getDefault().removeAllStickyEvents();
        // FileProvider keeps the roots it resolved in a static cache; each test has its own storage folders
        java.util.Map<?, ?> roots = org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache");
        roots.clear();
    }

    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    /** Closes the test's screens, so that their polls and requests stop with the test, then the backend. */
    @After
    public void stopBackend() {
        for (ActivityController<?> controller : SCREENS) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that finished itself may refuse some steps
            }
        }
        SCREENS.clear();
        StubServer running = StubServer.get(PORT);
        if (running != null) {
            running.stop();
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // the screen's timers (countdowns, delayed posts) run on the main looper's clock: let it move on
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The next activity that this one started (waits for it). */
    public static Intent nextStarted(Activity from) {
        Intent[] found = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), () -> {
            found[0] = shadowOf(from).getNextStartedActivity();
            return found[0] != null;
        });
        return found[0];
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    public static <A extends Activity> A launch(Intent intent, Class<A> type) {
        return launch(type, intent);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** All texts shown on the screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void assertShows(Activity activity, String text) {
        waitFor("'" + text + "' on " + activity.getClass().getSimpleName(), () -> {
            for (String t : texts(activity)) {
                if (t.contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Calls the backend stand-in directly (for test hooks under /stub/ and for logging in a user). */
    public static JsonObject backend(String method, String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                return new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs a seeded user in the way LoginActivity stores it: token, checked flag, user, guide already seen. */
    public static String loginAs(String phone) {
        JsonObject login = backend("GET", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD);
        assertTrue(login.toString(), login.get("code").getAsInt() == 0);
        String token = login.getAsJsonObject("data").get("token").getAsString();
        GlobalTokenHolder.setToken(token);
        UserUtil.saveUserChecked(login.getAsJsonObject("data").get("isCheck").getAsBoolean());
        UserUtil.setUserLogin(true);
        JsonObject detail = backend("GET", "/api/v1/user/detail?token=" + token);
        UserUtil.saveUserInfoJSON(new com.google.gson.Gson().fromJson(detail.get("data"), UserInfo.class));
        com.dortaria.lib.base.util.SPUtil.put(org.robolectric.RuntimeEnvironment.getApplication(), "is_guide", false);
        return token;
    }
}
