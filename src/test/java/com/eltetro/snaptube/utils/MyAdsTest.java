/*
 * Exercises MyAds under Robolectric on one HistoryActivity. It covers how often the interstitial
 * shows, where the banner goes, and the fallback that fetches ad IDs from a settings file when the
 * built-in ad units fail. The network tests start a MockWebServer, send https requests for the
 * settings host to it through a JVM-wide URL stream handler, and run AsyncTask work inline so the
 * fetch finishes while the main looper idles. Tests blank the GFX ad unit statics to force load
 * failures. restore() puts the captured values back after every test.
 */
package com.eltetro.snaptube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.eltetro.snaptube.GFX;
import com.eltetro.snaptube.activity.HistoryActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MyAdsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.setupActivity(HistoryActivity.class);
    /**
     * Captured by the field initializer before any test body writes these statics, which is what
     * lets restore() undo the blanking.
     */
    private final String banner = GFX.BannerAdUnit, interstitial = GFX.InterstitialAdUnit;

    @After
    public void restore() {
        GFX.BannerAdUnit = banner;
        GFX.InterstitialAdUnit = interstitial;
    }

    /**
     * Gives the ads settings file's https host an address on this machine: java.net.URL sends it to
     * the plain http server set last and refuses any other https host.
     */
    private static void routeAdsHostTo(String hostAndPort) {
        // The port is read from this property on every connection rather than captured in the
        // handler. The factory can be installed only once per JVM, and later tests bring servers
        // on other ports.
        System.setProperty("snaptube.ads.server", hostAndPort);
        try {
            // Returning null for every protocol but https leaves java.net.URL on its default
            // handlers, so the plain http URL built below still opens normally.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any other https host fails at once with an IOException instead of going off
                    // the machine.
                    if (!"ia801406.us.archive.org".equals(u.getHost())) throw new IOException("no route off this machine: " + u);
                    // u.getFile() keeps the path and query, so the mock server sees the same path
                    // the app asked for, e.g. /21/items/video-ads/VideoAds.json in the test below.
                    return new URL("http://" + System.getProperty("snaptube.ads.server") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set earlier in this JVM; it reads the server from the property
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where the ad callbacks and posted
        // work run in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInterstitialShowsOnEveryRatePlusFirstCallAndTheBannerLandsInTheContainer() {
        MyAds ads = new MyAds(activity, true);
        idle();
        // Resets the shared static counter so the trace is exact: with rate 2, calls one and two
        // leave no dialog and call three shows one.
        MyAds.AdsCounter = 0;
        ads.showInterstitial(2);
        ads.showInterstitial(2);
        assertNull(ShadowDialog.getLatestDialog());
        ads.showInterstitial(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        RelativeLayout container = new RelativeLayout(activity);
        // The banner is added to the container as its only child, an AdView.
        ads.showBannerAd(container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void aFailedLoadFetchesAdIdsFromTheSettingsFileAndReloadsWithThem() throws Exception {
        MockWebServer server = new MockWebServer();
        // The same body is queued twice so that a second fetch also gets the IDs; the assertions
        // expect it to give AdMobID app-1.
        for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setBody(BuildConnectionAdTest.IDS));
        server.start();
        routeAdsHostTo("127.0.0.1:" + server.getPort());
        // Runs AsyncTask background work on the calling thread, so the fetch and its result happen
        // inside idle() rather than on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Empty ad units make the first load fail, and that failure is what starts the settings
        // fetch.
        GFX.BannerAdUnit = "";
        GFX.InterstitialAdUnit = "";

        MyAds ads = new MyAds(activity, true);
        idle();
        // A second pass runs tasks queued while the first pass ran.
        idle();
        assertEquals("app-1", ads.AdMobID);
        // The recorded path shows the routing kept the original request path.
        assertEquals("/21/items/video-ads/VideoAds.json", server.takeRequest().getPath());
        ads.showInterstitial();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.shutdown();
    }

    @Test
    public void adsThatKeepFailingFetchTheSettingsFileOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets an AdMobID but empty ad units, so loads keep failing even
                // after the fetch.
                return new MockResponse().setBody("{\"AdsController\":{\"AdMobID\":\"app-1\",\"BannerAd\":\"\",\"InterstitialAd\":\"\"}}");
            }
        });
        server.start();
        routeAdsHostTo("127.0.0.1:" + server.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GFX.BannerAdUnit = "";
        GFX.InterstitialAdUnit = "";

        new MyAds(activity, true);
        // Runs at most 20 main-looper tasks one at a time instead of idle(), so a chain of failing
        // reloads that keeps posting work still ends the loop.
        for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Exactly one request shows that repeated failures do not fetch the file again.
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }
}
