// Stand-in for the nend ad SDK: base class of video ads (only tracks whether one is loaded).
package net.nend.android;

public class NendAdVideo {
    boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }
}
