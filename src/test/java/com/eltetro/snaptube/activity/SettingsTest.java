/*
 * Checks the Settings screen. Its three switches persist to the settings preferences file and are
 * read back by a new instance. The rate button prefers an app that opens the market link over the
 * web store page, and share, more apps, privacy and back each start an activity or finish the
 * screen as expected.
 */
package com.eltetro.snaptube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Switch;

import com.eltetro.snaptube.GFX;
import com.eltetro.snaptube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.eltetro.snaptube";

    @Test
    public void eachSwitchStoresItsValueUnderItsKeyAndReadsItBack() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        SharedPreferences prefs = settings.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int[] switches = {R.id.vibrateSwitch, R.id.soundSwitch, R.id.adBlockerSwitch};
        int[] keys = {R.string.vibrateON, R.string.soundON, R.string.adBlockON};
        for (int i = 0; i < switches.length; i++) {
            Switch s = settings.findViewById(switches[i]);
            // Every switch starts checked when nothing has been stored yet.
            assertTrue(s.isChecked());
            s.setChecked(false);
            // Reading with a default of true means false can only come from a value stored by the
            // switch change.
            assertFalse(prefs.getBoolean(settings.getString(keys[i]), true));
        }
        // A second instance shows the stored values, proving the screen reads them when it is
        // created.
        Settings again = Robolectric.setupActivity(Settings.class);
        for (int id : switches) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        ShadowActivity shadow = shadowOf(settings);
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded, so only registered handlers can be chosen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle(STORE_PAGE);

        // Only the web page has a handler at this point, so the click must fall back to it.
        settings.findViewById(R.id.rateApp).performClick();
        assertEquals(STORE_PAGE, shadow.getNextStartedActivity().getDataString());

        // Once the market link also resolves, the same click takes the market link instead.
        handle("market://details?id=com.eltetro.snaptube");
        settings.findViewById(R.id.rateApp).performClick();
        assertEquals("market://details?id=com.eltetro.snaptube", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void shareMoreAppsPrivacyAndBack() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        ShadowActivity shadow = shadowOf(settings);

        settings.findViewById(R.id.shareApp).performClick();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.share_msg) + "\n" + STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.moreApp).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=" + GFX.DEVELOPER_NAME,
                shadow.getNextStartedActivity().getDataString());
        settings.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(GFX.PRIVACY_POLICY, shadow.getNextStartedActivity().getDataString());

        settings.findViewById(R.id.btn_settings_back).performClick();
        // Back finishes the screen rather than starting another one.
        assertTrue(settings.isFinishing());
    }

    /** Installs an app that views the url. */
    private static void handle(String url) {
        // Registers a resolve entry for exactly this ACTION_VIEW intent, so only a view of the
        // same URI resolves to it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
