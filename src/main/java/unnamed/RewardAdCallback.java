/*
 * When a rewarded ad is dismissed, drops Main's reference to the spent ad before asking Main to
 * load the next one.
 */
package unnamed;

import com.google.android.gms.ads.FullScreenContentCallback;

import renz.javacodez.vpn.activities.Main;

/** The rewarded ad closed: load the next one. */
public class RewardAdCallback extends FullScreenContentCallback {

    private final Main main;

    public RewardAdCallback(Main main) {
        this.main = main;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        main.rewardedAd = null;
        main.loadRewardedAd();
    }
}
