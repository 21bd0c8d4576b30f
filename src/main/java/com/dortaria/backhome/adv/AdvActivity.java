package com.dortaria.backhome.adv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.StartGuideActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.web.WebViewEventListener;
import com.dortaria.backhome.common.web.WebViewFragment;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.activity.IdentityAuthActivity;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.SPUtil;

/**
 * 广告页：显示闪屏广告的网页，关闭后继续闪屏页原本的跳转（引导页、主页、身份认证页或者登录页）
 */
public class AdvActivity extends BaseAppFragmentActivity implements WebViewEventListener {

    private WebViewParameter parameter;

    // 标题
    private TextView tvTitle;

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        parameter = (WebViewParameter) getIntent().getSerializableExtra("parameters");
        if (parameter == null) {
            throw new IllegalArgumentException("the WebViewParameter instance cannot be null");
        }

        super.onCreate(savedInstanceState);

        // An advert without a page has nothing to show, so the app moves on at once.
        if (TextUtils.isEmpty(parameter.url)) {
            goNext();
            return;
        }

        initViews();
    }

    private void initViews() {
        // 设置标题栏，返回按钮不是直接关闭，而是继续后面的页面
        LayoutTitleViewHelper.handleSimpleTitleView(this, "");
        findViewById(R.id.iv_back).setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setVisibility(View.VISIBLE);
        if (!parameter.showWebPageTitle && !TextUtils.isEmpty(parameter.customTitle)) {
            tvTitle.setText(parameter.customTitle);
        }

        webViewFragment = WebViewFragment.newInstance(parameter.url, parameter.reloadable);
        webViewFragment.setWebViewEventListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, webViewFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_adv;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            goNext();
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        if (parameter.showWebPageTitle) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first when that is allowed; leaving the advert continues
        // to the next page instead of closing the app.
        if (parameter.canHistoryGoBackOrForward && webViewFragment != null && webViewFragment.canGoBack()) {
            webViewFragment.back();
        } else {
            goNext();
        }
    }

    /**
     * Same choice as SplashActivity.goNext: the guide on first launch, then the home page for a
     * checked user, identity authentication for an unchecked one, and login when nobody is logged in.
     */
    private void goNext() {
        boolean isLogin = !TextUtils.isEmpty(GlobalTokenHolder.getToken());
        boolean isGuide = (Boolean) SPUtil.get(this, "is_guide", true);
        if (isGuide) {
            StartGuideActivity.start(this, isLogin);
        } else if (isLogin) {
            if (UserUtil.isUserChecked()) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, IdentityAuthActivity.class));
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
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
