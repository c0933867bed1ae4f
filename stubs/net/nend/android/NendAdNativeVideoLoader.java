// Stand-in for the nend ad SDK: loads a native video ad at once, with no network
// (onSuccess is posted to the main looper).
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NendAdNativeVideoLoader {

    public interface Callback {
        void onSuccess(NendAdNativeVideo nendAdNativeVideo);

        void onFailure(int errorCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean released;

    public NendAdNativeVideoLoader(Context context, int spotId, String apiKey) {
    }

    /**
     * Never calls onFailure; after releaseLoader a pending load reports nothing.
     */
    public void loadAd(final Callback callback) {
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) callback.onSuccess(new NendAdNativeVideo());
            }
        });
    }

    public void releaseLoader() {
        released = true;
    }
}
