// Stand-in for the nend ad SDK: a native video ad with placeholder texts.
package net.nend.android;

public class NendAdNativeVideo {
    NendAdNativeVideo() {}

    /**
     * Always true here, whatever the ad.
     */
    public boolean hasVideo() {
        return true;
    }

    public void deactivate() {
    }

    public String getCallToActionText() {
        return "詳しくはこちら";
    }

    public String getTitleText() {
        return "広告のタイトル";
    }

    public String getDescriptionText() {
        return "広告の説明文";
    }

    public float getUserRating() {
        return 4.0f;
    }
}
