// Stand-in for the nend ad SDK: the reward granted after a rewarded video.
package net.nend.android;

/**
 * Carries no currency name or amount, unlike nend's reward item.
 */
public class NendAdRewardItem {
    NendAdRewardItem() {
    }
}
