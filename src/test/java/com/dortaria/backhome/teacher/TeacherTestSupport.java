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

/** Helpers of the teacher's and the notices' tests: the home grid, views inside list rows. */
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
}
