package com.dortaria.backhome.teacher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.util.UserRoleHelper;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Helpers of the teacher's and the notices' tests: the home grid, rows of lists, other users' tokens. */
public abstract class TeacherTestSupport extends AppTestSupport {
    /** Seed teacher at the other school (a primary school). */
    public static final String SCHOOL_TEACHER = "13800000003";

    /** Taps item `position` of the teacher's home grid (kindergarten layout or not) and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A openFromGrid(int position, boolean kindergarten, Class<A> expected) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UserRoleHelper.handleOptionClick(home, 2, position, null, kindergarten);
        Intent next = nextStarted(home);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(expected, next);
    }

    /** The view with this id inside the first list row (or dialog view) that shows the text. */
    public static View inRow(View root, String text, int id) {
        View[] found = new View[1];
        waitFor("a row showing '" + text + "'", () -> {
            found[0] = rowOf(root, text, id);
            return found[0] != null;
        });
        return found[0];
    }

    public static View inRow(Activity activity, String text, int id) {
        return inRow(activity.getWindow().getDecorView(), text, id);
    }

    private static View rowOf(View view, String text, int id) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            for (View p = view; p.getParent() instanceof View; p = (View) p.getParent()) {
                View v = p.findViewById(id);
                if (v != null) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = rowOf(g.getChildAt(i), text, id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps a list row the way a finger does (the lists watch touches, not clicks). */
    public static void tap(View row) {
        View list = (View) row.getParent();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] base = new int[2];
        list.getLocationInWindow(base);
        float x = at[0] - base[0] + row.getWidth() / 2f;
        float y = at[1] - base[1] + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list row (a direct child of its list) showing the text. */
    public static View row(Activity activity, String text) {
        View[] found = new View[1];
        waitFor("a list row showing '" + text + "'", () -> {
            found[0] = rowIn(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View rowIn(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            for (View p = view; p.getParent() instanceof View; p = (View) p.getParent()) {
                if (p.getParent() instanceof android.support.v7.widget.RecyclerView) {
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

    /** Picks the value in the picker dialog shown last (option index, or the value of each shown column) and confirms. */
    public static void pick(int... values) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<android.widget.NumberPicker> pickers = new java.util.ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        for (int i = 0; i < values.length; i++) {
            android.widget.NumberPicker p = pickers.get(i);
            int old = p.getValue();
            p.setValue(values[i]);
            android.widget.NumberPicker.OnValueChangeListener l =
                    org.robolectric.Shadows.shadowOf(p).getOnValueChangeListener();
            if (l != null) {
                l.onValueChange(p, old, values[i]);
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void collectPickers(View v, java.util.List<android.widget.NumberPicker> out) {
        if (v instanceof android.widget.NumberPicker) {
            out.add((android.widget.NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectPickers(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** All texts a dialog shows. */
    public static java.util.List<String> dialogTexts(android.app.Dialog dialog) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View v, java.util.List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Token of another seeded user, for making data the way that user's app would. */
    public static String tokenOf(String phone) {
        return backend("GET", "/api/v1/auth/login?phone=" + phone + "&password=" + PASSWORD)
                .getAsJsonObject("data").get("token").getAsString();
    }
}
