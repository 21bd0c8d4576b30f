package com.dortaria.backhome.parent;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.ZBarQRCodeScannerActivity;
import com.dortaria.backhome.event.JoinSchoolEvent;
import com.dortaria.backhome.parent.activity.AddBabyClassActivity;
import com.dortaria.base.zbar.core.ScanCamera;
import com.dortaria.lib.base.util.ImageUtil;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Join a class by code or scanned QR code, and join a school; the result dialog. */
public class JoinClassTest extends ParentTestSupport {

    /** AddBabyClassActivity as SchoolFragment starts it. */
    private static AddBabyClassActivity open(int addType, String babyId) {
        Activity home = launch(Activity.class, new Intent());
        AddBabyClassActivity.start(home, addType, babyId);
        return launch(AddBabyClassActivity.class, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void parentJoinsClassWithScannedCode() {
        String token = loginAs(PARENT);
        int babyId = newBaby(token);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AddBabyClassActivity screen = open(0, String.valueOf(babyId));
        click(screen, R.id.btn_scan);
        ActivityController<ZBarQRCodeScannerActivity> camera =
                Robolectric.buildActivity(ZBarQRCodeScannerActivity.class, nextStarted(screen)).setup();
        android.graphics.Bitmap code = ImageUtil.createQRCodeBitmap("K1A001", 300, 300);
        waitFor("code read", () -> ScanCamera.showPicture(code) && camera.get().isFinishing());
        returnResult(screen, camera.get());
        camera.pause().stop().destroy(); // frees the camera
        assertEquals("K1A001", ((EditText) screen.findViewById(R.id.et_input)).getText().toString());

        click(screen, R.id.btn_add);
        android.view.View dialog = dialogWith("添加成功");
        textView(dialog, "申请已提交，请等待老师审核");
        dialog.findViewById(R.id.btn_i_know).performClick();
        assertTrue(screen.isFinishing());
        // the class's head teacher sees the request (one more than the seeded one)
        JsonObject count = backend("GET", "/api/v1/teacher/class/apply/count?token=" + tokenOf(TEACHER));
        assertTrue(count.toString(), count.toString().contains("\"count\":2"));
    }

    @Test
    public void refusedCodeShowsServerMessageAndKeepsScreen() {
        loginAs(PARENT);
        AddBabyClassActivity screen = open(0, "1");
        click(screen, R.id.btn_add);
        waitForToast("请输入邀请码");

        ((EditText) screen.findViewById(R.id.et_input)).setText("NOPE99");
        click(screen, R.id.btn_add);
        android.view.View dialog = dialogWith("添加失败");
        textView(dialog, "班级授权码无效");
        dialog.findViewById(R.id.btn_i_know).performClick();
        assertFalse(screen.isFinishing());
        assertFalse(dialog.isShown());
    }

    @Test
    public void joinSchoolByCodeThenAgainIsRefused() {
        EventBus.getDefault().removeStickyEvent(JoinSchoolEvent.class);
        loginAs(PARENT);
        AddBabyClassActivity screen = open(1, null);
        assertShows(screen, "加入学校");
        ((EditText) screen.findViewById(R.id.et_input)).setText("SUN2024");
        click(screen, R.id.btn_add);
        android.view.View dialog = dialogWith("加入成功");
        textView(dialog, "已加入阳光幼儿园");
        assertNotNull(EventBus.getDefault().getStickyEvent(JoinSchoolEvent.class));
        dialog.findViewById(R.id.btn_i_know).performClick();
        assertTrue(screen.isFinishing());

        AddBabyClassActivity again = open(1, null);
        ((EditText) again.findViewById(R.id.et_input)).setText("SUN2024");
        click(again, R.id.btn_add);
        android.view.View failure = dialogWith("加入失败");
        textView(failure, "您已加入该学校");
    }
}
