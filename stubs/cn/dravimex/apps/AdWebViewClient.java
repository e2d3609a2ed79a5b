// Stand-in for the ad SDK's AdWebViewClient (cn.dravimex.apps): a link tapped on the ad bar goes to
// AdView.handleUrl (download or offers screen) instead of replacing the banner.
package cn.dravimex.apps;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {
    private final AdView adView;

    public AdWebViewClient(AdView adView) {
        this.adView = adView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        adView.handleUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        adView.loaded = true;
    }
}
