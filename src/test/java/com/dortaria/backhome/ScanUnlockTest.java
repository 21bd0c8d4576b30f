package com.dortaria.backhome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dortaria.backhome.common.ZBarQRCodeScannerActivity;
import com.dortaria.backhome.fragment.SchoolFragment;
import com.dortaria.base.zbar.core.ScanCamera;
import com.dortaria.lib.base.util.ImageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The parent scans the door's QR code from the home screen and the server opens the door. */
public class ScanUnlockTest extends AppTestSupport {

    private MainActivity home() throws Exception {
        // no camera left open by an earlier test's scanner
        Field opened = ScanCamera.class.getDeclaredField("opened");
        opened.setAccessible(true);
        opened.set(null, null);
        loginAs(PARENT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("the baby card loaded", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof SchoolFragment && ((SchoolFragment) f).getCurrentBabyDetail() != null) {
                    return true;
                }
            }
            return false;
        });
        return main;
    }

    /** Taps the scan icon, shows the QR code of the text to the camera and hands the scanner's result back. */
    private void scan(MainActivity main, String text) {
        main.findViewById(R.id.iv_scan).performClick();
        Intent intent = nextStarted(main);
        assertEquals(ZBarQRCodeScannerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ZBarQRCodeScannerActivity> controller = Robolectric.buildActivity(ZBarQRCodeScannerActivity.class, intent).setup();
        waitFor("the code read", () -> {
            ScanCamera.showPicture(ImageUtil.createQRCodeBitmap(text, 300, 300));
            return controller.get().isFinishing();
        });
        ShadowActivity result = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(intent, result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void scanTheSchoolGateCodeAndTheDoorOpens() throws Exception {
        MainActivity main = home();
        scan(main, "{\"type\":\"lock\",\"datas\":{\"key\":\"sunshine-gate-01\"}}");
        waitForToast("开门成功");
    }

    @Test
    public void anotherSchoolsCodeIsRefusedByTheServerAndOtherTextIsNotACode() throws Exception {
        MainActivity main = home();
        scan(main, "{\"type\":\"lock\",\"datas\":{\"key\":\"shiyan-gate-01\"}}");
        waitForToast("无效的开门二维码");
        scan(main, "http://example.com/not-a-door");
        waitForToast(main.getString(R.string.common_str_scan_failure));
    }
}
