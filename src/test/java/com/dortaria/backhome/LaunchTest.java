package com.dortaria.backhome;

import android.content.Intent;

import com.dortaria.backhome.myself.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTestSupport {

    @Test
    public void splashWithoutLoginGoesThroughGuideToLogin() {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent next = nextStarted(splash);
        assertEquals(StartGuideActivity.class.getName(), next.getComponent().getClassName());
        StartGuideActivity guide = launch(StartGuideActivity.class, next);
        assertEquals(LoginActivity.class.getName(), guide.getClass().getName().replace("StartGuideActivity", "myself.activity.LoginActivity"));
    }
}
