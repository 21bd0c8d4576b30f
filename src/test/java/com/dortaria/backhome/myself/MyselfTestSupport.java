package com.dortaria.backhome.myself;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dortaria.backhome.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

/** Helpers for the "myself" screens: dialogs, started screens and clicks by text. */
public abstract class MyselfTestSupport extends AppTestSupport {

    /** The dialog shown last, once it is showing. */
    public static Dialog shownDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the screen `from` asked for (with the caller's own intent). */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Activity from, Class<A> type) {
        Intent next = nextStarted(from);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " but " + next.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Clicks the visible view whose text is `text` (a button built in code, without an id). */
    public static void clickText(Activity activity, String text) {
        View found = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view with text " + text, found);
        found.performClick();
    }

    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
