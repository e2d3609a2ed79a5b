// Stand-in for the ad SDK's SDKUtils (cn.dravimex.apps): the ad bar's size, and the page's "SDKUtils"
// script object, through which a banner page can close its ad bar.
package cn.dravimex.apps;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SDKUtils {
    private final Context context;
    private Handler handler;
    private RelativeLayout adContainer;
    private LinearLayout layout;
    private AdListener listener;

    public SDKUtils(Context context) {
        this.context = context;
    }

    public SDKUtils(Context context, Handler handler, RelativeLayout adContainer, LinearLayout layout,
                    AdListener listener) {
        this.context = context;
        this.handler = handler;
        this.adContainer = adContainer;
        this.layout = layout;
        this.listener = listener;
    }

    /** The ad bar is as wide as the screen. */
    public int initAdWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            public void run() {
                layout.removeView(adContainer);
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
