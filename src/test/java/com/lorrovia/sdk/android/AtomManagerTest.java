package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.di.AtomController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The SDK's jobs through AtomManager, with the API server replacement on 127.0.0.1 and the engine
 * stand-ins; the test does Android's part (services, the activities intents ask for, the clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomManagerTest {
    private static final File DATA = new File("stubs/apiserver/data.json");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();
    private OpenVPNService openVpn;
    private ApiServer api;
    private AtomManager manager;

    @Before
    public void setUp() throws Exception {
        fresh();
        AtomManager.addVPNStateListener(recorder);
        AtomManager.addConnectedLocationListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        AtomManager.removeVPNStateListener(recorder);
        AtomManager.removeConnectedLocationListener(recorder);
        if (api != null) api.stop();
        fresh();
    }

    /** As in a new process: no manager, configuration, details or second engine bridge left by an earlier test. */
    private static void fresh() throws Exception {
        for (String name : new String[]{"sInstance", "appInstance", "eventListener"}) set(AtomManager.class, name);
        set(ApiUrls.class, "instance");
        set(ConnectionDetails.class, "connectionDetails");
        Field bridges = VpnStatus.class.getDeclaredField("stateListeners");
        bridges.setAccessible(true);
        ((List<?>) bridges.get(null)).removeIf(bridge -> bridge != AtomController.mStatus);
    }

    @Test
    public void initializeRejectsBadArgumentsThenServesTheInventory() throws Exception {
        assertCode(5073, () -> AtomManager.initialize(null, "key", m -> fail()));
        assertCode(5001, () -> AtomManager.initialize(app, "", m -> fail()));
        assertCode(5067, () -> AtomManager.initialize(app, (AtomConfiguration) null, m -> fail()));
        assertCode(5001, () -> AtomManager.initialize(app, ""));

        start(DATA);
        Got<AtomManager> again = new Got<>();
        AtomManager.initialize(app, "local-secret-key", again::onSuccess);
        assertSame(manager, again.value);

        assertEquals(3, list(manager::getCountries).size());
        assertEquals(3, list(manager::getPhysicalCountries).size());
        assertEquals(5116, error(manager::getVirtualCountries));
        assertEquals(3, list(manager::getCities).size());
        assertEquals(2, list(manager::getChannels).size());
        assertEquals(2, list(manager::getProtocols).size());
        assertEquals(2, list(manager::getCountriesForSmartDialing).size());
        Got<Country> recommended = new Got<>();
        manager.getRecommendedCountry(recommended);
        assertTrue(run(10000, () -> recommended.value != null));
        assertEquals("US", ((Country) recommended.value).getCountry());
    }

    @Test
    public void connectWithUuidConnectsRefusesASecondConnectAndDisconnects() throws Exception {
        start(DATA);
        manager.setUUID("local-device").connect(app, properties("US"));
        assertTrue(run(20000, () -> events.contains("state:Connected") && events.contains("location:US")));
        assertEquals("localuser", ConnectionDetails.getConnectionDetails().getUsername());
        assertNotNull(ConnectionDetails.getConnectionDetails().getFastestServer1());
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(app));
        assertEquals("10.8.0.2", manager.getConnectedIp());

        manager.connect(app, properties("US"));
        assertTrue(events.contains("dialError:5043"));

        manager.disconnect(app);
        assertTrue(run(5000, () -> events.contains("disconnected:false")));
        assertTrue(events.contains("state:Disconnected"));
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(app));
    }

    @Test
    public void unreachableServersAreRedialedThenReportedAsDialError() throws Exception {
        // The same data, but the United Kingdom's UDP servers are hosts the engine cannot reach.
        File dir = Files.createTempDirectory("api").toFile();
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(DATA.toPath()))).getAsJsonObject();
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
        assertTrue(run(20000, () -> events.contains("dialError:5064")));
        assertTrue(events.indexOf("redialing:5064") < events.indexOf("dialError:5064"));
        assertEquals("127.0.0.3", manager.getLastDialedHost());
        assertFalse(events.contains("state:Connected"));
    }

    @Test
    public void cancelWhileConnectingReportsACancelledDisconnect() throws Exception {
        start(DATA);
        manager.setUUID("device-3").connect(app, properties("DE"));
        assertTrue(run(20000, () -> events.contains("state:Connecting")));
        assertEquals("CONNECTING", manager.getCurrentVpnStatus(app));

        manager.cancel(app);
        run(3000, () -> false);
        assertTrue(events.contains("disconnected:true"));
        assertTrue(ConnectionDetails.getConnectionDetails().isCancelled());
        assertFalse(events.contains("state:Connected"));
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(app));
    }

    @Test
    public void badPropertiesAreRefusedBeforeAnyDial() throws Exception {
        start(DATA);
        Country unknown = new Country();
        unknown.setIsoCode("FR");
        manager.setUUID("device-4").connect(app, new VPNProperties.Builder(unknown, protocol("UDP"))
                .doCheckInternetConnectivity(false).build());
        manager.setVPNCredentials(null).connect(app, properties("US"));
        run(1000, () -> false);
        assertEquals(List.of("state:Validating", "dialError:5075", "state:Validating", "dialError:5008"), events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Points the SDK at the server by its own settings, binds the engine services and initializes. */
    private void start(File data) throws Exception {
        api = new ApiServer(data, 0);
        api.start();
        Common.saveData(app, "last_success_url", api.baseUrl());
        ShadowVpnService.setPrepareResult(null); // the user consented to the VPN earlier
        openVpn = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                openVpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
        AtomManager.initialize(app, new AtomConfiguration.Builder("local-secret-key").setBaseUrl(new URL(api.baseUrl())).build(),
                m -> manager = m);
        assertTrue(run(20000, () -> manager != null && manager.getProtocolList() != null && manager.getCountryList() != null
                && manager.getCitiesList() != null && manager.getChannelsList() != null));
    }

    /** Advances the clock in 100 ms steps and does what Android would for started activities and services. */
    private boolean run(long ms, BooleanSupplier done) throws Exception {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) openVpn.onStartCommand(i, 0, 1);
        }
        return done.getAsBoolean();
    }

    private VPNProperties properties(String country) throws Exception {
        return new VPNProperties.Builder(country(country), protocol("UDP")).doCheckInternetConnectivity(false).build();
    }

    private Country country(String code) {
        return list(manager::getCountries).stream().filter(c -> c.getCountry().equals(code)).findFirst().get();
    }

    private Protocol protocol(String name) {
        return list(manager::getProtocols).stream().filter(p -> p.getProtocol().equals(name)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(java.util.function.Consumer<CollectionCallback<T>> call) {
        Got<T> got = new Got<>();
        call.accept(got);
        return (List<T>) got.value;
    }

    private static <T> int error(java.util.function.Consumer<CollectionCallback<T>> call) {
        Got<T> got = new Got<>();
        call.accept(got);
        return got.error.getCode();
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (Exception e) {
            assertEquals(code, ((AtomException) e).getCode());
        }
    }

    private static void set(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static class Got<T> implements Callback<T>, CollectionCallback<T> {
        volatile Object value;
        volatile AtomException error;

        public void onSuccess(T response) { value = response; }
        public void onSuccess(List<T> response) { value = response; }
        public void onError(AtomException exception) { error = exception; }
        public void onNetworkError(AtomException exception) { error = exception; }
    }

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
            events.add("location:" + (location == null ? e.getCode() : location.getCountry().getCountry()));
        }
    }
}
