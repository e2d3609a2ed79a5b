// Stand-in for the ad SDK's AdLoadThread (cn.dravimex.apps): fetches the banner at AdView's adUrl; when
// the ad server can't be reached it makes the banner here from AppConnect's next ad (a download link),
// or with no ads a link to the offers screen. Then it shows the page in the ad bar.
package cn.dravimex.apps;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class AdLoadThread extends Thread {
    private final AdView adView;
    private final WebView webView;

    public AdLoadThread(AdView adView, WebView webView) {
        this.adView = adView;
        this.webView = webView;
    }

    @Override
    public void run() {
        String page = DownloadHelper.get(adView.adUrl);
        if (page == null) page = localBanner();
        final String html = page;
        adView.mHandler.post(new Runnable() {
            public void run() {
                webView.loadDataWithBaseURL(adView.adUrl, html, "text/html", "utf-8", null);
                adView.adContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    private String localBanner() {
        String base = ServerConfig.getBaseUrl();
        AdInfo ad = AppConnect.getInstance(adView.context).getAdInfo();
        if (ad == null) {
            return "<a href=\"" + base + "offers?" + Uri.encode(AppConnect.appId) + "\">精品应用推荐</a>";
        }
        return "<a href=\"" + base + "down?id=" + Uri.encode(ad.getAdId()) + "&name=" + Uri.encode(ad.getAdName())
                + "\">" + TextUtils.htmlEncode(ad.getAdName() + "  " + ad.getAdText()) + "</a>";
    }
}
