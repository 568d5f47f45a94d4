package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.AndroidHost;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.VPNStateListener;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final StatusListener bridge = new StatusListener();

    @After
    public void dropBridge() throws Exception {
        // VpnStatus keeps its listeners in a static list that outlives this test.
        AndroidHost.fresh();
    }

    @Test
    public void tunnelStatesReachTheSdkListeners() throws Exception {
        ShadowVpnService.setPrepareResult(null); // VPN consent already given
        List<VPNStateListener> listeners = new ArrayList<>();
        bridge.init(app);
        bridge.setVPNStateListeners(listeners);
        bridge.setConnectedLocationListeners(new ArrayList<>());
        bridge.setUnableToConnectListener((e, details) -> calls.add("unable " + e.getCode()));
        bridge.setAnalyticsEventListener((event, e, details) -> calls.add(event));
        listeners.add(new Recorder());

        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        IOpenVPNServiceInternal vpn = IOpenVPNServiceInternal.Stub.asInterface(service.onBind(new Intent(OpenVPNService.START_SERVICE)));

        dial(service, "127.0.0.1");
        assertEquals(List.of("connecting", "Connecting", "Waiting for server reply", "Server replied",
                "Connected", "connected details", "connected", "AnalyticsConnectedEvent"), calls);
        assertEquals(StatusListener.mLastConnectedTime, Preferences.getDefaultSharedPreferences(app).getString("lastConnectedTime", ""));
        assertTrue(VpnStatus.getLastCleanLogMessage(app).startsWith("Connected:SUCCESS,10.8.0.2"));

        calls.clear();
        assertTrue(vpn.stopVPN(false));
        idle();
        assertEquals(List.of("Disconnected", "disconnected details", "disconnected false", "AnalyticsDisconnectedEvent"), calls);
        assertEquals("", StatusListener.mLastConnectedTime);

        calls.clear();
        dial(service, "vpn.example.com");
        assertEquals(List.of("connecting", "Connecting", "Waiting for server reply", "unable 5064"), calls);
    }

    private void dial(OpenVPNService service, String host) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader("client\ndev tun\nremote " + host + " 1194 udp\n"));
        VpnProfile profile = parser.convertProfile();
        ProfileManager.getInstance(app).addProfile(profile);
        Robolectric.buildActivity(LaunchVPN.class, new Intent().putExtra(LaunchVPN.EXTRA_KEY, profile.getUUIDString())).create();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private class Recorder implements VPNStateListener {
        public void onStateChange(String state) { calls.add(state); }
        public void onDisconnected(boolean cancelled) { calls.add("disconnected " + cancelled); }
        public void onDisconnected(ConnectionDetails details) { calls.add("disconnected details"); }
        public void onConnecting() { calls.add("connecting"); }
        public void onConnected() { calls.add("connected"); }
        public void onConnected(ConnectionDetails details) { calls.add("connected details"); }
        public void onDialError(AtomException e, ConnectionDetails details) { calls.add("dial error"); }
        public void onPacketsTransmitted(String in, String out) { }
        public void onUnableToAccessInternet(AtomException e, ConnectionDetails details) { }
        public void onRedialing(AtomException e, ConnectionDetails details) { }
    }
}
