// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, not served): a full-width banner's height in dp.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Always 50 dp here, while the SDK's smart banner height depends on the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
