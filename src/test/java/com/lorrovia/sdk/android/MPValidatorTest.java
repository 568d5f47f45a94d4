/*
 * Initializes AtomManager against the local API server with a recording analytics client
 * installed, then connects, disconnects and cancels to check which events get posted, in which
 * order and with which properties. posted is the recording client's static name list, so every
 * assertion reads exactly what reached track. The SDK works in the background, so run polls a
 * condition through AndroidHost for up to 30 seconds and fails the test on timeout. Teardown stops
 * the server and unsets the analytics client so later tests do not record into it.
 */
package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.mixpanel.android.mpmetrics.RecordingMixpanelAPI;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * Analytics events as the SDK posts them on a connect, against the API server replacement, with
 * the allowed names of the shipped inventory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MPValidatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same list object that RecordingMixpanelAPI.create clears; it is empty at the start of
     * each test only because setUp calls create.
     */
    private final List<String> posted = RecordingMixpanelAPI.NAMES;
    private ApiServer server;
    private AtomManager manager;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = AndroidHost.api(AndroidHost.DATA);
        // Installed before initialize, so events posted during start-up are recorded as well.
        MPAnalyticsManager.setInstance(RecordingMixpanelAPI.create());
        AtomManager.initialize(app, new AtomConfiguration.Builder("local-secret-key").setBaseUrl(new URL(server.baseUrl())).build(), null);
        // initialize finishes in the background; a non-null mpEventsList is taken as the sign that
        // loading is done.
        run(() -> AtomManager.getInstance() != null && AtomManager.getInstance().mpEventsList != null);
        manager = AtomManager.getInstance();
        manager.setVPNCredentials(new VPNCredentials("user", "pass"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        MPAnalyticsManager.setInstance(null);
        AndroidHost.fresh();
    }

    @Test
    public void connectPostsOnlyAllowedEventsWithTheirProperties() throws Exception {
        Country us = null;
        for (Country c : manager.mCountryList) if (c.getCountry().equals("US")) us = c;
        Protocol udp = null;
        for (Protocol p : manager.mProtocolList) if (p.getProtocol().equals("UDP")) udp = p;
        // The connectivity check is turned off, so the connect does not depend on the machine's
        // network.
        manager.connect(app, new VPNProperties.Builder(us, udp).doCheckInternetConnectivity(false).build());
        run(() -> posted.contains("SDK_VPNConnected"));

        assertTrue(posted.indexOf("SDK_VPNConnect") < posted.indexOf("SDK_VPNConnected"));
        String session = ConnectionDetails.getConnectionDetails().getSessionId();
        for (String name : new String[]{"SDK_VPNConnect", "SDK_VPNConnected"}) {
            JSONObject properties = RecordingMixpanelAPI.last(name);
            assertEquals("United States", properties.getString("Sdk_SelectedCountry"));
            assertEquals("UDP", properties.getString("Sdk_DialedProtocol"));
            assertEquals(session, properties.getString("Sdk_SessionId"));
            // time must look like yyyy-MM-ddTHH:mm:ss, with no fraction of a second and no zone.
            assertTrue(properties.getString("time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        }
        assertTrue(apiEvent("SDK_APISuccess", "speedtest/v1/getServers"));
        List<String> shipped = new ArrayList<>(manager.mpEventsList);
        // Every posted name must be in the allowed list the inventory shipped.
        assertTrue(shipped.containsAll(posted));

        // A cancel while disconnected is a failed cancel, which the shipped list leaves out.
        manager.disconnect(app);
        run(() -> posted.contains("SDK_VPNDisconnected"));
        manager.cancel(app);
        assertFalse(posted.contains("SDK_VPNCancelFailed"));
        shipped.add("SDK_VPNCancelFailed");
        // Saving the widened list and rebuilding MPValidator lets SDK_VPNCancelFailed through, so
        // the second cancel posts it.
        MPValidator.saveMPEvents(app, shipped);
        MPValidator.build(app);
        ConnectionDetails.getConnectionDetails().setSessionId("next-session");
        manager.cancel(app);
        assertTrue(posted.contains("SDK_VPNCancelFailed"));

        // With the server stopped, getLastConnectionDetails fails on the network and posts
        // SDK_APIFailure for that path; the callback bodies are empty because only the event is
        // checked.
        server.stop();
        manager.getLastConnectionDetails(new Callback<ConnectionDetails>() {
            public void onSuccess(ConnectionDetails details) { }
            public void onError(AtomException e) { }
            public void onNetworkError(AtomException e) { }
        });
        run(() -> apiEvent("SDK_APIFailure", "ca/v1/getLastConnectionDetails"));
    }

    @Test
    public void aNullSessionIdLeavesTheNextSessionTracked() throws Exception {
        // Tracks connect, unable-to-connect and cancel once with a null session id and once with a
        // real one; each checked event must appear twice, so a null id neither drops its own event
        // nor blocks the next session's.
        ConnectionDetails details = ConnectionDetails.getConnectionDetails();
        for (String session : new String[]{null, "next-session"}) {
            details.setSessionId(session);
            MPAnalyticsManager.trackVpnConnectEvent(details, null, null);
            MPAnalyticsManager.trackVpnUnableToConnectEvent(new AtomException(5001, ""), details, null, null);
            MPAnalyticsManager.trackVPNConnectionCancelledEvent(details, "", null, null);
        }
        assertEquals(2, Collections.frequency(posted, "SDK_VPNConnect"));
        assertEquals(2, Collections.frequency(posted, "SDK_VPNUnableToConnect"));
    }

    /**
     * NAMES and PROPERTIES are appended side by side in track, so index i pairs a name with its
     * properties; a match needs the base URL plus the path in Sdk_APIUrl.
     */
    private boolean apiEvent(String name, String path) {
        for (int i = 0; i < posted.size(); i++) {
            if (posted.get(i).equals(name) && RecordingMixpanelAPI.PROPERTIES.get(i).optString("Sdk_APIUrl").equals(server.baseUrl() + path)) return true;
        }
        return false;
    }

    private void run(BooleanSupplier done) throws Exception {
        assertTrue(host.run(30000, done));
    }
}
