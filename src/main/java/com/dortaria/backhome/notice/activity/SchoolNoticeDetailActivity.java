/*
 * Shows one notice's page in a web view fragment and reports back which notice was opened.
 * onCreate validates the same role and baby id rules as the list screen, plus a notice id and a
 * base URL. initWebView then builds the page address from them and the user token. When the
 * activity is recreated, the fragment already held by the fragment manager is reused and only the
 * listener is re-attached. Links using the img scheme are intercepted to open a full-screen image
 * viewer. Back first walks the web history. Every finish returns RESULT_OK with the notice id to
 * the caller.
 */
package com.dortaria.backhome.notice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.web.WebViewEventListener;
import com.dortaria.backhome.common.web.WebViewFragment;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;

public class SchoolNoticeDetailActivity extends BaseAppFragmentActivity
        implements WebViewEventListener {

    private String noticeId;
    private String url;
    private String role;
    private String babyId;

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noticeId = getIntent().getStringExtra("notice_id");
        if (TextUtils.isEmpty(noticeId)) {
            throw new NullPointerException("noticeId cannot be null or empty");
        }

        role = getIntent().getStringExtra("role");
        if (TextUtils.isEmpty(role)) {
            throw new NullPointerException("role cannot be null or empty");
        }
        if (!TextUtils.equals(role, "parent") && !TextUtils.equals(role, "teacher")) {
            throw new NullPointerException("role must be ROLE_PARENT or ROLE_TEACHER");
        }

        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.equals(role, "parent") && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when role is ROLE_PARENT");
        }

        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("url cannot be null or empty");
        }

        super.onCreate(savedInstanceState);

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.school_notice_detail_title));

        String babyId = TextUtils.equals(role, "parent") ? this.babyId : null;
        // The query is added to the base URL: for base U, notice 7, role parent and baby 5 the
        // page is U?id=7&role=parent&babyId=5&token=<token>, while teachers get no babyId part.
        StringBuilder urlBuilder = new StringBuilder(url)
                .append("?id=").append(noticeId).append("&role=").append(role);
        if (TextUtils.equals(role, "parent")) {
            urlBuilder.append("&babyId=").append(babyId);
        }
        urlBuilder.append("&token=").append(UserUtil.getUserToken());
        // Looking up the container first lets a recreated activity reuse the fragment restored by
        // the fragment manager instead of stacking a second one. The URL built above is used only
        // when a new fragment is made.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (webViewFragment == null) {
            webViewFragment = WebViewFragment.newInstance(urlBuilder.toString(), true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, webViewFragment)
                    .commitAllowingStateLoss();
        }
        // Set on whichever fragment instance is in use, so image links keep reaching this activity
        // after recreation.
        webViewFragment.setWebViewEventListener(this);
    }

    @Override
    public void finish() {
        // report the opened notice so the list can mark it as read
        Intent data = new Intent();
        data.putExtra("notice_id", noticeId);
        // The result must be set before super.finish for the caller to receive it, and it is set
        // on every exit, including back presses.
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web page history before it leaves the screen.
        if (webViewFragment.canGoBack()) {
            webViewFragment.back();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_school_notice_detail;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith("img://")) {
            String imgUrl = Uri.parse(url).getQueryParameter("url");
            // An img link without a url parameter is still consumed, so nothing opens and no
            // navigation happens.
            if (TextUtils.isEmpty(imgUrl)) {
                return true;
            }
            ArrayList<String> urls = new ArrayList<>(1);
            urls.add(imgUrl);
            // The viewer is given a 40 dp square as its default image size.
            int imageItemDefaultW = DensityUtil.dp2px(this, 40.0F);
            ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(imageItemDefaultW, imageItemDefaultW);
            ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                    .setContext(this)
                    .setImageUrls(urls)
                    .setPosition(0)
                    .setImageSize(imageSize)
                    .setShowSaveButton(true)
                    .setSupportLongClick(false)
            );
            return true;
        }
        // Any other URL is left to the web view's normal handling.
        return false;
    }

    /**
     * Started for a result so the list screen's onActivityResult receives the notice id back under
     * requestCode.
     */
    public static void launch(Activity activity, @NonNull String noticeId, @NonNull String url,
                              @NonNull @DynamicParamConfig.RoleType String role, String babyId, int requestCode) {
        Intent intent = new Intent(activity, SchoolNoticeDetailActivity.class);
        intent.putExtra("notice_id", noticeId);
        intent.putExtra("url", url);
        intent.putExtra("role", role);
        intent.putExtra("baby_id", babyId);
        activity.startActivityForResult(intent, requestCode);
    }

}
