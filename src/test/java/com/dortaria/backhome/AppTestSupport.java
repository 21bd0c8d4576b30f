package com.dortaria.backhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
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

    /** What earlier tests leave in static state: screens on the app-wide bus, sticky events, the app's activity stack, FileProvider roots. */
    @Before
    public void clearEventBus() {
        java.util.Map<Object, ?> subscribers = org.robolectric.util.ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        EventBus.getDefault().removeAllStickyEvents();
        com.dortaria.lib.base.MyActivityManager.getInstance().finishAllActivities();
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
        // the screen's timers (countdowns, delayed posts) run on the main looper's clock: let it move on
        waitFor(what, condition, () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)));
    }

    /** Runs what reaches the main looper (network answers) until the condition holds, without moving its clock. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        waitFor(what, condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    private static void waitFor(String what, BooleanSupplier condition, Runnable step) {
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
            step.run();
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

    /** Starts the activity that `from` started (checking its class) and returns it. */
    public static <A extends Activity> A follow(Activity from, Class<A> type) {
        Intent next = nextStarted(from);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return launch(type, next);
    }

    /** Hands the finished child's result back to the parent, as the system does. */
    public static void returnResult(Activity parent, Activity child) {
        waitFor(child.getClass().getSimpleName() + " finishing", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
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

    /** All texts a dialog shows. */
    public static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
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

    /** The first view of this type under view (itself included), or null. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V v = find(((ViewGroup) view).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The list's row views are laid out only when measured: lay the window out again. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 6000);
    }

    /** The list row (a direct child of a RecyclerView) showing the text (waits for it). */
    public static View row(Activity activity, String text) {
        View[] found = new View[1];
        waitFor("a list row showing '" + text + "'", () -> {
            layout(activity);
            found[0] = rowIn(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View rowIn(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            for (View p = view; p.getParent() instanceof View; p = (View) p.getParent()) {
                if (p.getParent() instanceof RecyclerView) {
                    return p;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = rowIn(((ViewGroup) view).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps a list row the way a finger does (for lists that watch touches rather than clicks). */
    public static void tap(View row) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps row `position` of a list that reacts through an OnItemTouchListener (a real touch, down then up). */
    public static void tapRow(RecyclerView list, int position) {
        waitFor("row " + position, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
            return list.getLayoutManager() != null && list.getLayoutManager().findViewByPosition(position) != null;
        });
        tap(list.getLayoutManager().findViewByPosition(position));
    }

    /** Touches a view in its middle (down, then up). */
    public static void touch(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks a view of the dialog shown last, once a showing dialog has it (a loading dialog may come first). */
    public static void clickInDialog(int viewId) {
        waitFor("a dialog with the view", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
    }

    /** Sets the showing picker dialog's columns (in order: option index, or each column's value) and confirms. */
    public static void pick(int... values) {
        waitFor("a picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        for (int i = 0; i < values.length; i++) {
            NumberPicker p = pickers.get(i);
            int old = p.getValue();
            p.setValue(values[i]);
            NumberPicker.OnValueChangeListener l = shadowOf(p).getOnValueChangeListener();
            if (l != null) {
                l.onValueChange(p, old, values[i]);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectPickers(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Writes a one-colour PNG of this size to DCIM/name on the external storage and returns the file. */
    public static File writePicture(String name, int width, int height, int color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The screen's 用户协议 link opens the web page screen on a page the stand-in serves. */
    public static void assertAgreementLinkOpensTheAgreement(Activity screen) throws Exception {
        screen.findViewById(R.id.tv_protocol).performClick();
        Intent web = nextStarted(screen);
        assertEquals(com.dortaria.backhome.common.web.WebViewActivity.class.getName(), web.getComponent().getClassName());
        HttpURLConnection page = (HttpURLConnection) new URL(
                ((com.dortaria.backhome.common.web.WebViewParameter) web.getSerializableExtra("parameters")).url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (java.util.Scanner body = new java.util.Scanner(page.getInputStream(), "UTF-8")) {
            assertTrue(body.useDelimiter("\\A").next().contains("<title>用户协议</title>"));
        }
    }

    /** Calls the backend stand-in directly (for test hooks under /stub/ and for logging in a user). */
    public static JsonObject backend(String method, String pathAndQuery) {
        return backend(method, pathAndQuery, null);
    }

    /** Calls the backend stand-in with a JSON body (none if null); the answer must be 200. */
    public static JsonObject backend(String method, String pathAndQuery, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(method + " " + pathAndQuery, 200, c.getResponseCode());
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

    /** Logs a seeded user in on the backend only (the app keeps its own login) and returns the token. */
    public static String tokenOf(String phone) {
        return backend("POST", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD)
                .getAsJsonObject("data").get("token").getAsString();
    }

    /** Logs a seeded user in the way LoginActivity stores it: token, checked flag, user, guide already seen. */
    public static String loginAs(String phone) {
        JsonObject login = backend("POST", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD);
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
