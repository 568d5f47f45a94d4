// Part of the com.google.android.gms.ads stand-in (Google Mobile Ads, not served): the load both ad kinds share.
// Nothing is fetched: a load reports onAdLoaded, on the main thread, when an ad unit id is set and onAdFailedToLoad when it is
// empty, to the listener set by then.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

class AdLoader {
    String adUnitId;
    AdListener listener;
    boolean loaded;

    void load(Runnable onLoaded) {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = !TextUtils.isEmpty(adUnitId);
            // With no listener set this throws on the main thread; the Google Mobile Ads SDK loads
            // without one.
            if (loaded) {
                onLoaded.run();
                listener.onAdLoaded();
            } else listener.onAdFailedToLoad(new LoadAdError("Ad unit id is empty"));
        });
    }
}
