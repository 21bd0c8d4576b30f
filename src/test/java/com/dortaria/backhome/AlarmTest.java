package com.dortaria.backhome;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's SOS button (teachers); scan-to-unlock is ScanUnlockTest's. */
public class AlarmTest extends AppTestSupport {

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
