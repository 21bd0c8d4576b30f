package com.dortaria.backhome.parent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.common.CropImageActivity;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.util.UserRoleHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the parent screens' tests: clicks by text, lists, dialogs, pickers, results and pictures. */
public abstract class ParentTestSupport extends AppTestSupport {

    /** The first visible view under root showing exactly this text (waits for it). */
    public static TextView textView(View root, String text) {
        TextView[] found = new TextView[1];
        waitFor("view '" + text + "'", () -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    private static <V extends View> V find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text == null ? view instanceof GridView : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (V) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V v = find(((ViewGroup) view).getChildAt(i), text);
            if (v != null) {
                return v;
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

    /** The list row at this adapter position, once the (tall) list shows it. */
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

    /** Taps the list row that shows this text, as a finger would (for touch-listener lists). */
    public static void tapRow(RecyclerView list, String text) {
        View v = textView(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Sets the showing picker dialog's columns (in order) and confirms. */
    public static void pick(int... values) {
        waitFor("a picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        for (int i = 0; i < values.length; i++) {
            pickers.get(i).setValue(values[i]);
            NumberPicker.OnValueChangeListener l = shadowOf(pickers.get(i)).getOnValueChangeListener();
            if (l != null) {
                l.onValueChange(pickers.get(i), 0, values[i]);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectPickers(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectPickers(((ViewGroup) view).getChildAt(i), out);
        }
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

    /**
     * Grants camera and storage, puts a PNG on the external storage, then (after `openPicker`) picks it
     * in the image picker and confirms the crop screen; the host gets both results.
     */
    public static void pickAndCropAvatar(Activity host, Runnable openPicker) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "baby.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        openPicker.run();
        MultiImageSelectorActivity picker = follow(host, MultiImageSelectorActivity.class);
        GridView[] grid = new GridView[1]; // shown once it has cells
        waitFor("pictures listed", () -> (grid[0] = find(picker.getWindow().getDecorView(), null)) != null
                && grid[0].getAdapter().getCount() >= 2);
        grid[0].performItemClick(null, 1, 1); // 0 is the camera cell
        returnResult(host, picker);
        CropImageActivity crop = follow(host, CropImageActivity.class);
        click(crop, "确定");
        returnResult(host, crop);
    }

    /** Logs a seeded user in on the backend only (the app keeps its own login) and returns the token. */
    public static String tokenOf(String phone) {
        return backend("GET", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD)
                .getAsJsonObject("data").get("token").getAsString();
    }

    /** Taps a grid item on the home screen the way SchoolFragment does (with the baby's detail), opens what it starts. */
    public static <A extends Activity> A fromGrid(int userType, int position, String token, int babyId,
                                                  boolean kindergarten, Class<A> type) {
        Activity home = launch(Activity.class, new Intent());
        BabyDetailResponse.DataBean detail = babyId == 0 ? null : new Gson().fromJson(
                ok(backend("GET", "/api/v1/baby/" + babyId + "/detail?token=" + token)).get("data"), BabyDetailResponse.DataBean.class);
        UserRoleHelper.handleOptionClick(home, userType, position, detail, kindergarten);
        return follow(home, type);
    }

    /** Creates a baby (no class) for the user of this token; returns its id. */
    public static int newBaby(String token) {
        return ok(backend("POST", "/api/v1/baby/add?token=" + token + "&name=" + enc("王小虎")
                + "&gender=1&birthday=2021-06-15&relation=father")).getAsJsonObject("data").get("baby_id").getAsInt();
    }

    /** POSTs a JSON body to the backend stand-in. */
    public static JsonObject postJson(String pathAndQuery, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(in.next()).getAsJsonObject();
        }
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
