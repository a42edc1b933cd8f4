// Stand-in for Google Mobile Ads (not served here): what a full-screen ad reports when it closes.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
