// Stand-in for the nend ad SDK: a rewarded video that loads at once and, when shown,
// "plays" to the end in one main-looper step (shown, started, completed, rewarded, closed).
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NendAdRewardedVideo extends NendAdVideo {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NendAdRewardedListener adListener;

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.adListener = listener;
    }

    /**
     * Never fails: onFailedToLoad is never called.
     */
    public void loadAd() {
        loaded = true;
        final NendAdRewardedListener listener = adListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(NendAdRewardedVideo.this);
                }
            });
        }
    }

    /**
     * The activity is ignored, and onFailedToPlay is never called, even when nothing was loaded.
     */
    public void showAd(Activity activity) {
        final NendAdRewardedVideo self = this;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read now: the app sets it right after calling showAd.
                NendAdRewardedListener listener = adListener;
                loaded = false;
                if (listener == null) return;
                listener.onShown(self);
                listener.onStarted(self);
                listener.onCompleted(self);
                listener.onRewarded(self, new NendAdRewardItem());
                listener.onClosed(self);
            }
        });
    }
}
