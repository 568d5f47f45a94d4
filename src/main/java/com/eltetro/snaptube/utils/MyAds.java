/*
 * Wraps Google Mobile Ads for one screen. It loads an interstitial, and a smart banner when asked
 * for one, using the unit IDs in GFX, and shows them on request. A failed load of either ad
 * triggers a fetch of replacement IDs through BuildConnectionAd, whose callback runs loadAds again
 * with the new IDs. The interstitial is reloaded after each close, so a later show call has an ad
 * ready. Errors in the public methods are caught and passed to setLog, which does nothing with
 * them.
 */
package com.eltetro.snaptube.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.eltetro.snaptube.GFX;

public class MyAds {

    private BuildConnectionAd connectionAd;
    private Context context;
    private AdView mAdViewAdMob;
    private InterstitialAd mInterstitialAdMob;

    /**
     * Static, so the count of skipped show requests is shared by every MyAds instance in the
     * process.
     */
    public static int AdsCounter;

    /**
     * Written only by the replacement fetch. loadAds does not read it.
     */
    public String
            AdMobID = "";

    /**
     * Fixed at construction. When false, no AdView is created and showBannerAd does nothing.
     */
    private boolean isContainBanner;

    public MyAds(Context context, boolean isContainBanner){
        this.context = context;
        this.isContainBanner = isContainBanner;
        setMonetize();
    }

    public void setMonetize(){
        try {
            loadAds(GFX.BannerAdUnit, GFX.InterstitialAdUnit);
        }catch (Exception e){
            setLog("setConnected : " + e);
        }
    }

    /**
     * The replacement callback calls this again, which builds a new InterstitialAd and AdView and
     * overwrites the fields. A banner already placed in a layout stays the old view until
     * showBannerAd runs again.
     */
    private void loadAds(String banner, String interstitial) {

        MobileAds.initialize(context);

        mInterstitialAdMob = new InterstitialAd(context);
        mInterstitialAdMob.setAdUnitId(interstitial);
        mInterstitialAdMob.loadAd(buildAdRequest());
        mInterstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                setLog("Interstitial Loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                setLog("Interstitial onAdFailedToLoad : " + error.getMessage());
                // A failed load fetches replacement unit IDs and reloads with them. The IDs are
                // fetched once, so if those fail as well, no further fetch follows.
                fetchReplacementAdUnitIds();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Requests a fresh ad right away, because an interstitial that has been shown
                // cannot be shown again.
                mInterstitialAdMob.loadAd(buildAdRequest());
                setLog("Interstitial onAdClosed");
            }
        });

        if (isContainBanner) {
            mAdViewAdMob = new AdView(context);
            // SMART_BANNER sizes the banner to the screen width.
            mAdViewAdMob.setAdSize(AdSize.SMART_BANNER);
            mAdViewAdMob.setAdUnitId(banner);
            mAdViewAdMob.loadAd(buildAdRequest());
            mAdViewAdMob.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    setLog("Banner on Loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    setLog("Failed to load Banner : " + error.getMessage());
                    fetchReplacementAdUnitIds();
                }
            });
        }
    }

    private AdRequest buildAdRequest(){
        return new AdRequest.Builder().build();
    }

    private void fetchReplacementAdUnitIds(){
        // Both ad listeners call this method, so when both fail, this guard stops a second
        // request.
        if (connectionAd != null) return;
        // The constructor starts the download at once, and the listener below is attached
        // afterwards.
        connectionAd = new BuildConnectionAd(context, "https://ia801406.us.archive.org/21/items/video-ads/VideoAds.json");
        connectionAd.setOnAdLoaded(new BuildConnectionAd.OnAdLoaded() {
            @Override
            public void onAdStartConnect() {
                setLog("Recover Ad Connecting");
            }

            @Override
            public void onAdLoaded(String admob, String banner, String interstitial) {
                try {
                    // A null admob keeps the previous AdMobID. Without both unit IDs the ads
                    // loaded so far stay.
                    if (admob != null){
                        AdMobID = admob;
                    }

                    if (banner != null && interstitial != null) {
                        loadAds(banner, interstitial);
                    }

                }catch (Exception e){
                    setLog("Recover Ad wrong : " + e);
                }
            }

            @Override
            public void onAdResult(String msg) {
                setLog("Recover Ad Result : " + msg);
            }
        });
    }

    /**
     * Empty body, so every message passed here is dropped.
     */
    public void setLog(String msg){
    }

    public void showInterstitial() {
        try{
            showInterstitialAdMob();
        }catch (Exception e){
            setLog("showInterstitialAd wrong : " + e);
        }
    }

    /**
     * Shows only on every (n+1)th call. With n = 2 the counter goes 0, then 1, then 2, and the
     * third call resets it to 0 and shows. With n = 0 every call shows. The reset happens even
     * when no ad is loaded.
     */
    public void showInterstitial(int numberOfAdsShowRate) {
        try{
            if (AdsCounter < numberOfAdsShowRate){
                AdsCounter++;
            } else {
                AdsCounter = 0;
                showInterstitialAdMob();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void showBannerAd(RelativeLayout relativeLayout) {
        try{
            if (isContainBanner) {
                showBannerAdMob(relativeLayout);
            }
        }catch (Exception e){
            setLog("showBannerAd wrong : " + e);
        }
    }

    /**
     * isLoaded keeps a call made before any load finishes from doing anything.
     */
    private void showInterstitialAdMob(){
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()){
            mInterstitialAdMob.show();
        }
    }

    private void showBannerAdMob(RelativeLayout relativeLayout){
        if (mAdViewAdMob != null){
            // An AdView can have only one parent, so it is detached first. removeAllViews then
            // also clears anything else the target layout held.
            if (mAdViewAdMob.getParent() != null){
                ((ViewGroup) mAdViewAdMob.getParent()).removeView(mAdViewAdMob);
            }
            relativeLayout.removeAllViews();
            relativeLayout.addView(mAdViewAdMob);
            relativeLayout.invalidate();
        }
    }
}
