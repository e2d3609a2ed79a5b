// Stand-in for the ad SDK's AdInfo (cn.dravimex.apps): one ad of the ad list.
package cn.dravimex.apps;

import android.graphics.Bitmap;

public class AdInfo {
    private final String adId;
    private final String adName;
    private final String adText;
    private final Bitmap adIcon;

    public AdInfo(String adId, String adName, String adText, Bitmap adIcon) {
        this.adId = adId;
        this.adName = adName;
        this.adText = adText;
        this.adIcon = adIcon;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdText() {
        return adText;
    }

    public Bitmap getAdIcon() {
        return adIcon;
    }
}
