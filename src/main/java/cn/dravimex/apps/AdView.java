/*
 * Shows an ad inside a caller-supplied LinearLayout by placing a WebView in a RelativeLayout. The
 * constructors call setup, which resolves the app id, appends it to adUrl, registers an AdTracker
 * and loads the shared message map. DisplayAd checks a stored on/off flag, then builds the
 * container and calls createWebView. createWebView configures the WebView, attaches the client and
 * the SDKUtils script bridge, and starts AdLoadThread. handleUrl routes a clicked URL either to a
 * download or to the offers activity.
 */
package cn.dravimex.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Map;

/**
 * 在指定布局中以 WebView 显示广告
 */
public class AdView {
    private WebView webView;
    private AdListener listener;
    private static String adPath = "ad/show?";
    private AdTracker tracker = null;
    RelativeLayout adContainer = null;
    Context context;
    int adType = 1;
    private LinearLayout layout;
    long startTime;
    boolean loaded = false;
    final Handler mHandler = new Handler();
    /**
     * Static, so all instances share one message map; setup reloads it only while it is null or
     * empty.
     */
    private static Map adMessages;
    protected boolean autoRefresh = true;
    boolean visible = true;
    int retryCount = 0;
    private float widthRatio = 6.4F;
    /**
     * Each instance starts from the base URL plus adPath, and setup then appends the app id.
     */
    String adUrl = ServerConfig.getBaseUrl() + adPath;
    private String appId = "";
    protected Thread loadThread = null;

    public AdView(Context context, LinearLayout layout) {
        setup(context, layout, null);
    }

    public AdView(Context context, LinearLayout layout,
                  AdListener listener) {
        setup(context, layout, listener);
    }

    private WebView createWebView() {
        WebView adWebView = new WebView(this.context);
        WebSettings settings = adWebView.getSettings();

        adWebView
                .setLayoutParams(new ViewGroup.LayoutParams(new SDKUtils(
                        this.context).initAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        adWebView.setWebChromeClient(new WebChromeClient());
        adWebView.setWebViewClient(new AdWebViewClient(this));
        // Captures adContainer and listener as they are now, so DisplayAd must assign adContainer
        // before calling this method.
        SDKUtils sdkUtils = new SDKUtils(this.context, this.mHandler, this.adContainer, this.layout, this.listener);
        try {
            // The script bridge is attached only on API 17 and later; on older devices the page
            // runs without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                adWebView.addJavascriptInterface(sdkUtils, "SDKUtils");
            }
            settings.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebView.enablePlatformNotifications();
        adWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        adWebView.setHorizontalScrollBarEnabled(false);
        adWebView.setVerticalScrollBarEnabled(false);
        adWebView.setBackgroundColor(Color.TRANSPARENT);
        // Recorded just before the load thread starts, so it marks the start of this WebView's
        // load.
        this.startTime = System.currentTimeMillis();
        this.loadThread = new AdLoadThread(this, adWebView);
        this.loadThread.start();
        return adWebView;
    }

    private void setup(Context context, LinearLayout layout,
                       AdListener listener) {
        this.context = context;
        this.layout = layout;
        appId = AppConnect.appId;
        // Falls back to asking AppConnect for the id when the static value is empty.
        if (DownloadHelper.isEmpty(appId)) {
            appId = new AppConnect().getAppId(context);
        }
        adUrl += appId;
        tracker = new AdTracker(context);
        AppConnect.setAdTracker(context, tracker);
        if (adMessages == null || adMessages.size() == 0) {
            adMessages = AppConnect.loadMessages(context);
        }
        // A null listener leaves the field unchanged.
        if (listener != null) {
            this.listener = listener;
        }
    }

    @SuppressWarnings("static-access")
    final void handleUrl(String url) {
        // For download links, the file name is everything after "&name=" up to the end of the URL.
        // For example, "...down?id=5&name=Game" yields "Game". Without that parameter, the name is
        // "App" followed by the current time in milliseconds.
        if (url.contains("down?")) {
            String name;
            if (url.contains("&name="))
                name = url.substring(url.indexOf("&name=")
                        + "&name=".length());
            else {
                name = "App" + System.currentTimeMillis();
            }
            new DownloadHelper(this.context).download(this.context, url, name);
            Toast.makeText(this.context,
                    (CharSequence) adMessages.get("prepare_to_download"),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this.context, AppConnect.getOffersActivityClass(this.context));
            intent.putExtra("URL", url);
            intent.putExtra("offers_webview_tag", "OffersWebView");
            if (url.contains("down?"))
                intent.putExtra("isFinshClose", "true");
            this.context.startActivity(intent);
        }
    }
    public void DisplayAd() {
        DisplayAd(this.adType);
    }
    public void DisplayAd(int adType) {
        // The flag defaults to true when it was never stored, so ads show unless it was explicitly
        // saved as false.
        SharedPreferences sp = context.getSharedPreferences("ShowAdFlag", 3);
        boolean flag = sp.getBoolean("show_ad_flag", true);
        if(!flag){
            return;
        }
        try {
            adContainer = new RelativeLayout(context);
            // Added with zero height, so the container takes no vertical space in the layout until
            // its params change.
            adContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            // createWebView also starts the load thread, so each DisplayAd call starts a new load.
            webView = createWebView();
            adContainer.addView(webView);
            layout.addView(adContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
