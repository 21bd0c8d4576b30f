package com.dortaria.backhome;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortaria.backhome.adv.AdvActivity;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.GuideViewPager;
import com.dortaria.lib.base.util.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash with advert and the first-run guide, from the launcher. */
public class SplashAndGuideTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void advertCountsDownAndItsPageGoesOnToLogin() {
        SPUtil.put(app, "is_guide", false);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // the advert is shown 3 s after start only if it has arrived by then: hold the clock till it has
        idleUntil("the advert", () -> get(splash, "advData") != null);
        TextView skip = splash.findViewById(R.id.tv_skip);
        waitFor("the advert's countdown", () -> skip.getVisibility() == View.VISIBLE
                && skip.getText().toString().matches("跳过 \\d"));
        assertShows(splash, "广告");
        splash.findViewById(R.id.iv_splash).performClick();
        Intent advert = nextStarted(splash);
        assertEquals(AdvActivity.class.getName(), advert.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        AdvActivity page = launch(AdvActivity.class, advert);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:" + PORT + "/h5/page/advert", shadowOf(web).getLastLoadedUrl());
        page.onBackPressed();
        assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void withoutAdvertLoggedInUserGoesHomeAndDetailsAreStored() throws Exception {
        Object state = field(StubServer.get(PORT), "state");
        setField(field(state, "d"), "splash_advert", null);
        loginAs(PARENT);
        SPUtil.remove(app, "user_info");

        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(((TextView) splash.findViewById(R.id.tv_skip)).getVisibility() == View.VISIBLE);
        waitFor("the user's details stored", () -> UserUtil.getUserInfo() != null);
        assertEquals(PARENT, UserUtil.getUserInfo().phone);
    }

    @Test
    public void guideIsShownOnceThenLogin() {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent guideIntent = nextStarted(splash);
        assertEquals(StartGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        StartGuideActivity guide = launch(StartGuideActivity.class, guideIntent);
        GuideViewPager pager = guide.findViewById(R.id.vp_guide);
        touch(pager);
        assertNull("a tap before the last page does not end the guide", shadowOf(guide).getNextStartedActivity());
        pager.setCurrentItem(2, false);
        touch(pager);
        assertEquals(LoginActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertEquals(false, SPUtil.get(app, "is_guide", true));

        SplashActivity again = launch(SplashActivity.class, new Intent());
        assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    private static Object get(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
