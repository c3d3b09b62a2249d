package com.priteza.shouyoumao.common;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;

/**
 * Shows a web page, started with the extras "url" and "title".
 */
public class ActWebHtml extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_html);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.web_view);
        // With a client set, links open in this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null)
            webView.loadUrl(url);
    }
}
