// Stand-in for the ad SDK's OffersWebView (cn.dravimex.apps): the offers screen. It shows the page of
// the "URL" extra (by default the ad server's offer list); a download link downloads the app and, with
// "isFinshClose" "true", closes the screen.
package cn.dravimex.apps;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OffersWebView extends Activity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.contains("down?")) return false;
                int i = url.indexOf("&name=");
                String name = i >= 0 ? url.substring(i + "&name=".length()) : "App" + System.currentTimeMillis();
                new DownloadHelper(OffersWebView.this).download(OffersWebView.this, url, name);
                if ("true".equals(getIntent().getStringExtra("isFinshClose"))) finish();
                return true;
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        if (DownloadHelper.isEmpty(url)) {
            url = ServerConfig.getBaseUrl() + "offers?" + new AppConnect().getAppId(this);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
