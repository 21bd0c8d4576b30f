package com.dortaria.backhome.common.network.token;

import android.app.Application;
import android.content.Intent;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.SplashActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The token proxy refreshes an out-of-date token and repeats the call; an invalid one logs out. */
public class TokenTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void outOfDateTokenIsRefreshedAndTheCallRepeated() {
        String old = loginAs(PARENT);
        SPUtil.remove(app, "user_info");
        backend("POST", "/stub/expireToken?token=" + old);

        launch(SplashActivity.class, new Intent());
        waitFor("the user's details fetched with a refreshed token", () -> UserUtil.getUserInfo() != null);
        assertEquals(PARENT, UserUtil.getUserInfo().phone);
        String fresh = GlobalTokenHolder.getToken();
        assertNotEquals(old, fresh);
        assertEquals(0, backend("GET", "/api/v1/user/detail?token=" + fresh).get("code").getAsInt());
    }

    @Test
    public void invalidTokenClearsTheSessionAndOpensLogin() {
        loginAs(PARENT);
        GlobalTokenHolder.setToken("0123456789abcdef");

        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // the clock stays put, so the splash does not move on to the home screen meanwhile
        idleUntil("the toast", () -> "登录信息失效，请重新登录".equals(lastToast()));
        assertTrue(GlobalTokenHolder.getToken().isEmpty());
        assertTrue(splash.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
