/*
 * Shows a lock screen built around a slide-to-unlock widget: finishing a slide vibrates the
 * device, calls resetView on the slider and shows a short toast. A receiver for screen-off
 * broadcasts sets the slider to VISIBLE. The receiver is registered at the start of onCreate and
 * unregistered in onDestroy.
 */
package com.dortaria.backhome.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.security.widget.SlideUnlockView;

public class LockActivity extends BaseAppActivity {
    private SlideUnlockView slideUnlockView;
    private Vibrator vibrator;
    private ScreenOnOffReceiver screenOnOffReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so screenOnOffReceiver must stay non-null until
        // then.
        registerScreenOffReceiver();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        super.onCreate(savedInstanceState);
        initViews();
        setUnlockCallback();
    }

    private void initViews() {
        // Must run before setUnlockCallback, which dereferences slideUnlockView.
        slideUnlockView = (SlideUnlockView) findViewById(R.id.slide_unlock);
    }

    private void setUnlockCallback() {
        slideUnlockView.setCallback(new SlideUnlockView.CallBack() {
            @Override
            public void onUnlocked() {
                onUnlockSuccess();
            }
        });
    }

    final void onUnlockSuccess() {
        // The Vibrator argument is a duration in milliseconds, here 100.
        vibrator.vibrate(100);
        slideUnlockView.resetView();
        showShortToast("解锁成功");
    }

    private void registerScreenOffReceiver() {
        screenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy releases what onCreate registered; nulling the
        // field drops the inner receiver, which holds a reference to this activity.
        unregisterReceiver(screenOnOffReceiver);
        screenOnOffReceiver = null;
        super.onDestroy();
    }

    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter adds only ACTION_SCREEN_OFF, and the action is checked again before
            // touching the view.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                slideUnlockView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lock;
    }
}
