package com.dortaria.backhome.security;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.R;
import com.dortaria.backhome.security.widget.NumberPasswordKeyboardView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two lock screens that nothing in the app starts: opened by an intent, as the manifest allows. */
public class LockScreensTest extends AppTestSupport {

    private static void slide(View slider, float distance) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + distance, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + distance, 10, 0));
    }

    @Test
    public void slideToUnlockUnlocksOnlyPastTheThreshold() {
        LockActivity lock = launch(LockActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockActivity.class));
        assertShows(lock, "滑动解锁");
        View slideView = lock.findViewById(R.id.slide_unlock);
        View slider = lock.findViewById(R.id.rl_slide);
        int width = slideView.getWidth();
        assertTrue(width > 0);

        // a short slide snaps back
        slide(slider, width * 0.3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());

        // past 0.6 of the width it unlocks
        slide(slider, width * 0.7f);
        waitForToast("解锁成功");
        assertEquals(100, shadowOf(lock.getSystemService(Vibrator.class)).getMilliseconds());
    }

    private static void press(NumberPasswordKeyboardView keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(key.label == null ? null : key.label.toString())
                    || (label.equals("delete") && key.codes[0] == Keyboard.KEYCODE_DELETE)) {
                keyboard.onKey(key.codes[0], key.codes); // what KeyboardView calls for a tapped key
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void securityPasswordIsEnteredOnTheNumberKeyboard() {
        SecurityPasswordSettingActivity screen = launch(SecurityPasswordSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecurityPasswordSettingActivity.class));
        assertShows(screen, screen.getString(R.string.security_set_password));
        NumberPasswordKeyboardView keyboard = screen.findViewById(R.id.password_keyboard);

        for (String digit : new String[]{"1", "2", "3", "9", "delete", "4", "5"}) {
            press(keyboard, digit);
        }
        assertNull("not complete at 5 digits", ShadowToast.getTextOfLatestToast());
        press(keyboard, "6");
        waitForToast("123456");
        press(keyboard, "7");
        assertEquals("a full password takes no more digits", 1, ShadowToast.shownToastCount());

        screen.findViewById(R.id.btn_right).performClick();
        assertTrue(screen.isFinishing());
    }
}
