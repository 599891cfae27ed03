/*
 * Shows a web page in a full-screen WebView. onCreate removes the title bar, inflates the layout,
 * finds the views and loads the URL from the intent extra "URL". The WebView runs with JavaScript,
 * DOM storage, zoom controls and a wide viewport. A text view shows load progress as a percentage
 * until it reaches 100, and a load with an SSL error is cancelled. onDestroy stops and destroys
 * the WebView and empties the handler's queue.
 */
package com.jalnolia.activity;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.ToastUtils;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    private TextView mProgress;
    private final int initialState = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because requesting a window
        // feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        initViews();

        // If the intent has no "URL" extra, getStringExtra yields null and that null goes straight
        // to loadUrl.
        setupWebView(getIntent().getStringExtra("URL"));
    }

    private void initViews() {
        mWebView = (WebView) findViewById(R.id.webview_wv);
        mProgress = (TextView) findViewById(R.id.webview_progress);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWebView(String url) {
        System.out.println("web url : " + url);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Build.VERSION.SDK holds the API level as a string. On levels below 21 the WebView is
        // switched to software rendering.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) { // 5.0以前
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the indicator is hidden. Any other value, for example 42, shows the
                // loading string followed by "42%".
                if (newProgress == 100) {
                    mProgress.setVisibility(View.GONE);
                } else {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setText(BaseApplication.appResources.getString(R.string.loading_web) + newProgress + "%");
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() rejects the certificate, so a page with an SSL error stops loading
                // instead of going on.
                handler.cancel();
            }
        });

        mWebView.loadUrl(url);
    }

    /**
     * 显示加载失败信息
     */
    private void showLoadError() {
        ToastUtils.showToast(WebViewActivity.this, BaseApplication.appResources.getString(R.string.load_fail_check_network));
        mWebView.setVisibility(View.GONE);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message code 1 (initialState) shows a network error toast and hides the WebView.
            if (msg.what == initialState) {
                showLoadError();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The settings are changed before destroy() because a destroyed WebView should not be
        // used. Setting the field to null makes this guard skip the block on any later call.
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.stopLoading();
            mWebView.clearCache(false);
            mWebView.clearHistory();
            mWebView.onPause();
            mWebView.destroy();
            mWebView = null;
        }
        // A null token removes every pending message and callback, so handleMessage cannot run
        // after the activity is torn down.
        handler.removeCallbacksAndMessages(null);
    }

}
