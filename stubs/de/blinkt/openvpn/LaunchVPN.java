// Stand-in for de.blinkt.openvpn.LaunchVPN (the OpenVPN engine, not served): an activity without UI that finds
// the profile by the UUID extra, asks for the system's VPN consent, then records the profile as last connected
// and starts the tunnel service; on refusal it sends the local broadcast "cancelPermission".
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private static final int REQUEST_CONSENT = 1;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent == null) onActivityResult(REQUEST_CONSENT, RESULT_OK, null);
        else startActivityForResult(consent, REQUEST_CONSENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString()));
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancelPermission"));
        }
        finish();
    }
}
