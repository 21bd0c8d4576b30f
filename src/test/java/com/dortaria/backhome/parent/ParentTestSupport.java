package com.dortaria.backhome.parent;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.common.CropImageActivity;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.util.UserRoleHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the parent screens' tests: clicks by text, lists, dialogs, the avatar picker, the home grid, babies. */
public abstract class ParentTestSupport extends AppTestSupport {

    /** The first visible view under root showing exactly this text (waits for it). */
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
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView v = find(((ViewGroup) view).getChildAt(i), text);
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
        tap(v);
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

    /**
     * Grants camera and storage, puts a PNG on the external storage, then (after `openPicker`) picks it
     * in the image picker and confirms the crop screen; the host gets both results.
     */
    public static void pickAndCropAvatar(Activity host, Runnable openPicker) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        writePicture("baby.png", 64, 64, Color.RED);
        openPicker.run();
        MultiImageSelectorActivity picker = follow(host, MultiImageSelectorActivity.class);
        GridView[] grid = new GridView[1]; // shown once it has cells
        waitFor("pictures listed", () -> (grid[0] = find(picker.getWindow().getDecorView(), GridView.class)) != null
                && grid[0].getAdapter().getCount() >= 2);
        grid[0].performItemClick(null, 1, 1); // 0 is the camera cell
        returnResult(host, picker);
        CropImageActivity crop = follow(host, CropImageActivity.class);
        click(crop, "确定");
        returnResult(host, crop);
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
