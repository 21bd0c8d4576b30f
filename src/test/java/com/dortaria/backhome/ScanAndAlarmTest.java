package com.dortaria.backhome;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.provider.Settings;

import com.dortaria.backhome.common.ZBarQRCodeScannerActivity;
import com.dortaria.base.zbar.core.ScanCamera;
import com.dortaria.lib.base.util.ImageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's scan-to-unlock (parents) and the SOS button (teachers). */
public class ScanAndAlarmTest extends AppTestSupport {

    /** Opens the scanner the way the home screen does, shows it a QR code, returns its result to the home screen. */
    private static void scan(MainActivity main, String text) {
        Intent scanner = nextStarted(main);
        assertEquals(ZBarQRCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        ActivityController<ZBarQRCodeScannerActivity> c = Robolectric.buildActivity(ZBarQRCodeScannerActivity.class, scanner).setup();
        Bitmap qr = ImageUtil.createQRCodeBitmap(text, 300, 300);
        waitFor("scanner decodes", () -> {
            ScanCamera.showPicture(qr);
            return c.get().isFinishing();
        });
        shadowOf(main).receiveResult(scanner, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        c.pause().stop().destroy();
    }

    @Test
    public void parentScansTheGateCodeAndTheDoorOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "阳光幼儿园大一班");
        main.findViewById(R.id.iv_scan).performClick();
        scan(main, "{\"type\":\"door\",\"datas\":{\"key\":\"sunshine-gate-01\"}}");
        waitForToast("开门成功");

        main.findViewById(R.id.iv_scan).performClick();
        scan(main, "{\"type\":\"door\",\"datas\":{\"key\":\"someone-elses-gate\"}}");
        waitForToast("无效的开门二维码");

        main.findViewById(R.id.iv_scan).performClick();
        scan(main, "not a door code");
        waitForToast(main.getString(R.string.common_str_scan_failure));
    }

    @Test
    public void teacherSosAsksForLocationThenDialsOrReportsTheFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        loginAs(TEACHER);
        com.dortaria.backhome.util.UserUtil.saveUserRoleType("老师", 2);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "班级管理");

        // location off: the prompt leads to the location settings, and back with it on
        main.findViewById(R.id.ibtn_alarm).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent settings = nextStarted(main);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call_110).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getData().toString());

        main.findViewById(R.id.ibtn_alarm).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sos).performClick();
        waitForToast("求救信息已发送");
    }
}
