// Stand-in for the nend ad SDK: a banner view with no network; shows "広告" on plain grey.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdView extends TextView {
    private boolean loaded;

    public NendAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setText("広告");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only marks the view loaded; no banner is requested.
     */
    public void loadAd() {
        loaded = true;
        setText("広告");
    }

    public boolean isLoaded() {
        return loaded;
    }
}
