/*
 * Drives StatusListener through a real OpenVPNService under Robolectric: a profile is parsed from
 * a minimal config, launched through LaunchVPN, and the service is started by hand with the intent
 * that the launch queued. After a full dial, the connected time is held in a static field and
 * saved to preferences, and it is cleared when the VPN stops. A second dial is given less time and
 * stopped before it connects, so it must report code 5063 to the unable-to-connect listener.
 * idleFor advances the main looper's clock, so the durations are simulated time rather than real
 * waiting.
 */
package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrovia.sdk.android.AndroidHost;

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
    /**
     * Each callback is recorded as text, for example "unable 5063".
     */
    private final List<String> calls = new ArrayList<>();
    private final StatusListener bridge = new StatusListener();

    @After
    public void dropBridge() throws Exception {
        // VpnStatus keeps its listeners in a static list that outlives this test.
        AndroidHost.fresh();
    }

    /** The branches AtomManager's tests do not take: the connected time DisconnectVPN reads, and an engine stop while connecting. */
    @Test
    public void theConnectedTimeIsKeptWhileUpAndAStopWhileConnectingIsAFailure() throws Exception {
        ShadowVpnService.setPrepareResult(null); // VPN consent already given
        bridge.init(app);
        // Empty listener lists and a no-op analytics listener, so only the unable-to-connect
        // callback records anything.
        bridge.setVPNStateListeners(new ArrayList<>());
        bridge.setConnectedLocationListeners(new ArrayList<>());
        bridge.setUnableToConnectListener((e, details) -> calls.add("unable " + e.getCode()));
        bridge.setAnalyticsEventListener((event, e, details) -> { });

        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Binding with START_SERVICE gives the internal interface, which the test uses to stop the
        // VPN.
        IOpenVPNServiceInternal vpn = IOpenVPNServiceInternal.Stub.asInterface(service.onBind(new Intent(OpenVPNService.START_SERVICE)));

        dial(service, Duration.ofSeconds(5));
        assertTrue(StatusListener.mLastConnectedTime.length() > 0);
        // The saved value must equal the static one.
        assertEquals(StatusListener.mLastConnectedTime, Preferences.getDefaultSharedPreferences(app).getString("lastConnectedTime", ""));
        vpn.stopVPN(false);
        idle(Duration.ofSeconds(1));
        assertEquals("", StatusListener.mLastConnectedTime);

        dial(service, Duration.ofMillis(600)); // waiting for the server
        vpn.stopVPN(false);
        idle(Duration.ofSeconds(1));
        // Only one entry: the first stop came after a connection and reported no failure.
        assertEquals(List.of("unable 5063"), calls);
    }

    private void dial(OpenVPNService service, Duration wait) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader("client\ndev tun\nremote 127.0.0.1 1194 udp\n"));
        VpnProfile profile = parser.convertProfile();
        ProfileManager.getInstance(app).addProfile(profile);
        Robolectric.buildActivity(LaunchVPN.class, new Intent().putExtra(LaunchVPN.EXTRA_KEY, profile.getUUIDString())).create();
        // Robolectric only records started services and does not run them, so the queued intent is
        // passed to onStartCommand directly.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(wait);
    }

    private void idle(Duration wait) {
        shadowOf(Looper.getMainLooper()).idleFor(wait);
    }
}
