/*
 * Full-screen page that hides the shared header and loads the intent's "url" extra into a WebView.
 */
package com.zentano.pclogin;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentano.pcuikit.activity.BaseUiActivity;

public class WebActivity extends BaseUiActivity {

    private WebView vWeb;

    @Override protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);

        String url = getIntent().getStringExtra("url");

        vWeb = (WebView) findViewById(R.id.vWeb);
        // Setting a WebViewClient keeps link clicks inside this WebView instead of passing them to
        // another app.
        vWeb.setWebViewClient(new WebViewClient());
        vWeb.loadUrl(url);
    }
}
