// Stand-in for de.blinkt.openvpn.core.OpenVPNService (the OpenVPN engine, not served). No tunnel can run here:
// started for a profile, the service reports through VpnStatus the states a tunnel goes through, building the
// configuration, waiting for the server, authenticating, connected, when the server host is this machine
// (127.0.0.1 or localhost), and that the server cannot be reached for any other host. Bound with
// START_SERVICE it returns the IOpenVPNServiceInternal that stops the tunnel.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    /** The address the stand-in tunnel gives this device (the first client address of 10.8.0.0/24). */
    private static final String TUNNEL_ADDRESS = "10.8.0.2";
    private static final long STEP_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnProfile running;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return stopTunnel();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) startTunnel(profile);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    private void startTunnel(VpnProfile profile) {
        handler.removeCallbacksAndMessages(null);
        running = profile;
        Connection connection = profile.mConnections[profile.mConnections.length - 1];
        String host = connection.mServerName;
        VpnStatus.updateStateString("BUILD_CONFIG", "", R.string.building_configration, ConnectionStatus.LEVEL_START);
        step(1, () -> VpnStatus.updateStateString("WAIT", "", R.string.state_wait, ConnectionStatus.LEVEL_WAITING));
        if ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)) {
            step(2, () -> VpnStatus.updateStateString("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
            step(3, () -> VpnStatus.updateStateString("CONNECTED", "SUCCESS," + TUNNEL_ADDRESS + "," + host + "," + connection.mServerPort,
                    R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED));
        } else {
            step(2, () -> {
                running = null;
                VpnStatus.updateStateString("UNREACHABLE", host + " unreachable", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            });
        }
    }

    private void step(int n, Runnable report) {
        handler.postDelayed(report, n * STEP_MS);
    }

    private boolean stopTunnel() {
        handler.removeCallbacksAndMessages(null);
        if (running == null) return false;
        running = null;
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
