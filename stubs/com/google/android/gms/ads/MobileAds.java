// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, not served). Ads are not fetched here, so there is no
// service to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
