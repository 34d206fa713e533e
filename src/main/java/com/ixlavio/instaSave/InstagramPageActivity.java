package com.ixlavio.instaSave;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlavio.instaSave.Service.InstaDownloaderIntentService;
import com.ixlavio.instaSave.Widget.CustomSwipeRefreshLayout;
import com.ixlavio.instaSave.Widget.InstaWebView;
import com.ixlavio.instaSave.util.JsScripts;

/**
 * Instagram's own page, pulled down to reload. After each page load and each scroll pause it runs
 * the JsScripts scripts, whose download buttons call the "bwxchaInterface" object.
 */
public class InstagramPageActivity extends AppCompatActivity {

    private static final String PAGE_URL = "https://www.instagram.com/";

    private InstaWebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomSwipeRefreshLayout refreshLayout = new CustomSwipeRefreshLayout(this, null);
        webView = new InstaWebView(this);
        refreshLayout.addView(webView);
        setContentView(refreshLayout);
        refreshLayout.setOnRefreshListener(webView::reload);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ScriptInterface(), "bwxchaInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                refreshLayout.setRefreshing(false);
                runScripts();
            }
        });
        webView.setOnScrollChangeListener(new InstaWebView.OnScrollChangeListener() {
            @Override
            public void onScrolled(WebView webView, int l, int t, int oldl, int oldt) {
                // Only the pause after scrolling matters, when new posts have come in.
            }

            @Override
            public void onScrollIdle() {
                runScripts();
            }
        });
        webView.loadUrl(PAGE_URL);
    }

    /**
     * Each script acts only on a page that has its elements.
     */
    private void runScripts() {
        webView.loadUrl(JsScripts.FEED_SCRIPT);
        webView.loadUrl(JsScripts.SHARES_SCRIPT);
        webView.loadUrl(JsScripts.PROFILE_SCRIPT);
        webView.loadUrl(JsScripts.STORIES_SCRIPT);
    }

    /**
     * Called by the injected buttons, on the page's own thread.
     */
    class ScriptInterface {

        /**
         * A post or IGTV link is downloaded as a post, any other link as a profile.
         */
        @JavascriptInterface
        public void sendValueFromHtml(String link) {
            String lowerLink = link.toLowerCase();
            Intent service = new Intent(InstagramPageActivity.this, InstaDownloaderIntentService.class);
            service.putExtra("URL", link);
            service.putExtra("isProfileUrl", !lowerLink.contains("instagram.com/p/")
                    && !lowerLink.contains("instagram.com/tv/"));
            startService(service);
        }

        @JavascriptInterface
        public void stories(String pageUrl, String json) {
            Intent service = new Intent(InstagramPageActivity.this, InstaDownloaderIntentService.class);
            service.putExtra("URL", pageUrl);
            service.putExtra("story", json);
            startService(service);
        }
    }
}
