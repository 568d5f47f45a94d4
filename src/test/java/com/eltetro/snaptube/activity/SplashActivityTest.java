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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch(AndroidHost host, String sim) throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(sim);
        return host.launch(new Intent(app, SplashActivity.class));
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
            assertEquals("CONNECTED", MyApplication.getInstance().getAtomManager().getCurrentVpnStatus(app));

            splash.onBackPressed();
            assertTrue(host.run(10000, () -> "DISCONNECTED".equals(MyApplication.getInstance().getAtomManager().getCurrentVpnStatus(app))));
        } finally {
            api.stop();
        }
    }
}
