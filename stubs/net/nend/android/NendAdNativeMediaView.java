// Stand-in for the nend ad SDK: the video area of a native video ad; the same plain box as the
// banner, showing the ad's title; plays nothing and never reports completion by itself.
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;

public class NendAdNativeMediaView extends NendAdView {
    private NendAdNativeMediaViewListener mediaViewListener;

    public NendAdNativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMedia(NendAdNativeVideo video) {
        setText(video == null ? "広告" : video.getTitleText());
    }

    /**
     * Stored only; no listener method is ever called here.
     */
    public void setMediaViewListener(NendAdNativeMediaViewListener listener) {
        this.mediaViewListener = listener;
    }

    public NendAdNativeMediaViewListener getMediaViewListener() {
        return mediaViewListener;
    }
}
