/*
 * Holds the app-wide constants: the ad unit ids, the key names looked up in the ad settings JSON,
 * the developer name and privacy-policy address, plus a debug logging helper.
 */
package com.eltetro.snaptube;

import android.util.Log;

public class GFX {

    public static final String UUID = "5f0b6a52-3c1e-4d8a-9e57-2b7c8d1f4a60";

    /**
     * Index into the SDK's country list: the first country.
     */
    public static final int Country = 0;

    public static final String DEVELOPER_NAME = "Eltetro";
    public static final String PRIVACY_POLICY = "https://sites.google.com/view/eltetro-privacy-policy";

    // Ad unit ids; an empty one fails to load, and MyAds then fetches ids from its ad settings file
    public static String BannerAdUnit = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Non-final like BannerAdUnit, so it can be reassigned at run time; readers get whatever value
     * was assigned last.
     */
    public static String InterstitialAdUnit = "ca-app-pub-3940256099942544/1033173712";

    // Keys of the ad settings JSON read by BuildConnectionAd
    public static final String AdsController = "AdsController";
    public static final String AdMobID = "AdMobID";
    public static final String BannerAd = "BannerAd";
    public static final String InterstitialAd = "InterstitialAd";

    /**
     * Logs at debug level under the tag GFX; used for failures such as SDK initialisation.
     */
    public static void setLog(String msg) {
        Log.d("GFX", msg);
    }
}
