package com.gardemex.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.gardemex.gardemex.R;

/**
 * Shows one web page: the link given in the intent extra "WEB_LINK".
 */
public class WebViewActivity extends BaseActivity {

    private static final String WEB_LINK = "WEB_LINK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getLink());
    }

    /**
     * The page to show. Subclasses with a fixed page return it here.
     */
    protected String getLink() {
        return getIntent().getStringExtra(WEB_LINK);
    }
}
