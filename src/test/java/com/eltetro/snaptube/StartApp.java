/*
 * Drives one cold start of the app under Robolectric and prints what appears, as a manual check
 * with no assertions. The SIM country comes from the sim system property, a local API server is
 * started from AndroidHost.DATA, and a Printer is added to AtomManager's listeners so VPN events
 * show in the output. After the launcher activity opens, either its alert is printed and
 * dismissed, or the run waits for the guide screen and prints it. The API server is stopped at the
 * end.
 */
package com.eltetro.snaptube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetro.snaptube.activity.GuideActivity;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.AndroidHost;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.VPNStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/**
 * Starts the app as Android would, from its manifest, with the API server replacement on
 * 127.0.0.1, and prints what the user sees. Run from the project directory:
 * mvn -B test -Dtest=StartApp -Dsim=us   (-Dsim: the SIM country)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sim = System.getProperty("sim", "us");
        AndroidHost host = new AndroidHost();
        // Started before the launch so it is already listening when the splash starts talking to
        // it.
        ApiServer api = AndroidHost.api(AndroidHost.DATA);
        // Must come before the launch so the splash sees this country from the start.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(sim);
        AtomManager.addVPNStateListener(new Printer());
        System.out.println("SIM country: " + sim + ", API server: " + api.baseUrl());

        // Uses the package's launcher intent, so whichever activity the manifest marks as launcher
        // opens, as it would from a home screen.
        Activity splash = host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(splash);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("Alert: " + shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage() + " [OK]");
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the OK click posted to the main looper, so isFinishing reflects what
            // the dialog did.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("OK tapped: " + (splash.isFinishing() ? "the app closes" : "the app stays"));
        } else if (host.run(120000, () -> host.opened(GuideActivity.class))) {
            show(host.screens.get(host.screens.size() - 1));
        } else {
            System.out.println("No screen opened after the splash within 2 minutes");
        }
        api.stop();
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown also requires every ancestor to be visible, and buttons and edit boxes are
        // TextViews, so their labels and contents appear too.
        if (view instanceof TextView && view.isShown()) texts.append(" [").append(((TextView) view).getText()).append("]");
        if (view instanceof ViewGroup) {
            // Depth first in child order, so texts print from the top of the view tree down and in
            // layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Prints only the callbacks that carry text or details; the rest are left empty.
     */
    static class Printer implements VPNStateListener {
        public void onStateChange(String state) { System.out.println("VPN state: " + state); }
        public void onConnecting() { }
        public void onConnected() { }
        public void onConnected(ConnectionDetails details) { System.out.println("VPN connected: " + details.getCountry()); }
        public void onRedialing(AtomException e, ConnectionDetails details) { System.out.println("VPN redialing: " + e.getMessage()); }
        public void onDisconnected(boolean cancelled) { }
        public void onDisconnected(ConnectionDetails details) { System.out.println("VPN disconnected"); }
        public void onUnableToAccessInternet(AtomException e, ConnectionDetails details) { System.out.println("No internet: " + e.getMessage()); }
        public void onDialError(AtomException e, ConnectionDetails details) { System.out.println("VPN dial error " + e.getCode() + ": " + e.getMessage()); }
        public void onPacketsTransmitted(String in, String out) { }
    }
}
