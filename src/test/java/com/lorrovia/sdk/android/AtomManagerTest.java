/*
 * Runs AtomManager end to end: initialization and inventory queries, connect and disconnect,
 * failed browsing, disconnects from the notification, manual ports, the local inventory fallback,
 * redials, cancel and property checks. setUp builds an AndroidHost and registers a Recorder that
 * turns state, disconnect, dial error, redial, no-internet and location callbacks into strings in
 * events. Each test starts the API server with start(), drives the manager, then waits with
 * host.run() until the expected strings appear. tearDown removes the listeners, stops the server
 * and clears statics, so the next test starts with no manager.
 */
package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.lorrovia.sdk.android.AndroidHost.assertCode;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.AndroidHost.Outcome;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.ApiServer;

/**
 * The SDK's jobs through AtomManager, with the API server replacement on 127.0.0.1 and the engine
 * stand-ins; the test does Android's part (services, the activities intents ask for, the clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList because callbacks may add from background threads while the test reads
     * with contains and indexOf.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();
    private AndroidHost host;
    private ApiServer api;
    /**
     * Set by the initialize callback in initialize(); null until the manager exists.
     */
    private AtomManager manager;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        AtomManager.addVPNStateListener(recorder);
        AtomManager.addConnectedLocationListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        AtomManager.removeVPNStateListener(recorder);
        AtomManager.removeConnectedLocationListener(recorder);
        if (api != null) api.stop();
        // Clears statics only after the server has stopped.
        AndroidHost.fresh();
    }

    @Test
    public void initializeRejectsBadArgumentsThenServesTheInventory() throws Exception {
        // Each bad argument has its own code: a null context gives 5073, an empty key 5001 and a
        // null configuration 5067. The success callbacks must never run.
        assertCode(5073, () -> AtomManager.initialize(null, "key", m -> fail()));
        assertCode(5001, () -> AtomManager.initialize(app, "", m -> fail()));
        assertCode(5067, () -> AtomManager.initialize(app, (AtomConfiguration) null, m -> fail()));
        assertCode(5001, () -> AtomManager.initialize(app, ""));

        start(AndroidHost.DATA);
        Outcome<AtomManager> again = new Outcome<>();
        AtomManager.initialize(app, "local-secret-key", again::onSuccess);
        // A second initialize hands back the same manager instance through its callback.
        assertSame(manager, again.await("success"));

        assertEquals(3, list(manager::getCountries).size());
        assertEquals(3, list(manager::getPhysicalCountries).size());
        // All three countries are physical, so asking for virtual ones answers error 5116 instead
        // of an empty list.
        assertEquals(5116, error(manager::getVirtualCountries));
        assertEquals(3, list(manager::getCities).size());
        assertEquals(2, list(manager::getChannels).size());
        assertEquals(2, list(manager::getProtocols).size());
        assertEquals(2, list(manager::getCountriesForSmartDialing).size());
        Outcome<Country> recommended = new Outcome<>();
        manager.getRecommendedCountry(recommended);
        // The explicit type argument is needed because await infers its result type from the call
        // site.
        assertEquals("US", recommended.<Country>await("success").getCountry());

        // Two routes to the same 5114 error: no country list at all, then a list where every
        // country is virtual. The list is put back in between so the second case reaches the
        // virtual check.
        List<Country> countries = manager.mCountryList;
        manager.mCountryList = null; // not loaded yet
        assertEquals(5114, answer(manager::getRecommendedCountry));
        manager.mCountryList = countries;
        countries.forEach(c -> c.setVirtual(true)); // nothing near to recommend
        assertEquals(5114, answer(manager::getRecommendedCountry));
    }

    @Test
    public void connectWithUuidConnectsRefusesASecondConnectAndDisconnects() throws Exception {
        start(AndroidHost.DATA);
        manager.setUUID("local-device").connect(app, properties("US"));
        // 20 s of looper time is only the upper bound; the wait ends once both the Connected state
        // and the US location are recorded.
        assertTrue(host.run(20000, () -> events.contains("state:Connected") && events.contains("location:US")));
        assertEquals("localuser", ConnectionDetails.getConnectionDetails().getUsername());
        // A fastest server was chosen and saved in the connection details.
        assertNotNull(ConnectionDetails.getConnectionDetails().getFastestServer1());
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(app));
        assertEquals("10.8.0.2", manager.getConnectedIp());
        List<Country> countries = manager.mCountryList;
        manager.mCountryList = null;
        // With no country list the connected location cannot be resolved and answers 5110.
        assertEquals(5110, answer(manager::getConnectedLocation));
        manager.mCountryList = countries;

        // A second connect while connected is refused at once with 5043, so no clock time is
        // needed before checking.
        manager.connect(app, properties("US"));
        assertTrue(events.contains("dialError:5043"));

        manager.disconnect(app);
        // false means the disconnect was not a cancel.
        assertTrue(host.run(5000, () -> events.contains("disconnected:false")));
        assertTrue(events.contains("state:Disconnected"));
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(app));
    }

    @Test
    public void anOpenVpnTunnelThatCannotBrowseIsReported() throws Exception {
        start(AndroidHost.DATA);
        manager.setUUID("local-device").connect(app, properties("US"));
        assertTrue(host.run(20000, () -> events.contains("state:Connected")));
        api.stop(); // the browsing check asks the same host
        assertTrue(host.run(90000, () -> events.contains("utb:5097"))); // three addresses, 4 s each
        // The failed browsing check is also saved in the connection details.
        assertTrue(ConnectionDetails.getConnectionDetails().isLastConnectionWasUTB());
    }

    @Test
    public void aTunnelEndedFromTheNotificationLeavesTheSdkReadyToConnectAgain() throws Exception {
        start(AndroidHost.DATA);
        manager.setUUID("local-device").connect(app, properties("GB"));
        assertTrue(host.run(20000, () -> events.contains("state:Connected")));

        // The tunnel is ended through the DisconnectVPN activity, not manager.disconnect.
        host.launch(new Intent(app, DisconnectVPN.class));
        assertTrue(host.run(5000, () -> events.contains("disconnected:false")));
        assertTrue(ConnectionDetails.getConnectionDetails().isDisconnectedFromNotification());
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(app));

        // Clearing events makes the checks below see only the second connection, which must not
        // end in dial error 5104.
        events.clear();
        manager.connect(app, properties("US"));
        assertTrue(host.run(20000, () -> events.contains("state:Connected")));
        assertFalse(events.contains("dialError:5104"));
    }

    @Test
    public void aManualUdpPortIsDialed() throws Exception {
        start(AndroidHost.DATA);
        manager.setUUID("local-device").connect(app, new VPNProperties.Builder(country("US"), protocol("UDP"))
                .withManualPort(2050).doCheckInternetConnectivity(false).build());
        assertTrue(host.run(20000, () -> events.contains("state:Connected")));
        // The engine's last log line ends with the host and port dialed, so the suffix proves 2050
        // reached the engine; the message shows the line when it fails.
        assertTrue(VpnStatus.getLastCleanLogMessage(app), VpnStatus.getLastCleanLogMessage(app).endsWith("127.0.0.1,2050"));
    }

    @Test
    public void withTheApiUnreachableTheConnectionIsMadeFromTheLocalInventory() throws Exception {
        // Both API URLs and the saved last working URL point at a dead port, so every API call
        // fails to connect.
        String dead = AndroidHost.deadUrl();
        AndroidHost.pointAt(dead, dead);
        Common.saveData(app, "last_success_url", dead);
        initialize(dead);
        // Credentials are given directly rather than a UUID.
        manager.setVPNCredentials(new VPNCredentials("localuser", "localpass")).connect(app, properties("DE"));
        assertTrue(events.toString(), host.run(20000, () -> events.contains("state:Connected")));
        // LFO is the finding method recorded when the server came from the local inventory.
        assertEquals("LFO", ConnectionDetails.getConnectionDetails().getFastestServerFindingMethod());
    }

    @Test
    public void unreachableServersAreRedialedThenReportedAsDialError() throws Exception {
        // The same data, but the United Kingdom's UDP servers are hosts the engine cannot reach.
        File dir = Files.createTempDirectory("api").toFile();
        // Only data.json's inventory entry is changed, to the edited copy in the temporary
        // directory; the other entries stay as they were.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(AndroidHost.DATA.toPath()))).getAsJsonObject();
        JsonObject inventory = JsonParser.parseString(new String(Files.readAllBytes(new File("src/main/assets/localdata.json").toPath()))).getAsJsonObject();
        JsonArray dns = inventory.getAsJsonObject("body").getAsJsonArray("countries").get(1).getAsJsonObject()
                .getAsJsonArray("protocols").get(0).getAsJsonObject().getAsJsonArray("dns");
        dns.add(dns.get(0).deepCopy());
        dns.get(0).getAsJsonObject().addProperty("name", "127.0.0.2");
        dns.get(1).getAsJsonObject().addProperty("name", "127.0.0.3");
        data.addProperty("inventory", "inventory.json");
        Files.write(new File(dir, "inventory.json").toPath(), inventory.toString().getBytes());
        Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes());
        start(new File(dir, "data.json"));

        manager.setUUID("device-2").connect(app, new VPNProperties.Builder(country("GB"), protocol("UDP"))
                .doCheckInternetConnectivity(false).withUseFailoverEnabled(false).build());
        assertTrue(host.run(20000, () -> events.contains("dialError:5064")));
        // The redial is reported before the final dial error.
        assertTrue(events.indexOf("redialing:5064") < events.indexOf("dialError:5064"));
        // The last host dialed is the second dns entry, so the redial moved on from 127.0.0.2.
        assertEquals("127.0.0.3", manager.getLastDialedHost());
        assertFalse(events.contains("state:Connected"));
    }

    @Test
    public void cancelWhileConnectingReportsACancelledDisconnect() throws Exception {
        start(AndroidHost.DATA);
        manager.setUUID("device-3").connect(app, properties("DE"));
        assertTrue(host.run(20000, () -> events.contains("state:Connecting")));
        // The status is read while the connect is still in progress.
        assertEquals("CONNECTING", manager.getCurrentVpnStatus(app));

        manager.cancel(app);
        // The condition never holds, so the full 3 s always runs, giving the cancel time to
        // finish.
        host.run(3000, () -> false);
        assertTrue(events.contains("disconnected:true"));
        assertTrue(ConnectionDetails.getConnectionDetails().isCancelled());
        assertFalse(events.contains("state:Connected"));
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(app));
    }

    @Test
    public void badPropertiesAreRefusedBeforeAnyDial() throws Exception {
        start(AndroidHost.DATA);
        Country unknown = new Country();
        unknown.setIsoCode("FR");
        manager.setUUID("device-4").connect(app, new VPNProperties.Builder(unknown, protocol("UDP"))
                .doCheckInternetConnectivity(false).build());
        manager.setVPNCredentials(null).connect(app, properties("US"));
        host.run(1000, () -> false);
        // List equality shows nothing else was recorded. FR is not in the inventory and fails with
        // 5075, then null credentials fail with 5008, each after its own Validating state.
        assertEquals(List.of("state:Validating", "dialError:5075", "state:Validating", "dialError:5008"), events);
        // Neither connect opened an activity, so both were stopped before dialing.
        assertTrue(host.screens.isEmpty());
    }

    @Test
    public void aRecreatedScreenGetsTheStatesAndARemovedListenerNone() throws Exception {
        start(AndroidHost.DATA);
        Recorder recreated = new Recorder();
        AtomManager.addVPNStateListener(recreated);
        AtomManager.removeVPNStateListener(recorder); // the destroyed screen unregisters after
        Recorder legacy = new Recorder() {
            @Override public void onStateChange(String state) { events.add("legacy:" + state); }
        };
        AtomManager.registerConnectionListener(app, legacy);
        // Removing the legacy listener through removeVPNStateListener must also stop its states,
        // so no legacy: entry may appear.
        AtomManager.removeVPNStateListener(legacy);
        manager.setVPNCredentials(null).connect(app, properties("US"));
        AtomManager.removeVPNStateListener(recreated);
        // The original recorder was removed and only the recreated one writes to the shared
        // events, so each state appears exactly once.
        assertEquals(List.of("state:Validating", "dialError:5008"), events);
    }

    /** Points the SDK at the server by its own settings and initializes. */
    private void start(File data) throws Exception {
        api = AndroidHost.api(data);
        initialize(api.baseUrl());
    }

    private void initialize(String baseUrl) throws Exception {
        // The configuration's base URL is the given one, alongside the saved settings AndroidHost
        // wrote.
        AtomManager.initialize(app, new AtomConfiguration.Builder("local-secret-key").setBaseUrl(new URL(baseUrl)).build(),
                m -> manager = m);
        // Initialization counts as done only when all four lists have loaded, not merely when the
        // callback hands over the manager.
        assertTrue(host.run(20000, () -> manager != null && manager.getProtocolList() != null && manager.getCountryList() != null
                && manager.getCitiesList() != null && manager.getChannelsList() != null));
    }

    private VPNProperties properties(String country) throws Exception {
        return new VPNProperties.Builder(country(country), protocol("UDP")).doCheckInternetConnectivity(false).build();
    }

    private Country country(String code) {
        // findFirst().get() throws if the code is not in the inventory.
        return list(manager::getCountries).stream().filter(c -> c.getCountry().equals(code)).findFirst().get();
    }

    private Protocol protocol(String name) {
        return list(manager::getProtocols).stream().filter(p -> p.getProtocol().equals(name)).findFirst().get();
    }

    /**
     * list waits for a success and returns the collection; answer and error below wait for an
     * error and return its code, differing only in the callback type they accept.
     */
    private static <T> List<T> list(java.util.function.Consumer<CollectionCallback<T>> call) {
        Outcome<T> got = new Outcome<>();
        call.accept(got);
        return got.await("success");
    }

    private static <T> int answer(java.util.function.Consumer<Callback<T>> call) {
        Outcome<T> got = new Outcome<>();
        call.accept(got);
        return got.<AtomException>await("error").getCode();
    }

    private static <T> int error(java.util.function.Consumer<CollectionCallback<T>> call) {
        Outcome<T> got = new Outcome<>();
        call.accept(got);
        return got.<AtomException>await("error").getCode();
    }

    /**
     * Unrecorded callbacks are left empty, so events holds only what the tests assert.
     */
    private class Recorder implements VPNStateListener, ConnectedLocationListener {
        public void onStateChange(String state) { events.add("state:" + state); }
        public void onDisconnected(boolean cancelled) { events.add("disconnected:" + cancelled); }
        public void onDisconnected(ConnectionDetails details) { }
        public void onConnecting() { }
        public void onConnected() { }
        public void onConnected(ConnectionDetails details) { }
        public void onDialError(AtomException e, ConnectionDetails details) { events.add("dialError:" + e.getCode()); }
        public void onPacketsTransmitted(String in, String out) { }
        public void onUnableToAccessInternet(AtomException e, ConnectionDetails details) { events.add("utb:" + e.getCode()); }
        public void onRedialing(AtomException e, ConnectionDetails details) { events.add("redialing:" + e.getCode()); }
        public void onConnectedLocation(Location location, AtomException e) {
            // Records the country code when a location arrives, otherwise the error's code, e.g.
            // location:5110.
            events.add("location:" + (location == null ? e.getCode() : location.getCountry().getCountry()));
        }
    }
}
