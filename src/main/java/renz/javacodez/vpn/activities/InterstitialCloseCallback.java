/*
 * Once the shown interstitial is dismissed, clears Main's reference to it and asks Main to load
 * the next, so one ad is kept ready.
 */
package renz.javacodez.vpn.activities;

import com.google.android.gms.ads.FullScreenContentCallback;

/** The interstitial closed: load the next one. */
public class InterstitialCloseCallback extends FullScreenContentCallback {

    private final Main main;

    public InterstitialCloseCallback(Main main) {
        this.main = main;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        main.interstitialAd = null;
        main.loadInterstitialAd();
    }
}
