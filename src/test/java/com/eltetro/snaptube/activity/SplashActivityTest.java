/*
 * Exercises SplashActivity against the SDK. A country that is not served gets a closing alert, a
 * served one connects and opens the guide, and leaving the splash early must leave no extra
 * service binding or state listener behind. launch goes through AndroidHost, while start builds
 * the activity directly so a test can drive pause, stop and destroy itself. apiDown points every
 * SDK address at one where nothing listens.
 */
package com.eltetro.snaptube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.eltetro.snaptube.MyApplication;
import com.lorrovia.sdk.android.AndroidHost;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.VPNStateListener;
import com.lorrovia.sdk.android.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch(AndroidHost host, String sim) throws Exception {
        // Set before the activity is created so the splash sees this country from the start.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(sim);
        return host.launch(new Intent(app, SplashActivity.class));
    }

    /** The same launch, with its lifecycle left to the test. */
    private ActivityController<SplashActivity> start(String sim) throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(sim);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    private static List<VPNStateListener> splashListeners() throws Exception {
        Field field = AtomManager.class.getDeclaredField("mVpnStateListeners");
        field.setAccessible(true);
        // The static list is copied so removing entries leaves AtomManager's own list untouched;
        // the name prefix also keeps SplashActivity's inner and anonymous classes.
        List<VPNStateListener> listeners = new ArrayList<>((List<VPNStateListener>) field.get(null));
        listeners.removeIf(listener -> !listener.getClass().getName().startsWith(SplashActivity.class.getName()));
        return listeners;
    }

    /** Points the SDK at an API address where nothing listens. */
    private void apiDown() throws Exception {
        String dead = AndroidHost.deadUrl();
        AndroidHost.pointAt(dead, dead);
        // The saved last_success_url gets the same dead address, so the stored address is
        // unreachable too.
        Common.saveData(app, "last_success_url", dead);
    }

    @Test
    public void aCountryNotServedGetsTheAlertAndOkCloses() throws Exception {
        SplashActivity splash = launch(new AndroidHost(), "ma");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app is not available", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anotherCountryConnectsOpensTheGuideOnConnectedAndBackDisconnects() throws Exception {
        AndroidHost host = new AndroidHost();
        ApiServer api = AndroidHost.api(AndroidHost.DATA);
        try {
            SplashActivity splash = launch(host, "us");
            assertTrue(host.run(60000, () -> host.opened(GuideActivity.class)));
            // By the time the guide is open, the SDK must already report CONNECTED.
            assertEquals("CONNECTED", MyApplication.getInstance().getAtomManager().getCurrentVpnStatus(app));

            splash.onBackPressed();
            // Back on the splash has to end the tunnel within 10000 ms.
            assertTrue(host.run(10000, () -> "DISCONNECTED".equals(MyApplication.getInstance().getAtomManager().getCurrentVpnStatus(app))));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            api.stop();
        }
    }

    @Test
    public void leavingWithinTheFirstSecondNeitherBindsNorConnects() throws Exception {
        AndroidHost host = new AndroidHost();
        apiDown();
        ActivityController<SplashActivity> splash = start("us");
        // The baseline is taken right after setup; the count must be the same after teardown.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        splash.pause().stop().destroy();
        // The condition is never true, so this only lets three seconds of queued work run, giving
        // any delayed bind a chance to show up.
        host.run(3000, () -> false);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void leavingTheSplashReleasesItsStateListenerAndBinding() throws Exception {
        AndroidHost host = new AndroidHost();
        apiDown();
        ActivityController<SplashActivity> splash = start("us");
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Unlike the test above, the splash is left only after 1500 ms, so whatever it registered
        // by then must be released on destroy.
        host.run(1500, () -> false);
        splash.pause().stop().destroy();
        assertTrue(splashListeners().isEmpty());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }
}
