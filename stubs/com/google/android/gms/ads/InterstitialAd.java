// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads, not served): once loaded, show() opens a plain
// full-screen placeholder that closes on a tap and then reports onAdClosed; each load shows once.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private final AdLoader loader = new AdLoader();

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        loader.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        loader.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loader.load(() -> { });
    }

    public boolean isLoaded() {
        return loader.loaded;
    }

    /**
     * This opens the placeholder even when no ad is loaded, whereas the SDK's show() does nothing
     * then.
     */
    public void show() {
        loader.loaded = false;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(dialog.getContext());
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> loader.listener.onAdClosed());
        dialog.show();
    }
}
