package com.dortaria.backhome.myself;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.myself.activity.AboutUsActivity;
import com.dortaria.backhome.myself.activity.FeedBackActivity;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.myself.activity.ModifyPasswordActivity;
import com.dortaria.backhome.myself.activity.SettingActivity;
import com.dortaria.backhome.util.UserUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.jpush.android.api.JPushInterface;
import me.nereo.multi_image_selector.MultiImageSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MyselfTestSupport {

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private SettingActivity settings() {
        return launch(SettingActivity.class, new Intent());
    }

    @Test
    public void pushSwitchCacheServiceLineAndLogout() throws Exception {
        loginAs(PARENT);
        grantStorage();
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3072]);
        }
        SettingActivity settings = settings();
        TextView cacheSize = settings.findViewById(R.id.tv_cache_size);
        waitFor("the cache size", () -> cacheSize.getText().toString().endsWith("KB"));

        ToggleButton push = settings.findViewById(R.id.toggle_btn_push_switch);
        assertTrue(push.isChecked());
        push.performClick();
        assertEquals("已关闭消息推送", lastToast());
        assertFalse(JPushInterface.getConnectionState(settings));

        settings.findViewById(R.id.rl_clear_cache).performClick();
        clickInDialog(R.id.tv_ok);
        waitForToast("缓存已清除");
        assertEquals("暂无缓存", cacheSize.getText().toString());
        assertFalse(cached.exists());
        settings.findViewById(R.id.rl_clear_cache).performClick();
        assertEquals("暂无缓存", lastToast());

        settings.findViewById(R.id.rl_service_line).performClick();
        Intent dial = nextStarted(settings);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008000000", dial.getDataString());

        settings.findViewById(R.id.btn_logout).performClick();
        Intent login = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(GlobalTokenHolder.getToken() == null || GlobalTokenHolder.getToken().isEmpty());
        assertNull(UserUtil.getUserInfo());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changePasswordChecksTheOldOneThenSendsToLogin() {
        loginAs(PARENT);
        SettingActivity settings = settings();
        settings.findViewById(R.id.option_change_password).performClick();
        ModifyPasswordActivity modify = open(settings, ModifyPasswordActivity.class);
        EditText oldPassword = modify.findViewById(R.id.et_old_password);
        EditText newPassword = modify.findViewById(R.id.et_new_password);
        modify.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入原密码", lastToast());
        oldPassword.setText("654321");
        newPassword.setText("12345");
        modify.findViewById(R.id.btn_submit).performClick();
        assertEquals("新密码长度为6到20位", lastToast());
        newPassword.setText("abcdef");
        modify.findViewById(R.id.btn_submit).performClick();
        waitForToast("原密码错误");
        assertFalse(modify.isFinishing());

        oldPassword.setText(PASSWORD);
        modify.findViewById(R.id.btn_submit).performClick();
        waitForToast("修改成功");
        assertEquals(LoginActivity.class.getName(), nextStarted(modify).getComponent().getClassName());
        assertEquals(0, backend("POST", "/api/v1/auth/login?phone=" + PARENT + "&password=abcdef").get("code").getAsInt());
        assertEquals("密码错误", backend("POST", "/api/v1/auth/login?phone=" + PARENT + "&password=" + PASSWORD).get("msg").getAsString());
    }

    @Test
    public void feedbackWithAPictureIsSent() throws Exception {
        loginAs(PARENT);
        grantStorage();
        File png = writePicture("bug.png", 120, 80, Color.BLUE);
        SettingActivity settings = settings();
        settings.findViewById(R.id.option_feedback).performClick();
        FeedBackActivity feedback = open(settings, FeedBackActivity.class);
        feedback.findViewById(R.id.btn_commit).performClick();
        assertEquals("请选择反馈类型", lastToast());
        feedback.findViewById(R.id.radio_btn_2).performClick();
        feedback.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入反馈内容", lastToast());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("打卡页面偶尔空白");
        assertShows(feedback, "8/300");

        ViewGroup selector = feedback.findViewById(R.id.view_multi_image_selector);
        waitFor("the add cell", () -> selector.getChildAt(0) instanceof ViewGroup);
        ViewGroup row = (ViewGroup) selector.getChildAt(selector.getChildCount() - 1);
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent pick = nextStarted(feedback);
        assertEquals(4, pick.getIntExtra("max_select_count", 0));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(png.getAbsolutePath());
        shadowOf(feedback).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, chosen));

        feedback.findViewById(R.id.btn_commit).performClick();
        waitForToast("提交成功，感谢您的反馈");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        loginAs(PARENT);
        SettingActivity settings = settings();
        settings.findViewById(R.id.option_about_us).performClick();
        AboutUsActivity about = open(settings, AboutUsActivity.class);
        assertShows(about, "当前版本：2.2.0");
    }
}
