package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.mixpanel.android.mpmetrics.RecordingMixpanelAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import apiserver.ApiServer;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Analytics events as the SDK posts them on a connect, against the API server replacement, with
 * the allowed names of the shipped inventory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MPValidatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> posted = RecordingMixpanelAPI.NAMES;
    private ApiServer server;
    private AtomManager manager;
    private OpenVPNService engine;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(new File("stubs/apiserver/data.json"), 0);
        server.start();
        // The user has already given the VPN consent.
        ShadowVpnService.setPrepareResult(null);
        engine = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OpenVPNService.class), engine.onBind(bind));
        MPAnalyticsManager.setInstance(RecordingMixpanelAPI.create());
        Common.saveData(app, "last_success_url", server.baseUrl());
        AtomManager.initialize(app, new AtomConfiguration.Builder("local-secret-key").setBaseUrl(new URL(server.baseUrl())).build(), null);
        run(() -> AtomManager.getInstance() != null && AtomManager.getInstance().mpEventsList != null);
        manager = AtomManager.getInstance();
        manager.setVPNCredentials(new VPNCredentials("user", "pass"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        MPAnalyticsManager.setInstance(null);
        clear(AtomManager.class, "sInstance", "appInstance", "eventListener");
        clear(ConnectionDetails.class, "connectionDetails");
        clear(ApiUrls.class, "instance");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void connectPostsOnlyAllowedEventsWithTheirProperties() throws Exception {
        Country us = null;
        for (Country c : manager.mCountryList) if (c.getCountry().equals("US")) us = c;
        Protocol udp = null;
        for (Protocol p : manager.mProtocolList) if (p.getProtocol().equals("UDP")) udp = p;
        manager.connect(app, new VPNProperties.Builder(us, udp).doCheckInternetConnectivity(false).build());
        run(() -> posted.contains("SDK_VPNConnected"));

        assertTrue(posted.indexOf("SDK_VPNConnect") < posted.indexOf("SDK_VPNConnected"));
        String session = ConnectionDetails.getConnectionDetails().getSessionId();
        for (String name : new String[]{"SDK_VPNConnect", "SDK_VPNConnected"}) {
            JSONObject properties = RecordingMixpanelAPI.last(name);
            assertEquals("United States", properties.getString("Sdk_SelectedCountry"));
            assertEquals("UDP", properties.getString("Sdk_DialedProtocol"));
            assertEquals(session, properties.getString("Sdk_SessionId"));
        }
        assertTrue(apiEvent("SDK_APISuccess", "speedtest/v1/getServers"));
        List<String> shipped = new ArrayList<>(manager.mpEventsList);
        assertTrue(shipped.containsAll(posted));

        // A cancel while disconnected is a failed cancel, which the shipped list leaves out.
        manager.disconnect(app);
        run(() -> posted.contains("SDK_VPNDisconnected"));
        manager.cancel(app);
        assertFalse(posted.contains("SDK_VPNCancelFailed"));
        shipped.add("SDK_VPNCancelFailed");
        MPValidator.saveMPEvents(app, shipped);
        MPValidator.build(app);
        ConnectionDetails.getConnectionDetails().setSessionId("next-session");
        manager.cancel(app);
        assertTrue(posted.contains("SDK_VPNCancelFailed"));

        server.stop();
        manager.getLastConnectionDetails(new Callback<ConnectionDetails>() {
            public void onSuccess(ConnectionDetails details) { }
            public void onError(AtomException e) { }
            public void onNetworkError(AtomException e) { }
        });
        run(() -> apiEvent("SDK_APIFailure", "ca/v1/getLastConnectionDetails"));
    }

    private boolean apiEvent(String name, String path) {
        for (int i = 0; i < posted.size(); i++) {
            if (posted.get(i).equals(name) && RecordingMixpanelAPI.PROPERTIES.get(i).optString("Sdk_APIUrl").equals(server.baseUrl() + path)) return true;
        }
        return false;
    }

    /** Does Android's part while the SDK works: runs the main looper, opens the engine's activity and service. */
    private void run(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null && activity.getComponent() != null && activity.getComponent().getClassName().equals(LaunchVPN.class.getName())) {
                Robolectric.buildActivity(LaunchVPN.class, activity).create();
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) {
                engine.onStartCommand(service, 0, 1);
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
