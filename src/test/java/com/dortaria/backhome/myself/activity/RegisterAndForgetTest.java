package com.dortaria.backhome.myself.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Register and reset the password with an SMS code, opened from the login screen. */
public class RegisterAndForgetTest extends AppTestSupport {

    private static final String NEW_PHONE = "13900000009";

    private static RegisterAndForgetActivity open(LoginActivity login, int linkId) {
        login.findViewById(linkId).performClick();
        return launch(RegisterAndForgetActivity.class, nextStarted(login));
    }

    private static String requestCode(RegisterAndForgetActivity form, String phone) {
        ((EditText) form.findViewById(R.id.et_phone)).setText(phone);
        form.findViewById(R.id.btn_code).performClick();
        waitForToast("验证码已发送，请注意查收短信");
        return backend("GET", "/stub/smsCode?phone=" + phone).getAsJsonObject("data").get("code").getAsString();
    }

    private static void commit(RegisterAndForgetActivity form, String code, String password) {
        ((EditText) form.findViewById(R.id.et_code)).setText(code);
        ((EditText) form.findViewById(R.id.et_password)).setText(password);
        form.findViewById(R.id.btn_commit).performClick();
    }

    @Test
    public void theRegisterScreensAgreementLinkOpensTheAgreement() throws Exception {
        RegisterAndForgetActivity form = open(launch(LoginActivity.class, new Intent()), R.id.tv_register);
        assertAgreementLinkOpensTheAgreement(form);
    }

    @Test
    public void registerThenLogInWithTheNewPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        RegisterAndForgetActivity form = open(login, R.id.tv_register);
        assertShows(form, "注册");
        commit(form, requestCode(form, NEW_PHONE), "secret1");
        waitFor("the form closed", form::isFinishing);

        LoginTest.submit(login, NEW_PHONE, "secret1");
        assertEquals(IdentityAuthActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        UserDetailActivity detail = launch(UserDetailActivity.class, new Intent());
        assertShows(detail, NEW_PHONE);
        assertEquals("未填写", ((TextView) detail.findViewById(R.id.tv_gender)).getText().toString());   // no gender chosen yet
    }

    @Test
    public void resetThenLogInWithTheNewPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        RegisterAndForgetActivity form = open(login, R.id.tv_forget_password);
        assertShows(form, "忘记密码");
        commit(form, requestCode(form, PARENT), "654321");
        waitForToast("密码重置成功");
        assertEquals(true, form.isFinishing());

        LoginTest.submit(login, PARENT, PASSWORD);
        waitForToast("密码错误");
        LoginTest.submit(login, PARENT, "654321");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void refusedCodesAndPasswordsShowMessages() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        RegisterAndForgetActivity form = open(login, R.id.tv_register);
        String code = requestCode(form, NEW_PHONE);
        commit(form, code, "12345");
        assertEquals("密码长度为6到20位", lastToast());
        commit(form, "", "secret1");
        assertEquals("请输入验证码", lastToast());
        commit(form, code.equals("000000") ? "111111" : "000000", "secret1");
        waitForToast("验证码错误");
        assertFalse(form.isFinishing());
    }
}
