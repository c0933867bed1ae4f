// Stand-in for the nend ad SDK: base class of video ads (only tracks whether one is loaded).
package net.nend.android;

import android.content.Context;

public class NendAdVideo {
    protected final Context context;
    protected final int spotId;
    protected final String apiKey;
    boolean loaded;

    protected NendAdVideo(Context context, int spotId, String apiKey) {
        this.context = context;
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
