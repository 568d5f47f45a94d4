/*
 * VpnService.prepare returns null when consent was already given, so onCreate then calls
 * onActivityResult itself. Otherwise the system consent screen runs and its result comes back to
 * onActivityResult. The activity finishes after either outcome. The intent that starts
 * CharonVpnService carries the profile id as its only extra.
 */
package com.lorrovia.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Asks for the VPN consent, then starts the IKEv2 tunnel for the saved profile (id 1). A refusal
 * is broadcast locally as "cancelPermission".
 */
public class LaunchIkevVpn extends Activity {
    /**
     * Request code for the consent screen; onActivityResult does not check it.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        } else {
            startActivityForResult(consent, PREPARE_VPN_SERVICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtra(VpnProfileDataSource.KEY_ID, 1L);
            startService(intent);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancelPermission"));
        }
        // Finishes in both branches, so the activity never stays on screen.
        finish();
    }
}
