package com.dortaria.backhome.adv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortaria.backhome.SplashActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;

/**
 * 广告页：像 WebViewActivity 一样显示闪屏广告的网页，关闭后继续闪屏页原本的跳转（引导页、主页、身份认证页或者登录页）
 */
public class AdvActivity extends WebViewActivity {

    private boolean nextStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An advert without a page has nothing to show, so the app moves on at once.
        WebViewParameter parameter = (WebViewParameter) getIntent().getSerializableExtra("parameters");
        if (TextUtils.isEmpty(parameter.url)) {
            finish();
        }
    }

    /**
     * However the page is left (back, the title's back button), the app goes on where the splash would have.
     */
    @Override
    public void finish() {
        if (!nextStarted) {
            nextStarted = true;
            SplashActivity.startNext(this, !TextUtils.isEmpty(GlobalTokenHolder.getToken()));
        }
        super.finish();
    }

    /**
     * The extra key is "parameters", as for WebViewActivity.
     */
    public static void start(Context context, WebViewParameter parameter) {
        Intent intent = new Intent(context, AdvActivity.class);
        intent.putExtra("parameters", parameter);
        context.startActivity(intent);
    }
}
