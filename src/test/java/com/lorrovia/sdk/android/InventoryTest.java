/*
 * Loads the shipped localdata.json into a fresh AtomManager through OfflineInventoryProvider
 * before every test, then checks what the offline path derives from it: list sizes, server queues
 * for a country and a city, VPNProperties and precondition error codes, persisted
 * ConnectionDetails, the protocol switch and model equality. The helpers country and protocol look
 * entries up by slug in the lists the setup filled, so every test depends on that load having
 * finished. The cached ConnectionDetails is cleared before each test and AndroidHost.fresh runs
 * after it, so no test sees another's static state.
 */
package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.lorrovia.sdk.android.AndroidHost.assertCode;
import static com.lorrovia.sdk.android.AndroidHost.set;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.model.speedtest.Server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InventoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AtomManager am;
    /**
     * Writes what it parses into am's public lists, which the tests then read directly.
     */
    private OfflineInventoryProvider oip;

    /**
     * Runs before each test, so every test gets its own AtomManager and a freshly parsed inventory
     * rather than one shared between tests.
     */
    @Before
    public void loadShippedInventory() throws Exception {
        set(ConnectionDetails.class, "connectionDetails", null);
        am = new AtomManager();
        oip = new OfflineInventoryProvider(am);
        // AtomManager loads the local file on a background task.
        Thread loader = new Thread(() -> oip.processLocalFile(app, "localdata.json"));
        loader.start();
        // join blocks until parsing has finished, so the lists are complete before a test reads
        // them; without it the counts below would race the loader thread.
        loader.join();
    }

    @After
    public void resetStatics() throws Exception {
        AndroidHost.fresh();
    }

    @Test
    public void shippedInventoryFillsTheLists() {
        // The expected counts are those of the shipped localdata.json, so changing that file means
        // changing these numbers.
        assertEquals(1, am.getResellerId());
        assertEquals(2, am.mProtocolList.size());
        assertEquals(3, am.mCountryList.size());
        assertEquals(3, am.mCityList.size());
        assertEquals(2, am.mChannelList.size());
        assertEquals(3, am.mDataCenterList.size());
        assertEquals(1, am.mOvpnConfigurationList.size());
        assertEquals(2, am.mSmartConnectInventoryList.size());
        assertTrue(am.mpEventsList.contains("SDK_VPNConnect"));
        // US has UDP as its recommended protocol, and getDefaultCountry returns the US entry, both
        // as the shipped file gives them.
        assertEquals("UDP", country("US").getRecommendedProtocol().getProtocol());
        assertEquals("US", oip.getDefaultCountry().getCountry());
    }

    @Test
    public void serversArePickedForCountryAndCity() {
        Queue<Server> queue = new LinkedList<>();
        // GB with UDP as primary, TCP as secondary and no third protocol gives two servers, the
        // UDP one first, which the two polls below rely on.
        oip.populateServersFromLocalCountry(country("GB"), protocol("UDP"), protocol("TCP"), null, queue);
        assertEquals(2, queue.size());
        Server udp = queue.poll();
        assertEquals("127.0.0.1", udp.getHost());
        assertEquals("1195", udp.getPortNumber());
        assertEquals(1, udp.getMultiPort());
        assertTrue(udp.getConfiguration().contains("proto udp"));
        assertEquals("444", queue.poll().getPortNumber());

        City city = null;
        // City 30 is taken from the loaded list; the two polls above emptied the queue, so the
        // next poll returns this city's TCP server.
        for (City c : am.mCityList) if (c.getId() == 30) city = c;
        oip.populateServersFromLocalCity(city, protocol("TCP"), null, null, queue);
        Server tcp = queue.poll();
        assertEquals("448", tcp.getPortNumber());
        assertEquals("127.0.0.1", tcp.getAcknowledgementServer());
        assertTrue(tcp.getConfiguration().contains("proto tcp"));
    }

    @Test
    public void builderAcceptsValidRequestAndRejectsInvalidOnes() throws Exception {
        // Port 2050 passes the multiport check of the first inventory protocol, while 3000 below
        // fails it with 5079.
        VPNProperties properties = new VPNProperties.Builder(country("US"), protocol("UDP")).withManualPort(2050).build();
        InventoryProtocol udp = am.mProtocolInventoryList.get(0);
        Preconditions.Conditions.checkMultiPortProtocolSupport(udp, properties.manualPortNumber);

        // A null country is refused in the Builder constructor itself, before build, with code
        // 5035.
        assertCode(5035, () -> new VPNProperties.Builder((Country) null, protocol("UDP")));
        // A protocol absent from am.mProtocolList fails checkProtocolSupport with 5061; only its
        // slug and name are set.
        Protocol ikev = new Protocol();
        ikev.setProtocol("IKEV");
        ikev.setName("IKEV");
        assertCode(5061, () -> Preconditions.Conditions.checkProtocolSupport(am.mProtocolList, ikev));
        VPNProperties outside = new VPNProperties.Builder(country("US"), protocol("UDP")).withManualPort(3000).build();
        assertCode(5079, () -> Preconditions.Conditions.checkMultiPortProtocolSupport(udp, outside.manualPortNumber));
    }

    @Test
    public void connectionDetailsAreSavedAndReadBack() throws Exception {
        // persistVPNDetails(true) is set, and AtomManager's static instance and application are
        // pointed at this test's objects, before anything is saved.
        am.atomConfig = new AtomConfiguration.Builder("secret").persistVPNDetails(true).build();
        set(AtomManager.class, "sInstance", am);
        set(AtomManager.class, "appInstance", app);
        ConnectionDetails details = ConnectionDetails.getConnectionDetails();
        details.setSessionId("session-1");
        details.setProtocol(protocol("TCP"));
        ConnectionDetails.saveConnectionDetails();

        set(ConnectionDetails.class, "connectionDetails", null);
        // With the cache cleared, getConnectionDetails must build a new object from what was
        // saved, so it is not the same instance but carries the same session and protocol.
        ConnectionDetails restored = ConnectionDetails.getConnectionDetails();
        assertNotSame(details, restored);
        assertEquals("session-1", restored.getSessionId());
        assertEquals("TCP", restored.getProtocol().getProtocol());
        // The restored protocol has its default port and multiport flag, not only its slug.
        assertEquals(Integer.valueOf(443), restored.getProtocol().getDefaultPortNumber());
        assertTrue(restored.getProtocol().isMultiport());
        // The last-connection API sends the protocol as a slug.
        assertEquals("UDP", Common.getObjectFromGSON("{\"protocol\":\"UDP\"}", ConnectionDetails.class).getProtocol().getProtocol());
    }

    @Test
    public void aPrimaryProtocolAloneTakesTheInventorysSwitch() throws Exception {
        // Only a primary protocol is given, so buildProtocolSwitch takes the secondary from the
        // inventory, which in the shipped file is TCP for UDP.
        VPNProperties properties = new VPNProperties.Builder(country("US"), protocol("UDP")).build();
        am.setVpnProperties(properties);
        oip.buildProtocolSwitch(properties);
        assertEquals("TCP", properties.getSecondaryProtocol().getProtocol());
    }

    @Test
    public void inventoryModelsKeepTheEqualsContract() {
        InventoryProtocol udp = am.mProtocolInventoryList.get(0);
        // Equality and hashCode go by the protocol alone: a new InventoryProtocol with only the
        // protocol copied collapses with udp in a HashSet, leaving size 1.
        InventoryProtocol other = new InventoryProtocol();
        other.setProtocol(udp.getProtocol());
        assertEquals(1, new HashSet<>(Arrays.asList(udp, other)).size());
        // equals(null) must return false rather than throw.
        assertFalse(am.mInventoryDataCenterList.get(0).equals(null));
    }

    /**
     * Returns null when no loaded country has the slug; callers pass the result on without
     * checking it.
     */
    private Country country(String slug) {
        for (Country c : am.mCountryList) if (c.getCountry().equals(slug)) return c;
        return null;
    }

    private Protocol protocol(String name) {
        for (Protocol p : am.mProtocolList) if (p.getProtocol().equals(name)) return p;
        return null;
    }
}
