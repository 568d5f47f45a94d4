// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, not served): a banner view that shows a plain placeholder
// once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final AdLoader loader = new AdLoader();

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) {
        setMinHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        loader.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        loader.listener = listener;
    }

    /**
     * The request is ignored, and the placeholder text is the only content ever shown.
     */
    public void loadAd(AdRequest request) {
        setText("");
        loader.load(() -> setText("Ad"));
    }
}
