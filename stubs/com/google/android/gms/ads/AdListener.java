// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not served): ad events, all optional.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
