// Stand-in for the nend ad SDK: playback events of a NendAdNativeMediaView.
package net.nend.android;

public interface NendAdNativeMediaViewListener {
    void onStartPlay(NendAdNativeMediaView mediaView);

    void onStopPlay(NendAdNativeMediaView mediaView);

    void onOpenFullScreen(NendAdNativeMediaView mediaView);

    void onCloseFullScreen(NendAdNativeMediaView mediaView);

    void onCompletePlay(NendAdNativeMediaView mediaView);

    void onError(int errorCode, String message);
}
