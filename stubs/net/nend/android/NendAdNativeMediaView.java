// Stand-in for the nend ad SDK: the video area of a native video ad; shows the ad's title,
// plays nothing and never reports completion by itself.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdNativeMediaView extends TextView {
    private NendAdNativeMediaViewListener mediaViewListener;

    public NendAdNativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setText("広告");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setMedia(NendAdNativeVideo video) {
        setText(video == null ? "広告" : video.getTitleText());
    }

    public void setMediaViewListener(NendAdNativeMediaViewListener listener) {
        this.mediaViewListener = listener;
    }

    public NendAdNativeMediaViewListener getMediaViewListener() {
        return mediaViewListener;
    }
}
