/*
 * onCreate calls initViews first, so the title view and the WebView exist before the extras are
 * read. The extra title is stored in webTitle, and the page-finished callback checks it so that a
 * page's own title never replaces a given one. The URL goes through ServerSettings.url when that
 * accepts it and is loaded unchanged otherwise; an empty or missing URL loads nothing. Back first
 * steps through the page history, and onDestroy destroys the WebView before the activity is torn
 * down.
 */
package com.jaltato.huodicar.activitys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.common.ServerSettings;

/**
 * Shows the web page of the extra "web_url" (help, agreement, privacy, push and advertisement pages),
 * titled by the extra "web_title" or, without one, by the page's own title.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private TextView titleText;
    private String webTitle;

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        titleText = findViewById(R.id.title_text);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside this screen, not in a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page. Without an extra title, the header follows each
                // page the user moves to, and a page with an empty title leaves the previous
                // header in place.
                if (TextUtils.isEmpty(webTitle) && !TextUtils.isEmpty(view.getTitle())) {
                    titleText.setText(view.getTitle());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ImmersionBar.with(this).init();
        initViews();
        String url = getIntent().getStringExtra("web_url");
        webTitle = getIntent().getStringExtra("web_title");
        if (!TextUtils.isEmpty(webTitle)) {
            titleText.setText(webTitle);
        }
        if (!TextUtils.isEmpty(url)) {
            // Starts as the raw URL so that the catch below falls back to it.
            String target = url;
            try {
                target = ServerSettings.url(url);
            } catch (IllegalArgumentException e) {
                // not a URL ServerSettings can read (e.g. an advertisement link with spaces): loaded as given
            }
            webView.loadUrl(target);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first and closes the screen only when no earlier
        // page remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
