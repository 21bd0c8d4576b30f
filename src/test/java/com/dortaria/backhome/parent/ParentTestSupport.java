package com.dortaria.backhome.parent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the parent screens' tests: clicks by text, lists, dialogs, results and pictures. */
public abstract class ParentTestSupport extends AppTestSupport {

    /** The first visible view showing exactly this text (waits for it). */
    public static TextView textView(View root, String text) {
        TextView[] found = new TextView[1];
        waitFor("view '" + text + "'", () -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = find(group.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static void click(Activity activity, String text) {
        textView(activity.getWindow().getDecorView(), text).performClick();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The list row at this adapter position, once the list shows at least that many rows. */
    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        waitFor("row " + position, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static int rowCount(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    public static Dialog latestDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The content of the showing dialog that shows this text (waits for it). */
    public static View dialogWith(String text) {
        View[] found = new View[1];
        waitFor("a dialog showing '" + text + "'", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                    found[0] = d.getWindow().getDecorView();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Sets the picker dialog's columns (in order) and confirms. */
    public static void pick(int... values) {
        waitFor("a picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        java.util.List<NumberPicker> pickers = new java.util.ArrayList<>();
        collectPickers(root, pickers);
        for (int i = 0; i < values.length; i++) {
            pickers.get(i).setValue(values[i]);
            NumberPicker.OnValueChangeListener l = shadowOf(pickers.get(i)).getOnValueChangeListener();
            if (l != null) {
                l.onValueChange(pickers.get(i), 0, values[i]);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void collectPickers(View view, java.util.List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Starts the activity that `from` started (as Robolectric would) and returns it. */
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
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static void grantCameraAndStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A small PNG on the device's external storage, where the image picker looks. */
    public static File writePicture(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Logs in a seeded user on the backend only (the app keeps its own login) and returns the token. */
    public static String tokenOf(String phone) {
        return backend("GET", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD)
                .getAsJsonObject("data").get("token").getAsString();
    }

    /** The baby's detail as the home screen holds it (what UserRoleHelper.handleOptionClick gets). */
    public static com.dortaria.backhome.parent.api.result.BabyDetailResponse.DataBean babyDetail(String token, int babyId) {
        JsonObject detail = ok(backend("GET", "/api/v1/baby/" + babyId + "/detail?token=" + token));
        return new com.google.gson.Gson().fromJson(detail.get("data"),
                com.dortaria.backhome.parent.api.result.BabyDetailResponse.DataBean.class);
    }

    /** Taps a grid item on the home screen the way SchoolFragment does, and opens what it starts. */
    public static <A extends Activity> A fromGrid(int userType, int position, String token, int babyId,
                                                  boolean kindergarten, Class<A> type) {
        Activity home = launch(Activity.class, new Intent());
        com.dortaria.backhome.util.UserRoleHelper.handleOptionClick(home, userType, position,
                babyId == 0 ? null : babyDetail(token, babyId), kindergarten);
        return follow(home, type);
    }

    /** POSTs a JSON body to the backend stand-in. */
    public static JsonObject postJson(String pathAndQuery, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
            try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new com.google.gson.JsonParser().parse(in.next()).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the list row (a direct child of the list) that shows this text, as a finger would. */
    public static void tapRow(RecyclerView list, String text) {
        View v = textView(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The image picker's grid. */
    public static android.widget.GridView findGrid(View view) {
        if (view instanceof android.widget.GridView) {
            return (android.widget.GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView g = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JsonObject ok(JsonObject response) {
        if (response.get("code").getAsInt() != 0) {
            throw new AssertionError(response.toString());
        }
        return response;
    }
}
