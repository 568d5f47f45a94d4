/*
 * Builds an AtomManager through its non-public constructor, registers it and the application as
 * AtomManager's statics, points its configuration at the local API server and lets
 * AtomController's component inject it; the injected atomRepository is then read by reflection and
 * called directly. Each call reports to an AndroidHost.Outcome, whose await names the callback it
 * expects ("success" or "error") and returns what that callback received. The tests cover list
 * parsing, the token sent, server codes turned into SDK codes, the speed-test request and failover
 * between base URLs.
 */
package com.lorrovia.sdk.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.sdk.android.AndroidHost;
import com.lorrovia.sdk.android.AndroidHost.Outcome;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.InventoryBody;
import com.lorrovia.sdk.android.InventoryProtocol;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The repository as the SDK's Dagger component builds it, against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Supplies the endpoint paths passed to each repository call; the manager gets its own from
     * ApiUrls.getInstance.
     */
    private final ApiUrls urls = new ApiUrls();
    private ApiServer server;
    private AtomManager manager;
    private AtomRepository repository;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.api(AndroidHost.DATA);
        // The constructor cannot be called from this package, so reflection makes it accessible,
        // and the manager is created without initialize.
        Constructor<AtomManager> constructor = AtomManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        manager = constructor.newInstance();
        // Set before injection so that code looking up AtomManager's instance or application
        // during the calls finds these objects.
        AndroidHost.set(AtomManager.class, "sInstance", manager);
        AndroidHost.set(AtomManager.class, "appInstance", app);
        manager.setApiUrlModel(ApiUrls.getInstance(app));
        manager.setAtomConfig(new AtomConfiguration.Builder("local-secret-key").setBaseUrl(new URL(server.baseUrl())).build());
        AtomController.getComponent(app).injectAtom(manager);
        Field field = AtomManager.class.getDeclaredField("atomRepository");
        field.setAccessible(true);
        // The repository field is private; reading it by reflection tests the very object
        // injection produced.
        repository = (AtomRepository) field.get(manager);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AndroidHost.fresh();
    }

    @Test
    public void listsAreFetchedWithTheTokenAndParsed() {
        Outcome<InventoryBody> countries = new Outcome<>();
        repository.getCountries(urls.getInventory_getCountries(), urls.getAuthAccessToken(), "", "android", countries);
        // 3 is the number of countries in the inventory file the server answers from.
        assertEquals(3, countries.<InventoryBody>await("success").getCountries().size());

        Outcome<InventoryProtocol> protocols = new Outcome<>();
        repository.getProtocols(urls.getInventory_getProtocols(), urls.getAuthAccessToken(), "", "android", protocols);
        List<InventoryProtocol> list = protocols.await("success");
        // TCP sits at index 1 in that file, so the parsed list keeps the server's order.
        assertEquals("TCP", list.get(1).getName());
    }

    @Test
    public void theHeldTokenIsSentAndAForgedOneRefused() {
        AccessToken forged = new AccessToken();
        forged.setAccessToken("forged");
        forged.setExpiry(3600);
        forged.setTime(System.currentTimeMillis());
        // Given this expiry and a current time, the token counts as valid, so it is sent as it is;
        // the server does not know it and answers 10003, which reaches the error callback wrapped
        // in 5055.
        manager.setAccessToken(forged);
        Outcome<InventoryBody> cities = new Outcome<>();
        repository.getCities(urls.getInventory_getCities(), urls.getAuthAccessToken(), "", "android", cities);
        AtomException error = cities.await("error");
        assertEquals(5055, error.getCode());
        assertEquals(10003, ((AtomException) error.getException()).getCode());
    }

    @Test
    public void serverHeaderCodesSurfaceAsSdkCodes() {
        Outcome<SpeedTestBody> psk = new Outcome<>();
        // This getServers overload sends a PSK; the unknown one gets header code 1030 back,
        // surfaced as 5071 with the server's code kept as the cause.
        repository.getServers(urls.getSpeedtest_getServers(), urls.getAuthAccessToken(), "", "unknown-psk", psk);
        AtomException error = psk.await("error");
        assertEquals(5071, error.getCode());
        assertEquals(1030, ((AtomException) error.getException()).getCode());

        HashMap<String, String> host = new HashMap<>();
        host.put("sHost", "unknown.host");
        Outcome<VerifyHost> verify = new Outcome<>();
        // A host the server does not list gives 5085; the server's own code is not checked here.
        repository.validateDedicatedIp(urls.getInventoryValidateDedicatedIp(), urls.getAuthAccessToken(), "", host, verify);
        assertEquals(5085, verify.<AtomException>await("error").getCode());
    }

    @Test
    public void anAnswerWithoutAnalyticsEventsIsAnError() {
        Outcome<MPBody> events = new Outcome<>();
        // The countries endpoint answers without analytics events, so the repository reports 5074
        // instead of an empty success.
        repository.getMPAnalyticsEvents(urls.getInventory_getCountries(), urls.getAuthAccessToken(), "", events);
        assertEquals(5074, events.<AtomException>await("error").getCode());
    }

    @Test
    public void speedTestServersArePickedForTheRequestedCountry() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sCountrySlug", "GB");
        params.put("sProtocolSlug1", "UDP");
        params.put("iMultiPort", "1");
        Outcome<SpeedTestBody> outcome = new Outcome<>();
        // The call writes sDeviceType and sUsername into the caller's params map itself, as the
        // asserts below show.
        repository.getServers(urls.getSpeedtest_getServers(), urls.getAuthAccessToken(), "", params, new VPNCredentials("u", "p"), outcome);
        SpeedTestBody body = outcome.await("success");
        assertEquals("android", params.get("sDeviceType"));
        assertEquals("u", params.get("sUsername"));
        assertEquals(1, body.getHeader().getCode());
        assertFalse(body.getServerQueue().isEmpty());
        // Only sProtocolSlug1 is given, so every server returned must be UDP.
        for (Server server : body.getServerQueue()) assertEquals("UDP", server.getProtocol());
    }

    @Test
    public void failsOverToTheSecondaryBaseUrlWhenThePrimaryDoesNotAnswer() throws Exception {
        // The first base URL does not answer and the second is the server; clearing
        // last_success_url makes the repository start without a remembered URL.
        AndroidHost.pointAt(AndroidHost.deadUrl(), server.baseUrl());
        Common.saveData(app, "last_success_url", null);
        Outcome<InventoryBody> channels = new Outcome<>();
        repository.getChannels(urls.getInventory_getChannels(), urls.getAuthAccessToken(), "", "android", channels);
        assertEquals(2, channels.<InventoryBody>await("success").getChannels().size());
        // After the failover, the URL that answered is saved under last_success_url.
        assertEquals(server.baseUrl(), Common.getSaveData(app, "last_success_url"));
    }
}
