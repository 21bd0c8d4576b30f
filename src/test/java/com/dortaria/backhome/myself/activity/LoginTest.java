package com.dortaria.backhome.myself.activity;

import android.content.Intent;
import android.widget.EditText;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.SplashActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in from the form; the next start skips it. */
public class LoginTest extends AppTestSupport {

    public static void submit(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginOpensHomeAndNextStartSkipsLogin() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        submit(login, PARENT, PASSWORD);
        Intent home = nextStarted(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(GlobalTokenHolder.getToken().isEmpty());
        assertEquals(PARENT, UserUtil.getUserPhone());
        assertEquals(PARENT, UserUtil.getUserInfo().phone);
        assertTrue(login.isFinishing());
        MainActivity main = launch(MainActivity.class, home);
        assertFalse(main.isFinishing());

        SPUtil.put(RuntimeEnvironment.getApplication(), "is_guide", false);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // finish() in onCreate: Android skips the rest of the lifecycle, so only create it
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void uncheckedUserGoesToIdentityCheck() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        submit(login, "13800000005", PASSWORD);
        Intent check = nextStarted(login);
        assertEquals(IdentityAuthActivity.class.getName(), check.getComponent().getClassName());
        assertFalse(UserUtil.isUserChecked());
        assertFalse(launch(IdentityAuthActivity.class, check).isFinishing());
    }

    @Test
    public void refusedFieldsAndWrongPasswordShowMessages() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        submit(login, "", PASSWORD);
        assertEquals("手机号不能为空", lastToast());
        submit(login, "1380000", PASSWORD);
        assertEquals("请输入正确的手机号", lastToast());
        submit(login, PARENT, "");
        assertEquals("密码不能为空", lastToast());
        submit(login, PARENT, "654321");
        waitForToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(GlobalTokenHolder.getToken().isEmpty());
    }
}
