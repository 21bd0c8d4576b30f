package com.dortaria.backhome.community;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the community tests: sticky dynamic events do not leak between tests, JSON posts to the stand-in. */
public abstract class CommunityTestSupport extends AppTestSupport {

    /** Sends a JSON body to the backend stand-in as the user of the token. */
    public static JsonObject send(String method, String path, String token, String json) {
        return backend(method, path + (path.contains("?") ? "&" : "?") + "token=" + token, json);
    }

    /** Lets a static start(context, ...) build its intent and returns the screen it starts. */
    public static <A extends Activity> A startedBy(Consumer<Activity> start, Class<A> type) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        return launch(type, shadowOf(caller).getNextStartedActivity());
    }

    public static String me() {
        return GlobalTokenHolder.getToken();
    }

    /** The shown view whose text contains the given text (waits for it). */
    public static TextView textView(Activity activity, String text) {
        TextView[] found = new TextView[1];
        waitFor("a view showing '" + text + "'", () -> {
            layout(activity);
            found[0] = find(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = find(((ViewGroup) view).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static boolean showing(Activity activity, String text) {
        layout(activity);
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Pulls a SwipeRefreshLayout down: its listener runs as after the user's gesture. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
