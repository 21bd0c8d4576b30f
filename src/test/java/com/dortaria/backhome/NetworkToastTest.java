package com.dortaria.backhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dortaria.backhome.adv.AdvActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.myself.activity.LoginTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Losing the network shows a toast on screens of both base classes. */
public class NetworkToastTest extends AppTestSupport {

    private static final String DISCONNECTED = "网络已断开，请检查网络设置";

    private static void disconnect(Activity screen) {
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectShowsToastOnActivityAndFragmentActivityScreens() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        assertNull(ShadowToast.getTextOfLatestToast());
        disconnect(login);
        assertEquals(DISCONNECTED, lastToast());

        ShadowToast.reset();
        WebViewParameter parameter = new WebViewParameter();
        parameter.url = "http://127.0.0.1:" + PORT + "/h5/page/advert";
        Intent intent = new Intent().putExtra("parameters", parameter);
        AdvActivity advert = launch(AdvActivity.class, intent);
        disconnect(advert);
        assertEquals(DISCONNECTED, lastToast());
    }

    @Test
    public void loginWithoutNetworkIsRefused() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        disconnect(login);
        ShadowToast.reset();
        LoginTest.submit(login, PARENT, PASSWORD);
        assertEquals(DISCONNECTED, lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
