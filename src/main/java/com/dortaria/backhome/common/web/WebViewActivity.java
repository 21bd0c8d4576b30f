/*
 * Screen that shows a WebViewFragment, configured by a WebViewParameter passed as the "parameters"
 * intent extra, normally through showActivity. It hands only the url and the reloadable flag to
 * the fragment and keeps the display flags itself. The fragment's page events arrive through
 * WebViewEventListener and drive the title and progress bar according to those flags. Back steps
 * through page history when canHistoryGoBackOrForward is set.
 */
package com.dortaria.backhome.common.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

public class WebViewActivity extends BaseAppFragmentActivity implements WebViewEventListener {

    /**
     * Read from the intent before super.onCreate and non-null from then on, so every callback
     * reads its flags without checks.
     */
    private WebViewParameter parameter;

    // 标题
    private TextView tvTitle;
    // 进度条
    private ProgressBar pbProgress;

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 保证数据传来后再初始化
        parameter = (WebViewParameter) getIntent().getSerializableExtra("parameters");
        // Starting this activity without the extra, e.g. not through showActivity, fails at once
        // instead of later in a callback.
        if (parameter == null) {
            throw new IllegalArgumentException("the WebViewParameter instance cannot be null");
        }

        super.onCreate(savedInstanceState);

        initViews();

    }

    private void initViews() {
        // 设置标题栏
        LayoutTitleViewHelper.handleSimpleTitleView(this, "");

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setVisibility(View.VISIBLE);

        // customTitle applies only while showWebPageTitle is false; when showWebPageTitle is true,
        // onReceivedTitle later replaces the text with the page's own title.
        if (!parameter.showWebPageTitle && !TextUtils.isEmpty(parameter.customTitle)) {
            tvTitle.setText(parameter.customTitle);
        }

        // 进度条
        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        // Matches the 0 to 100 range that WebChromeClient reports, so onProgressChange can pass
        // newProgress straight through.
        pbProgress.setMax(100);
        if (parameter.showProgress) {
            pbProgress.setVisibility(View.VISIBLE);
        }

        // The listener is set in code, not passed through fragment arguments, so the fragment
        // knows this activity only through that reference.
        // A recreated activity finds the restored fragment and only sets the listener again.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (webViewFragment != null) {
            webViewFragment.setWebViewEventListener(this);
            return;
        }
        // Only the url and reloadable flag go into the fragment's arguments; showProgress, the
        // title flags and the history flag are used only in this activity.
        webViewFragment = WebViewFragment.newInstance(parameter.url, parameter.reloadable);
        webViewFragment.setWebViewEventListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, webViewFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onProgressChange(int newProgress) {
        if (parameter.showProgress) {
            // The animated setProgress(int, boolean) exists only from API 24 (N); older devices
            // use the plain setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pbProgress.setProgress(newProgress, true);
            } else {
                pbProgress.setProgress(newProgress);
            }
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        if (parameter.showWebPageTitle) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void onPageFinished(String url) {
        if (parameter.showProgress) {
            // Hidden when a page finishes and shown again in onPageStarted, so the bar reappears
            // for every navigation inside the WebView.
            pbProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        if (parameter.showProgress) {
            pbProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onBackPressed() {
        if (parameter.canHistoryGoBackOrForward) {
            // Back first walks the WebView history; only when no earlier page exists does the
            // default behaviour close the activity.
            if (webViewFragment.canGoBack()) {
                webViewFragment.back();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Serializes the parameter into the intent under the key that onCreate reads.
     */
    public static void showActivity(Context context, WebViewParameter parameter) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("parameters", parameter);

        context.startActivity(intent);
    }

}
