package cn.dravimex.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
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
    private static Map adMessages;
    protected boolean autoRefresh = true;
    boolean visible = true;
    int retryCount = 0;
    private float widthRatio = 6.4F;
    String adUrl = ServerConfig.getBaseUrl() + adPath;
    private String appId = "";
    protected Thread loadThread = null;

    public AdView(Context paramContext, LinearLayout paramLinearLayout) {
        setup(paramContext, paramLinearLayout, null);
    }

    public AdView(Context paramContext, LinearLayout paramLinearLayout,
                  AdListener paramAdListener) {
        setup(paramContext, paramLinearLayout, paramAdListener);
    }

    private WebView createWebView() {
        WebView localWebView = new WebView(this.context);
        WebSettings localWebSettings = localWebView.getSettings();

        localWebView
                .setLayoutParams(new ViewGroup.LayoutParams(new SDKUtils(
                        this.context).initAdWidth(), -2));
        localWebView.setWebChromeClient(new WebChromeClient());
        localWebView.setWebViewClient(new AdWebViewClient(this));
        SDKUtils localSDKUtils = new SDKUtils(this.context, this.mHandler, this.adContainer, this.layout, this.listener);
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                localWebView.addJavascriptInterface(localSDKUtils, "SDKUtils");
            }
            localWebSettings.setJavaScriptEnabled(true);
        } catch (Exception localException) {
        }
        localWebSettings.setCacheMode(2);
        WebView.enablePlatformNotifications();
        localWebView.setScrollBarStyle(0);
        localWebView.setHorizontalScrollBarEnabled(false);
        localWebView.setVerticalScrollBarEnabled(false);
        localWebView.setBackgroundColor(0);
        this.startTime = System.currentTimeMillis();
        this.loadThread = new AdLoadThread(this, localWebView);
        this.loadThread.start();
        return localWebView;
    }

    private void setup(Context context, LinearLayout layout,
                       AdListener listener) {
        this.context = context;
        this.layout = layout;
        appId = AppConnect.appId;
        if (DownloadHelper.isEmpty(appId)) {
            appId = new AppConnect().getAppId(context);
        }
        adUrl += appId;
        tracker = new AdTracker(context);
        AppConnect.setAdTracker(context, tracker);
        if (adMessages == null || adMessages.size() == 0) {
            adMessages = AppConnect.loadMessages(context);
        }
        if (listener != null) {
            this.listener = listener;
        }
    }

    @SuppressWarnings("static-access")
    final void handleUrl(String paramString) {
        if (paramString.contains("down?")) {
            String str2;
            if (paramString.contains("&name="))
                str2 = paramString.substring(paramString.indexOf("&name=")
                        + "&name=".length());
            else {
                str2 = "App" + System.currentTimeMillis();
            }
            new DownloadHelper(this.context).download(this.context, paramString, str2);
            Toast.makeText(this.context,
                    (CharSequence) adMessages.get("prepare_to_download"),
                    1).show();
        } else {
            Intent localIntent = new Intent(this.context, AppConnect.getOffersActivityClass(this.context));
            localIntent.putExtra("URL", paramString);
            localIntent.putExtra("offers_webview_tag", "OffersWebView");
            if (paramString.contains("down?"))
                localIntent.putExtra("isFinshClose", "true");
            this.context.startActivity(localIntent);
        }
    }
    public void DisplayAd() {
        DisplayAd(this.adType);
    }
    public void DisplayAd(int adType) {
        SharedPreferences sp = context.getSharedPreferences("ShowAdFlag", 3);
        boolean flag = sp.getBoolean("show_ad_flag", true);
        if(!flag){
            return;
        }
        try {
            adContainer = new RelativeLayout(context);
            adContainer.setLayoutParams(new LinearLayout.LayoutParams(-2, 0));
            webView = createWebView();
            adContainer.addView(webView);
            layout.addView(adContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
