/*
 * Fragment that loads one URL in a WebView with JavaScript enabled, optionally inside a
 * pull-to-refresh layout, and forwards page events to an optional WebViewEventListener. It is
 * created through newInstance, whose arguments onCreate reads and validates. onViewCreated then
 * builds the views, installs the clients and listeners, and starts loading. Link clicks stay
 * inside this WebView unless the listener claims them. Downloads go to the listener first and
 * otherwise to an external ACTION_VIEW intent. The back and forward methods let the host drive
 * history.
 */
package com.dortaria.backhome.common.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.fragment.BaseFragment;
import com.dortaria.lib.base.util.IntentUtil;

public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, DownloadListener {

    // 刷新
    private SwipeRefreshLayout swipeRefreshLayout;
    // 网页
    private WebView webView;
    // 网页事件监听
    private WebViewEventListener listener;

    // 地址
    private String url;
    // 是否支持刷新
    private boolean reloadable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // url and reloadable travel in arguments so that a recreated fragment gets them back; a
        // fragment built with the bare constructor fails here.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("you must give the url and reloadable parameters");
        }

        url = arguments.getString("url");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url parameter cannot be null or empty");
        }

        // A missing key gives false, which leaves pull-to-refresh disabled in initListeners.
        reloadable = arguments.getBoolean("reloadable", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        initListeners();

        // Loading starts only after the clients are installed, so progress, title and start/finish
        // events of the first page already reach the listener.
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(View view) {
        // 设置刷新
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);

        webView = (WebView) view.findViewById(R.id.web_view);

        // 设置web view支持javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置web view chrome client
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each callback null-checks listener, because it is set separately through
                // setWebViewEventListener and is null until the host calls it.
                super.onProgressChanged(view, newProgress);
                if (listener != null) {
                    listener.onProgressChange(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (listener != null) {
                    listener.onReceivedTitle(title);
                }
            }
        });

        // 设置web view client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never applies its own handling. Either the
                // listener took the link, or the link is loaded into this same WebView.
                if (listener == null || !listener.shouldOverrideUrlLoading(url)) {
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 取消刷新动画
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }

            }
        });

    }

    private void initListeners() {
        // With reloadable false the layout is disabled and has no refresh listener, so a pull
        // gesture does nothing.
        if (reloadable) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(this);
        } else {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setOnRefreshListener(null);
        }

        webView.setDownloadListener(this);
    }

    @Override
    public void onRefresh() {
        // Keeps the spinner on until onPageFinished turns it off after the reload.
        swipeRefreshLayout.setRefreshing(true);
        webView.reload();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The listener gets first choice. Returning true ends handling here; otherwise the URL is
        // handed to another app to open.
        if (listener != null && listener.onDownload(url, userAgent, contentDisposition, mimetype, contentLength)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE restricts matching to activities that accept links, such as a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));

        // If the check fails, only a toast is shown and no activity is started.
        if (IntentUtil.isIntentAvailable(ContextHolder.getContext(), intent)) {
            startActivity(intent);
        } else {
            showShortToast("您的系统没有安装浏览器，无法下载");
        }
    }

    /**
     * These read webView, which is assigned in onViewCreated, so they need the fragment's view to
     * exist.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    /**
     * Guarded so that a call with no earlier page is a no-op.
     */
    public void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void forward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }


    /**
     * Not kept in arguments, so after recreation it stays null until the host sets it again; the
     * callbacks skip forwarding in the meantime.
     */
    public void setWebViewEventListener(WebViewEventListener listener) {
        this.listener = listener;
    }

    /**
     * Fills in the arguments that onCreate requires; a null or empty url makes onCreate throw.
     */
    public static WebViewFragment newInstance(@NonNull String url, boolean reloadable) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("reloadable", reloadable);
        fragment.setArguments(bundle);

        return fragment;
    }

}
