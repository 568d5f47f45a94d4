/*
 * Checks BuildConnectionAd against a local MockWebServer. A 200 reply supplies the three ad ids
 * and is cached in the files directory, and later error replies or a missing network fall back to
 * that cache. fetch builds a loader for the server URL and collects the ids into ids through
 * OnAdLoaded.
 */
package com.eltetro.snaptube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class BuildConnectionAdTest {

    static final String IDS = "{\"AdsController\":{\"AdMobID\":\"app-1\",\"BannerAd\":\"banner-1\",\"InterstitialAd\":\"inter-1\"}}";

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final String[] ids = new String[3];

    @Before
    public void setUp() throws Exception {
        server.start();
        // AsyncTask work runs inline on the calling thread, so each fetch finishes its request
        // before the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private BuildConnectionAd fetch() {
        BuildConnectionAd ad = new BuildConnectionAd(context, server.url("/VideoAds.json").toString());
        ad.setOnAdLoaded(new BuildConnectionAd.OnAdLoaded() {
            public void onAdStartConnect() { }
            public void onAdLoaded(String admob, String banner, String interstitial) {
                ids[0] = admob;
                ids[1] = banner;
                ids[2] = interstitial;
            }
            public void onAdResult(String msg) { }
        });
        // Delivers the results posted to the main thread, so status and ids are final when fetch
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @Test
    public void idsComeFromA200ReplyThenFromItsCacheOnAnErrorReplyAndOffline() {
        server.enqueue(new MockResponse().setBody(IDS));
        assertEquals("DONE", fetch().status);
        assertEquals("app-1 banner-1 inter-1", String.join(" ", ids));
        // The cache file holds exactly the reply body, checked here by its length.
        assertEquals(IDS.length(), new File(context.getFilesDir(), "zonekAdsetting.json").length());

        server.enqueue(new MockResponse().setResponseCode(500));
        // Cleared first so the assertion below proves the cached id was delivered again.
        ids[1] = null;
        assertEquals("DONE", fetch().status);
        assertEquals("banner-1", ids[1]);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ids[1] = null;
        assertEquals("DONE", fetch().status);
        assertEquals("banner-1", ids[1]);
        // Two requests in total: the offline fetch never reached the server and was served from
        // the cache.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void anErrorReplyWithNoCacheFails() {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("FAILED", fetch().status);
        // With no cache written in this test, a failing reply delivers no ids.
        assertNull(ids[0]);
    }
}
