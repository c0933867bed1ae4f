// Stand-in for the nend ad SDK: the reward granted after a rewarded video.
package net.nend.android;

public class NendAdRewardItem {
    private final String currencyName;
    private final int currencyAmount;

    public NendAdRewardItem(String currencyName, int currencyAmount) {
        this.currencyName = currencyName;
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getCurrencyAmount() {
        return currencyAmount;
    }
}
