/*
 * Splash screen that fetches an advert, shows it for a short countdown and then routes the user to
 * the guide, main, identity-check or login screen. onCreate builds a 4 s countdown, removes the
 * push alias when no token is stored, requests the advert, and for a stored token refreshes the
 * user's profile in the background. Three seconds after that, showAdv runs: with advert data it
 * loads the image and starts the countdown, and without data it moves on at once. The screen is
 * left through goNext (countdown end, skip or load failure) or through a tap on a shown advert.
 * onDestroy cancels the timer and the pending runnable.
 */
package com.dortaria.backhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dortaria.backhome.adv.AdvActivity;
import com.dortaria.backhome.adv.api.AdvApi;
import com.dortaria.backhome.adv.api.result.AdvResponse;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.activity.IdentityAuthActivity;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.SPUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import timber.log.Timber;

/**
 * 闪屏页，这里请求广告
 */
public class SplashActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SplashActivity";

    private ImageView splashView;
    private TextView advIdentifierView;
    private TextView skipView;

    /**
     * Filled by the advert request; stays null if the request fails or has not answered by the
     * time showAdv runs.
     */
    private AdvResponse.DataBean advData;
    /**
     * Set only once the advert image is on screen, so taps on the splash before that do nothing.
     */
    private boolean advReady;
    private String token;

    private Handler handler;
    /**
     * Kept as a field so onDestroy can remove this same instance from handler.
     */
    private Runnable showAdvRunnable = () -> showAdv();
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_splash);
        handler = new Handler();
        // Counts 4000 ms in 1000 ms steps. onTick shows the whole seconds left by integer
        // division, so 2600 ms shows 2.
        countDownTimer = new CountDownTimer(4000, 1000) {
            String skipText = getString(R.string.adv_skip);

            @Override
            public void onTick(long millisUntilFinished) {
                String timeText = String.valueOf(millisUntilFinished / 1000);
                skipView.setText(TextUtils.concat(skipText, " ", timeText));
            }

            @Override
            public void onFinish() {
                goNext();
            }
        };
        token = GlobalTokenHolder.getToken();
        // With no token stored, the user is treated as logged out and the push alias is removed.
        if (TextUtils.isEmpty(token)) {
            JPushInterface.deleteAlias(this, 0);
        }
        initViews();
        bindListeners();
        loadAdv();
        if (!TextUtils.isEmpty(token)) {
            loadUserInfo();
        }
    }

    private void initViews() {
        splashView = findViewById(R.id.iv_splash);
        advIdentifierView = findViewById(R.id.tv_adv_identifier);
        skipView = findViewById(R.id.tv_skip);
        skipView.setOnClickListener(this);
    }

    private void bindListeners() {
        splashView.setOnClickListener(this);
    }

    /**
     * 加载广告图片数据，以便显示
     */
    @SuppressLint("CheckResult")
    private void loadAdv() {
        RetrofitManager.getInstance().get(AdvApi.class)
                .getSchoolAdverts()
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    advData = data;
                    // The image is only preloaded here; showAdv later loads it again from the
                    // cache.
                    if (advData != null && advData.img_url != null) {
                        Glide.with(this).load(advData.img_url).preload();
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                });
        // Posted whether or not the request has answered, so the splash waits at most three
        // seconds for advert data.
        handler.postDelayed(showAdvRunnable, 3000);
    }

    /**
     * 显示广告图片
     */
    private void showAdv() {
        if (advData != null) {
            skipView.setVisibility(View.VISIBLE);
            advIdentifierView.setVisibility(View.VISIBLE);
            // Loaded with full disk caching and a 500 ms cross-fade. The countdown starts only
            // when the image is ready, and a failed load moves straight on.
            Glide.with(this)
                    .load(advData.img_url)
                    .apply(RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .transition(new DrawableTransitionOptions()
                            .crossFade(500))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            advReady = true;
                            splashView.setImageDrawable(resource);
                            countDownTimer.start();
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            goNext();
                        }
                    });
        } else {
            goNext();
        }
    }

    /**
     * 跳转下一个页面：首次启动的引导页、主页、身份认证页或者登录页
     */
    private void goNext() {
        // isLogin is judged from the token read in onCreate, not from the result of the profile
        // request.
        startNext(this, !TextUtils.isEmpty(token));
        finish();
    }

    /**
     * The page after the splash, also taken when the advert page (AdvActivity) is left.
     */
    public static void startNext(Activity activity, boolean isLogin) {
        // is_guide defaults to true, so the guide comes first on first launch until
        // StartGuideActivity clears it. Logged-in users reach MainActivity only when checked, and
        // IdentityAuthActivity otherwise. The caller finishes, so back does not return to it.
        boolean isGuide = (Boolean) SPUtil.get(activity, "is_guide", true);
        if (isGuide) {
            StartGuideActivity.start(activity, isLogin);
        } else if (isLogin) {
            if (UserUtil.isUserChecked()) {
                activity.startActivity(new Intent(activity, MainActivity.class));
            } else {
                activity.startActivity(new Intent(activity, IdentityAuthActivity.class));
            }
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * 加载用户信息
     */
    @SuppressLint("CheckResult")
    private void loadUserInfo() {
        RetrofitManager.getInstance().get(UserApi.class)
                .getUserDetail(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(SplashActivity.this))
                .map(response -> {
                    // A null profile is turned into an error, so the success branch always gets a
                    // user and the error branch only logs.
                    UserInfo userInfo = ResponseHandler.handleResponse(response);
                    if (userInfo == null) {
                        throw new Exception("未能获取到用户信息");
                    }

                    return userInfo;
                })
                .subscribe((userInfo) -> {
                    // The profile is kept in memory and stored as JSON together with the current
                    // time, and the phone number becomes the push alias.
                    UserInfoHolder.setCurrentUser(userInfo);
                    UserUtil.saveUserInfoJSON(userInfo);
                    UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                    // 设置极光推送别名
                    JPushInterface.setAlias(this, 0, userInfo.phone);
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are swallowed; any other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == splashView) {
            // A tap opens the advert's url in AdvActivity only after the image is shown, and this
            // screen then closes.
            if (advReady && advData != null) {
                WebViewParameter webViewParameter = new WebViewParameter();
                webViewParameter.url = advData.url;
                webViewParameter.reloadable = false;
                webViewParameter.showProgress = false;
                webViewParameter.canHistoryGoBackOrForward = true;
                webViewParameter.showWebPageTitle = true;
                AdvActivity.start(this, webViewParameter);
                finish();
            }
        } else if (v == skipView) {
            // Skip leaves at once without waiting for the countdown.
            goNext();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and removing the runnable keep a destroyed splash from calling
        // goNext or showAdv.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        handler.removeCallbacks(showAdvRunnable);

        MyActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
