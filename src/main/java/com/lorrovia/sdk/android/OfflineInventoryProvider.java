/*
 * Loads the offline inventory and remote config JSON from the app's files directory, falling back
 * to copying a bundled asset for localdata.json, and turns the inventory into model lists stored
 * on AtomManager. Once populateInventoryFromLocal has filled the protocol, country, city, channel,
 * data center, smart connect and acknowledgement lists, the lookup methods match a country, city,
 * channel or tag set plus a protocol against them and build Server entries for DNS dialing. The
 * populateServersFromLocal methods push up to three such servers, one per protocol, into a queue,
 * tracking a shared size counter capped at six, then start asynchronous lookups that queue
 * host-rewritten copies. buildProtocolSwitch fills AtomManager's local secondary and tertiary
 * protocols, either from the user's VPNProperties or from the inventory's protocol switch list.
 * Most methods swallow exceptions and return null, an empty string or false instead.
 */
package com.lorrovia.sdk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;
import br.com.zbra.androidlinq.delegate.Predicate;

import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import de.blinkt.openvpn.core.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Keeps the last parsed inventory and remote config in its own fields, while the lists built by
 * populateInventoryFromLocal are written onto the AtomManager given to the constructor; the
 * dialing lookups and protocol switch logic then read those manager lists back.
 */
class OfflineInventoryProvider {

    /**
     *  This interface have Connection methods.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ConnectionMethod {
        /**
         * Members of an annotation type are implicitly public static final, so these four values
         * act as plain string constants; SOURCE retention means the annotation itself is discarded
         * at compile time and only the constants remain usable.
         */
        String PSK = "PSK";
        String PARAMS = "Params";
        String MANUAL = "Manual";
        String SMART_CONNECT = "SmartConnect";
    }

    final static String DEDICATED_IP = "DedicatedIP";
    /**
     * The constant FAIL_OVER_SPEED_TEST_METHOD.
     */
    //SpeedTestMethod Constants
    final static String FAIL_OVER_SPEED_TEST_METHOD = "FO";
    /**
     * Every Server built in this class, by the country, city, channel and smart connect lookups
     * and by buildServerForIP, is stamped with this code through setSpeedTestMethod.
     */
    final static String LOCAL_SPEED_TEST_METHOD = "LFO";

    /**
     * The Local file data.
     */
    private InventoryResponse localFileData = null;
    /**
     * Parsed remoteconfig.json; replaced by getRemoteConfigData(String) on a successful parse,
     * assigned again by populateRemoteConfig and saveContentToLocalAppFile, and read back by the
     * no-argument getter.
     */
    private RemoteConfigResponse remoteConfigData;
    /**
     * Running count of servers in the queue being filled. Each populateServersFrom method resets
     * it to the queue's current size and adds one per server it queues, setServerHost adds one
     * from the asynchronous host callback, and isServerQueCompletelyFilled compares it with six.
     */
    int size = 0;
    /**
     * Shared manager whose lists (protocols, countries, cities, channels, data centers, smart
     * connect, acknowledgement servers, ovpn configurations) this class both fills and reads; most
     * lookups here only find anything after populateInventoryFromLocal has run.
     */
    private AtomManager atomManager;

    /**
     * Instantiates a new Offline inventory provider.
     *
     * @param atomManager the atom manager
     */
    OfflineInventoryProvider(AtomManager atomManager) {
        // No file is read here; nothing is loaded until processLocalFile or
        // saveContentToLocalAppFile is called.
        this.atomManager = atomManager;
    }

    /**
     * Gets the sorted countries list.
     *
     * @param countryList list of InventoryCountry
     * @return the sorted countries list
     */
    List<Country> getSortedCountriesList(List<InventoryCountry> countryList) {
        // Stays null if anything below throws, so callers get null rather than a partially sorted
        // list.
        List<Country> sortedCountryList = null;
        try {
            // Entries with latency 0 are pulled out separately so they end up after every measured
            // country instead of sorting to the front.
            List<InventoryCountry> tempZeroLatencyList = Linq.stream(countryList).where(country -> country.getLatency() == 0).toList();
            // Non-zero latencies sorted ascending. Example: input latencies 0, 40 and 15 give this
            // list as 15, 40 and the zero list as 0, so the final order is 15, 40, 0.
            List<InventoryCountry> tempNonZeroLatencyList = Linq.stream(countryList).where(country -> country.getLatency() != 0).orderBy(InventoryCountry::getLatency).toList();

            if (tempNonZeroLatencyList != null) {
                if (tempZeroLatencyList != null) {
                    // Zero-latency entries are appended after the sorted ones, keeping their
                    // original relative order.
                    tempNonZeroLatencyList.addAll(tempZeroLatencyList);
                }
                countryList = tempNonZeroLatencyList;
            }
            // The conversion resolves recommended and mapped protocols against
            // atomManager.mProtocolList, so protocols must already be populated for those fields
            // to be filled.
            sortedCountryList = getCountriesFromInventoryCountries(countryList);
        } catch (Exception ex) {
        }
        return sortedCountryList;
    }

    /**
     * Gets default account.
     *
     * @return the default account
     */
    VPNCredentials getDefaultAccount() {
        // Any exception, including one thrown by decryption in getDCP, lands in the empty catch
        // and the method returns null.
        try {
            InventoryResponse inventoryResponse = getLocalFileData();
            if (inventoryResponse != null) {
                // Only the first default account in the body is used; its username and password
                // must both be non-empty, otherwise the method falls through to null.
                InventoryDefaultAccount defaultAccount = getDefaultAccountFromLocal(getLocalFileData());
                if (defaultAccount != null && !TextUtils.isEmpty(defaultAccount.getVpnUsername()) && !TextUtils.isEmpty(defaultAccount.getVpnPassword())) {
                    // The stored password passes through getDCP before it reaches VPNCredentials,
                    // so outside unit tests the credentials carry the decrypted value.
                    return new VPNCredentials(defaultAccount.getVpnUsername(), getDCP(defaultAccount.getVpnPassword()));
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Decrypts the stored password; in unit tests it is returned as is.
     *
     * @param encryptedPassword the encrypted password
     * @return the decrypted password
     */
    private String getDCP(String encryptedPassword) throws Exception {
        // Common.isJUnitTest switches decryption off so tests can hold plain passwords; otherwise
        // CryptoHelper.decrypt receives Xyz.getDC() as its second argument, and its exceptions
        // propagate to the caller.
        return !Common.isJUnitTest() ? CryptoHelper.decrypt(encryptedPassword, Xyz.getDC()) : encryptedPassword;
    }

    /**
     * Gets default country.
     *
     * @return the default country
     */
    Country getDefaultCountry() {
        try {
            InventoryResponse inventoryResponse = getLocalFileData();
            if (inventoryResponse != null) {
                // Uses only the first default country entry and matches its slug against
                // atomManager.mCountryList, which populateInventoryFromLocal fills; before that
                // list exists no match is found and null comes back.
                InventoryDefaultCountry inventoryDefaultCountry = getDefaultCountryFromLocal(getLocalFileData());

                if (inventoryDefaultCountry != null && !TextUtils
                        .isEmpty(inventoryDefaultCountry.getCountry())) {
                    // Exact, case-sensitive equals on the country slug; the first match in list
                    // order wins, and a slug missing from the list yields null.
                    return Linq.stream(atomManager.mCountryList).where(country -> country.getCountry().equals(inventoryDefaultCountry.getCountry())).firstOrNull();
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets server for dns dialing for country.
     *
     * @param inventoryResponse the inventory response
     * @param country           the country
     * @param protocol          the protocol
     * @return the server for dns dialing for country
     */
    Server getServerForDNSDialingForCountry(InventoryResponse inventoryResponse, Country country, Protocol protocol) {
        try {
            if (inventoryResponse != null) {
                // Delegates to the country lookup using this response's own countries and ovpn
                // configuration rather than the lists on atomManager; a response without a body
                // throws inside the try and yields null.
                return getServerForDNSDialingFromInventoryCountry(inventoryResponse.getBody().getCountries(), inventoryResponse.getBody().getOvpnConfiguration(), country, protocol);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets default country from local.
     *
     * @param inventoryResponse the inventory response
     * @return the default country from local
     */
    InventoryDefaultCountry getDefaultCountryFromLocal(InventoryResponse inventoryResponse) {
        try {
            // Every level is null-checked and an empty defaultCountries list counts as absent;
            // when several default countries exist, only index 0 is ever returned.
            if (inventoryResponse != null && inventoryResponse.getBody() != null && inventoryResponse.getBody().getDefaultCountries() != null && !inventoryResponse.getBody().getDefaultCountries().isEmpty()) {
                return inventoryResponse.getBody().getDefaultCountries().get(0);
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Gets default account from local.
     *
     * @param inventoryResponse the inventory response
     * @return the default account from local
     */
    InventoryDefaultAccount getDefaultAccountFromLocal(InventoryResponse inventoryResponse) {
        try {
            // Same shape as the default country lookup: a missing or empty defaultAccount list
            // gives null, and only the first account is considered.
            if (inventoryResponse != null && inventoryResponse.getBody() != null && inventoryResponse.getBody().getDefaultAccount() != null && inventoryResponse.getBody().getDefaultAccount().size() > 0) {
                return inventoryResponse.getBody().getDefaultAccount().get(0);
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Tells whether the smart connect lookup can build a Server for this protocol and tag set.
     * Tags are converted with toString and every converted tag must appear in an entry's tag list.
     * Unlike most methods here, exceptions are rethrown to the caller; a missing or empty smart
     * connect list on atomManager returns false.
     */
    boolean isSmartConnectServerExist(Protocol protocol, List<SmartConnectTag> tags) throws Exception {
        try {
            List<String> stringTags = new ArrayList<>();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    stringTags.add(tags.get(i).toString());
                }
            }

            // An empty or missing smart connect list short-circuits to false without running the
            // lookup at all.
            if (atomManager.mSmartConnectInventoryList != null && !atomManager.mSmartConnectInventoryList.isEmpty()) {
                Server server = getServerForDNSDialingFromInventorySmartConnect(atomManager.mSmartConnectInventoryList, atomManager.mOvpnConfigurationList, stringTags, protocol);
                // The built Server only serves as an existence test; it is discarded and nothing
                // is queued or counted.
                return server != null;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return false;
    }

    /**
     * Gets server for dns dialing for smart connect.
     *
     * @param inventoryResponse the inventory response
     * @param tags              the tags
     * @param protocol          the protocol
     * @return the server for dns dialing for smart connect
     */
    Server getSmartConnectForDNSDialing(InventoryResponse inventoryResponse, List<String> tags, Protocol protocol) {
        try {
            if (inventoryResponse != null) {
                // Smart connect entries and configurations come from the given response, not
                // atomManager, but the acknowledgement server inside the shared lookup is still
                // read from atomManager's list.
                return getServerForDNSDialingFromInventorySmartConnect(inventoryResponse.getBody().getSmartConnect(), inventoryResponse.getBody().getOvpnConfiguration(), tags, protocol);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets server for dns dialing from inventory smart connect.
     *
     * @param smartConnectList  the smart connect list
     * @param ovpnConfiguration the ovpn configuration
     * @param tags              the tags
     * @param protocol          the protocol
     * @return the server for dns dialing from inventory smart connect
     */
    Server getServerForDNSDialingFromInventorySmartConnect(List<InventorySmartConnect> smartConnectList, List<InventoryOvpnConfiguration> ovpnConfiguration, List<String> tags, Protocol protocol) {
        try {
            if (smartConnectList != null && protocol != null) {

                // Picks the first entry, in list order, whose protocol name equals the requested
                // one exactly and whose tags contain every requested tag. An empty tag list
                // matches any entry with a non-null tag list, and extra tags on an entry do not
                // matter. Example: requested tag A matches an entry tagged A and B but not one
                // tagged only B.
                InventorySmartConnect smartConnect = Linq.stream(smartConnectList).where(smartC -> smartC != null && smartC.getProtocol().equals(protocol.getProtocol()) && (smartC.getTags() != null && smartC.getTags().containsAll(tags))).firstOrNull();
                if (smartConnect != null) {
                    Connection conn = new Connection();
                    conn.mUseUdp = false;
                    // Looked up before the protocol branch although the IKEV branch ignores it; an
                    // empty string means no configuration matched the entry's configuration
                    // version and protocol.
                    String configuration = getOvpnConfigurationFromLocal(ovpnConfiguration, smartConnect.getConfigurationVersion(), protocol);
                    // IKEV servers need no ovpn configuration, so this branch succeeds even with
                    // an empty configuration and sets no configuration version, multiport flag or
                    // acknowledgement server.
                    if (protocol.getProtocol().equals("IKEV")) {
                        Server server = new Server();
                        server.setHost(smartConnect.getDns());
                        server.setProtocol(protocol.getProtocol());
                        server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                        // Smart connect takes the port from the protocol's default, and only when
                        // it is non-null and positive; otherwise the Server's port stays unset.
                        if (protocol.getDefaultPortNumber() != null) {
                            if (protocol.getDefaultPortNumber() > 0) {
                                server.setPortNumber(String.valueOf(protocol.getDefaultPortNumber()));
                            }
                        }
                        return server;
                    } else if (!TextUtils.isEmpty(configuration)) {

                        Server server = new Server();
                        server.setHost(smartConnect.getDns());
                        server.setConfigurationVersion(smartConnect.getConfigurationVersion());
                        server.setProtocol(protocol.getProtocol());
                        if (server.getProtocol().equals("UDP")) {
                            conn.mUseUdp = true;
                        }
                        server.setConfiguration(configuration);
                        server.setMultiPort(smartConnect.isMultiPort());
                        server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                        // The acknowledgement server is the DNS of the first entry in
                        // atomManager's acknowledgement list, not a field of the smart connect
                        // entry; with an empty or missing list it stays unset.
                        if (atomManager.mAcknowledgementServerInventoryList != null && !atomManager.mAcknowledgementServerInventoryList.isEmpty()) {
                            String acknowledgementServer = atomManager.mAcknowledgementServerInventoryList.get(0).getDns();
                            server.setAcknowledgementServer(acknowledgementServer);
                        }
                        if (protocol.getDefaultPortNumber() != null) {
                            if (protocol.getDefaultPortNumber() > 0) {
                                server.setPortNumber(String.valueOf(protocol.getDefaultPortNumber()));
                            }
                        }
                        return server;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets server for dns dialing for channel.
     *
     * @param inventoryResponse the inventory response
     * @param channel           channel models
     * @param protocol          the protocol
     * @return the server for dns dialing for channel
     */
    Server getServerForDNSDialingForChannel(InventoryResponse inventoryResponse, Channel channel, Protocol protocol) {
        try {
            if (inventoryResponse != null) {
                return getServerForDNSDialingFromInventoryChannel(inventoryResponse.getBody().getChannels(), inventoryResponse.getBody().getOvpnConfiguration(), channel, protocol);

            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Finds the channel by id, then its protocol mapping for the requested protocol, then builds a
     * Server from the first DNS entry of that mapping. Returns null when any step finds nothing,
     * when a non-IKEV protocol has no matching configuration, or on any exception.
     */
    Server getServerForDNSDialingFromInventoryChannel(List<InventoryChannel> channelList, List<InventoryOvpnConfiguration> ovpnConfiguration, Channel channel, Protocol protocol) {
        try {
            if (channelList != null && channel != null && protocol != null) {
                // Ids are compared with equals and the first channel in list order with the
                // requested id is used; later entries with the same id are never consulted.
                InventoryChannel filterChannel = Linq.stream(channelList)
                        .where(ic -> ic.getId().equals(channel.getId()))
                        .firstOrNull();
                if (filterChannel != null) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(filterChannel.getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        List<InventoryDns> inventoryDnsList = invProtocolMap.getDns();
                        if (inventoryDnsList != null && !inventoryDnsList.isEmpty()) {

                            // Only the first DNS entry is used; further entries for the same
                            // protocol are ignored even when the first one has no usable
                            // configuration.
                            InventoryDns inventoryDns = inventoryDnsList.get(0);
                            if (inventoryDns != null) {
                                Connection conn = new Connection();
                                conn.mUseUdp = false;
                                String configuration = getOvpnConfigurationFromLocal(ovpnConfiguration, inventoryDns.getConfigurationVersion(), protocol);
                                // IKEV skips configuration again; unlike smart connect, the port
                                // here comes from the DNS entry and is set only when above zero.
                                if (protocol.getProtocol().equals("IKEV")) {
                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setProtocol(protocol.getProtocol());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    if (inventoryDns.getPortNumber() > 0) {
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                } else if (!TextUtils.isEmpty(configuration)) {

                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setConfigurationVersion(inventoryDns.getConfigurationVersion());
                                    server.setProtocol(protocol.getProtocol());
                                    if (server.getProtocol().equals("UDP")) {
                                        conn.mUseUdp = true;
                                    }
                                    server.setConfiguration(configuration);
                                    server.setMultiPort(inventoryDns.isMultiPort());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    // Channels take the acknowledgement server from atomManager's
                                    // shared list, whereas the city and country lookups read it
                                    // from the matched DNS entry.
                                    if (atomManager.mAcknowledgementServerInventoryList != null && !atomManager.mAcknowledgementServerInventoryList.isEmpty()) {
                                        String acknowledgementServer = atomManager.mAcknowledgementServerInventoryList.get(0).getDns();
                                        server.setAcknowledgementServer(acknowledgementServer);
                                    }
                                    if (inventoryDns.getPortNumber() > 0) {
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets server for dns dialing for city.
     *
     * @param inventoryResponse the inventory response
     * @param city              the city
     * @param protocol          the protocol
     * @return the server for dns dialing for city
     */
    Server getServerForDNSDialingForCity(InventoryResponse inventoryResponse, City city, Protocol protocol) {
        try {
            if (inventoryResponse != null) {
                return getServerForDNSDialingFromInventoryCity(inventoryResponse.getBody().getCities(), inventoryResponse.getBody().getOvpnConfiguration(), city, protocol);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same steps as the channel lookup, except that cities are matched by comparing ids with ==
     * and the acknowledgement server is copied from the DNS entry instead of atomManager's list.
     */
    Server getServerForDNSDialingFromInventoryCity(List<InventoryCity> cityList, List<InventoryOvpnConfiguration> ovpnConfiguration, City city, Protocol protocol) {
        try {
            if (cityList != null && city != null && protocol != null) {
                InventoryCity filterInventoryCity = Linq.stream(cityList)
                        .where(ic -> ic.getId() == city.getId())
                        .firstOrNull();
                if (filterInventoryCity != null) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(filterInventoryCity.getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        List<InventoryDns> inventoryDnsList = invProtocolMap.getDns();
                        if (inventoryDnsList != null && !inventoryDnsList.isEmpty()) {
                            // Only the first DNS entry of the city's mapping for this protocol is
                            // dialed.
                            InventoryDns inventoryDns = inventoryDnsList.get(0);
                            if (inventoryDns != null) {
                                Connection conn = new Connection();
                                conn.mUseUdp = false;
                                String configuration = getOvpnConfigurationFromLocal(ovpnConfiguration, inventoryDns.getConfigurationVersion(), protocol);
                                if (protocol.getProtocol().equals("IKEV")) {
                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setProtocol(protocol.getProtocol());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    if (inventoryDns.getPortNumber() > 0) {
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                } else if (!TextUtils.isEmpty(configuration)) {

                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setConfigurationVersion(inventoryDns.getConfigurationVersion());
                                    server.setProtocol(protocol.getProtocol());
                                    if (server.getProtocol() != null && server.getProtocol().equals("UDP")) {
                                        conn.mUseUdp = true;
                                    }
                                    server.setConfiguration(configuration);
                                    server.setMultiPort(inventoryDns.isMultiPort());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    // Taken from the city's DNS entry as is, so each city entry
                                    // can carry its own acknowledgement server.
                                    server.setAcknowledgementServer(inventoryDns.getAcknowledgementServer());
                                    if (inventoryDns.getPortNumber() > 0) {
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets server for dns dialing from inventory country.
     *
     * @param countryList       the country list
     * @param ovpnConfiguration the ovpn configuration
     * @param country           the country
     * @param protocol          the protocol
     * @return the server for dns dialing from inventory country
     */
    Server getServerForDNSDialingFromInventoryCountry(List<InventoryCountry> countryList, List<InventoryOvpnConfiguration> ovpnConfiguration, Country country, Protocol protocol) {
        try {
            if (countryList != null && country != null && protocol != null) {
                // Countries are matched by slug with exact equals on getCountry, so the requested
                // slug must match the inventory's spelling and case.
                InventoryCountry filterInventoryCountry = Linq.stream(countryList)
                        .where(ic -> ic.getCountry().equals(country.getCountry()))
                        .firstOrNull();
                if (filterInventoryCountry != null) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(filterInventoryCountry.getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        List<InventoryDns> inventoryDnsList = invProtocolMap.getDns();
                        if (inventoryDnsList != null && !inventoryDnsList.isEmpty()) {
                            // As with cities and channels, only the first DNS entry of the
                            // protocol mapping is used.
                            InventoryDns inventoryDns = inventoryDnsList.get(0);
                            if (inventoryDns != null) {
                                Connection conn = new Connection();
                                conn.mUseUdp = false;
                                String configuration = getOvpnConfigurationFromLocal(ovpnConfiguration, inventoryDns.getConfigurationVersion(), protocol);
                                if (protocol.getProtocol().equals("IKEV")) {
                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setProtocol(protocol.getProtocol());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    if (inventoryDns.getPortNumber() > 0) {
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                } else if (!TextUtils.isEmpty(configuration)) {

                                    Server server = new Server();
                                    server.setHost(inventoryDns.getName());
                                    server.setConfigurationVersion(inventoryDns.getConfigurationVersion());
                                    server.setProtocol(protocol.getProtocol());
                                    if (server.getProtocol().equals("UDP")) {
                                        conn.mUseUdp = true;
                                    }
                                    server.setConfiguration(configuration);
                                    server.setMultiPort(inventoryDns.isMultiPort());
                                    server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                                    // Country servers take the acknowledgement server from their
                                    // DNS entry, like cities and unlike channels and smart
                                    // connect.
                                    server.setAcknowledgementServer(inventoryDns.getAcknowledgementServer());
                                    if (inventoryDns.getPortNumber() > 0) {
                                        // Port example: a DNS entry with port 443 gives the string
                                        // "443"; a port of 0 leaves the Server's port unset.
                                        server.setPortNumber(String.valueOf(inventoryDns.getPortNumber()));
                                    }
                                    return server;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets ovpn configuration from local.
     *
     * @param ovpnConfigurationList the ovpn configuration list
     * @param configurationVersion  the configuration version
     * @param protocol              the protocol
     * @return the ovpn configuration from local
     */
    String getOvpnConfigurationFromLocal(List<InventoryOvpnConfiguration> ovpnConfigurationList, String configurationVersion, Protocol protocol) {
        try {
            if (ovpnConfigurationList != null) {
                // The configuration version is matched case-insensitively and the protocol name
                // exactly. Example: version "v2" finds an entry stored as "V2", and inside it the
                // entry for the requested protocol must have non-empty configuration text.
                InventoryOvpnConfiguration inventoryOvpnConfiguration = Linq.stream(ovpnConfigurationList).where(inv -> inv.getConfigurationVersion().equalsIgnoreCase(configurationVersion)).firstOrNull();
                if (inventoryOvpnConfiguration != null) {
                    InventoryProtocolConfiguration inventoryProtocolConfiguration = Linq.stream(inventoryOvpnConfiguration.getProtocol())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (inventoryProtocolConfiguration != null && !TextUtils.isEmpty(inventoryProtocolConfiguration.getConfiguration())) {
                        return inventoryProtocolConfiguration.getConfiguration();
                    }
                }
            }
        } catch (Exception ex) {
        }
        // An empty string rather than null signals no match, which every dialing lookup in this
        // class checks with TextUtils.isEmpty.
        return "";
    }

    /**
     * Gets configuration version from country dns.
     *
     * @param inventoryCountryList the inventory country list
     * @param dns                  the dns
     * @param protocol             the protocol
     * @return the configuration version from country dns
     */
    String getConfigurationVersionFromCountryDNS(List<InventoryCountry> inventoryCountryList, String dns, Protocol protocol) {
        try {
            if (inventoryCountryList != null) {
                // Scans every country in order and returns the configuration version of the first
                // DNS entry whose name matches case-insensitively under the requested protocol; an
                // empty string when nothing matches or anything throws.
                for (int i = 0; i < inventoryCountryList.size(); i++) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(inventoryCountryList.get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(invProtocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return inventoryDns.getConfigurationVersion();
                        }
                    }

                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Gets configuration version from city dns.
     *
     * @param inventoryCityList the inventory city list
     * @param dns               the dns
     * @param protocol          the protocol
     * @return the configuration version from city dns
     */
    String getConfigurationVersionFromCityDNS(List<InventoryCity> inventoryCityList, String dns, Protocol protocol) {
        try {
            if (inventoryCityList != null) {
                // Same scan as the country variant, run over the city list.
                for (int i = 0; i < inventoryCityList.size(); i++) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(inventoryCityList.get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(invProtocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return inventoryDns.getConfigurationVersion();
                        }
                    }

                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Gets configuration version from channel dns.
     *
     * @param inventoryChannelList the inventory channel list
     * @param dns                  the dns
     * @param protocol             the protocol
     * @return the configuration version from channel dns
     */
    String getConfigurationVersionFromChannelDNS(List<InventoryChannel> inventoryChannelList, String dns, Protocol protocol) {
        try {
            if (inventoryChannelList != null) {
                // Same scan as the country variant, run over the channel list.
                for (int i = 0; i < inventoryChannelList.size(); i++) {
                    InventoryProtocolMap invProtocolMap = Linq.stream(inventoryChannelList.get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (invProtocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(invProtocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return inventoryDns.getConfigurationVersion();
                        }
                    }

                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Gets configuration version from smart connect.
     *
     * @param inventorySmartConnectList the inventory smart connect list
     * @param dns                       the dns
     * @param protocol                  the protocol
     * @return the configuration version from smart connect
     */
    String getConfigurationVersionFromSmartConnect(List<InventorySmartConnect> inventorySmartConnectList, String dns, Protocol protocol) {
        try {
            if (inventorySmartConnectList != null) {
                // Entries are matched on both DNS name, case-insensitively, and protocol name,
                // exactly; the predicate skips null entries and entries with a null DNS or
                // protocol instead of throwing on them.
                InventorySmartConnect smartConnect = Linq.stream(inventorySmartConnectList)
                        .where(new Predicate<InventorySmartConnect>() {
                            @Override
                            public boolean apply(InventorySmartConnect element) {
                                if (element != null && element.getDns() != null && element.getProtocol()
                                        != null && element.getDns().equalsIgnoreCase(dns) && element.getProtocol()
                                        .equals(protocol.getProtocol())) {
                                    return true;
                                }
                                return false;
                            }
                        }).firstOrNull();
                if (smartConnect != null) {
                    return smartConnect.getConfigurationVersion();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Sets server host.
     *
     * @param server the server
     * @param host   the host
     */
    private void setServerHost(Server server, String host) {
        // An empty host from the asynchronous callback is dropped without touching the queue or
        // the counter.
        if (!TextUtils.isEmpty(host)) {
            server.setHost(host);
            // Queues onto atomManager.mServerQueue and advances size, which
            // isServerQueCompletelyFilled compares with six.
            atomManager.mServerQueue.add(server);
            size++;
        }
    }

    /**
     * Gets local data.
     *
     * @param inventoryFileData the inventory file data
     */
     InventoryResponse getLocalData(String inventoryFileData) {
        try {

            // A new Moshi instance and adapter are built on every call; the parsed response is
            // stored in localFileData and returned through the getter.
            Moshi moshi = new Moshi.Builder().build();
            Type type = Types.newParameterizedType(InventoryResponse.class);
            JsonAdapter<InventoryResponse> jsonAdapter = moshi.adapter(type);

            InventoryResponse inventoryResponse = jsonAdapter.fromJson(inventoryFileData);
            // A null parse result or any exception leaves localFileData unchanged here and returns
            // null.
            if (inventoryResponse != null) {
                setLocalFileData(inventoryResponse);

                return getLocalFileData();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    InventoryResponse getLocalFileData() {
        return localFileData;
    }

    void setLocalFileData(InventoryResponse localFileData) {
        this.localFileData = localFileData;
    }

    /**
     * Writes content into the app's files directory and, for the two known file names, reparses it
     * into memory. The lists on atomManager are not rebuilt on this path; that happens in
     * processLocalFile through populateInventoryFromLocal.
     */
    void saveContentToLocalAppFile(Context context, String fileContent, String fileName) {
        try {
            // Empty or null content returns early, so an existing file is never overwritten with
            // nothing.
            if (TextUtils.isEmpty(fileContent)) return;

            // FileWriter creates or truncates the file; try-with-resources closes it before the
            // content is parsed.
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName))) {
                writer.write(fileContent);
            }

            // File names are compared case-insensitively. The parse result is assigned
            // unconditionally, so a failed parse stores null in place of the previous data.
            if (fileName.equalsIgnoreCase("localdata.json")) {
                setLocalFileData(getLocalData(fileContent));
            } else if (fileName.equalsIgnoreCase("remoteconfig.json")) {
                setRemoteConfigData(getRemoteConfigData(fileContent));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads one of the two known files into memory and, for localdata.json, onto atomManager. A
     * file already in the files directory is used only when isJsonDeSerialized accepts it; an
     * invalid stored file is left in place and not replaced from assets. When localdata.json is
     * absent, a bundled asset of the same name is checked, validated, copied in, and the method
     * calls itself to load the copy.
     */
    void processLocalFile(Context context, String fileName) {
        try {

            File filePath = new File(context.getFilesDir(), fileName);
            boolean isFileExistInApp = isLocalFileExistInApp(filePath);
            if (isFileExistInApp) {
                String fileContent = Common.getStringFromFile(context.getFilesDir(), fileName);
                if (isJsonDeSerialized(fileContent, fileName)) {
                    if (fileName.equalsIgnoreCase("localdata.json")) {
                        setLocalFileData(getLocalData(fileContent));
                        // If parsing failed, null was stored and populateInventoryFromLocal
                        // receives null, which it treats as nothing to do.
                        populateInventoryFromLocal(getLocalFileData());
                    } else if (fileName.equalsIgnoreCase("remoteconfig.json")) {
                        setRemoteConfigData(getRemoteConfigData(fileContent));
                        // Remote config has no derived lists, so populateRemoteConfig only stores
                        // the same response again.
                        populateRemoteConfig(getRemoteConfigData());
                    }
                }
            } else {
                // Only localdata.json has an asset fallback; a missing remoteconfig.json is simply
                // skipped.
                if (fileName.equalsIgnoreCase("localdata.json")) {
                    if (isLocalFileExist(context, fileName)) {
                        if (isValidLocalFile(context, fileName)) {
                            copyFile(context, fileName);
                            // The second call finds the freshly copied file and takes the first
                            // branch to validate and load it.
                            processLocalFile(context, fileName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Is local file exist in app boolean.
     *
     * @param file the file
     * @return the boolean
     */
    boolean isLocalFileExistInApp(File file) {
        return file.exists();
    }

    /**
     * Copy file file.
     *
     * @param context  the context
     * @param fileName the file name
     * @return the file
     */
    private File copyFile(Context context, String fileName) {
        // Unit tests have no asset manager, so it stays null and a class loader resource of the
        // same name is read instead.
        AssetManager assetManager = null;
        if (!Common.isJUnitTest()) {
            assetManager = context.getAssets();
        }

        InputStream fromAsset = null;
        File outFile = null;
        OutputStream to = null;
        try {
            if (Common.isJUnitTest()) {
                fromAsset = getClass().getClassLoader().getResourceAsStream(fileName);
                // FileOutputStream creates or truncates the target file before any bytes are read.
                outFile = new File(context.getFilesDir(), fileName);
                to = new FileOutputStream(outFile);
            } else if (assetManager != null) {
                fromAsset = assetManager.open(fileName);
                outFile = new File(context.getFilesDir(), fileName);
                to = new FileOutputStream(outFile);
            }

            // Copies in 1024-byte chunks until read returns -1. A null source, such as a missing
            // test resource, leaves an empty output file, while a missing asset throws from open
            // before any output file is created.
            byte[] buffer = new byte[1024];
            int bytesRead;
            if (fromAsset != null) {
                while ((bytesRead = fromAsset.read(buffer)) != -1) {
                    to.write(buffer, 0, bytesRead);
                }
            }

        } catch (IOException ignored) {

        } finally {
            try {
                // Each stream is closed in its own try so a failure closing the input still lets
                // the output close.
                if (fromAsset != null) fromAsset.close();
            } catch (IOException ignored) {
            }
            try {
                if (to != null) to.close();
            } catch (IOException ignored) {
            }
        }
        // Returned even after an I/O failure; processLocalFile does not use the result.
        return outFile;
    }

    /**
     * Is local file exist boolean.
     *
     * @param context  the context
     * @param fileName the file name
     * @return the boolean
     */
    private boolean isLocalFileExist(Context context, String fileName) {
        AssetManager assetManager = null;
        if (!Common.isJUnitTest()) {
            assetManager = context.getAssets();
        }
        InputStream in = null;
        try {
            // Existence is tested by opening: success means present, IOException means absent. In
            // tests a missing resource gives null without an exception, so this still returns
            // true.
            if (Common.isJUnitTest())
                in = getClass().getClassLoader().getResourceAsStream(fileName);
            else
                in = assetManager.open(fileName);

            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Is valid local file boolean.
     *
     * @param context  the context
     * @param fileName the file name
     * @return valid json
     */
    private boolean isValidLocalFile(Context context, String fileName) {
        // Reads through context.getResources() with no unit-test branch, and accepts the asset
        // only when isJsonDeSerialized does; any exception, including a missing asset, counts as
        // invalid.
        AssetManager assetManager = context.getResources().getAssets();
        try (InputStream input = assetManager.open(fileName)) {
            String content = Common.convertStreamToString(input);
            return isJsonDeSerialized(content, fileName);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Is json de serialized boolean.
     *
     * @param inventoryFileData the inventory file data
     * @return the boolean
     */
    boolean isJsonDeSerialized(String inventoryFileData, String fileName) {
        // Empty content and file names other than the two known ones both count as not
        // deserializable.
        if (TextUtils.isEmpty(inventoryFileData)) return false;

        try {
            Moshi moshi = new Moshi.Builder().build();

            if (fileName.equalsIgnoreCase("localdata.json")) {
                Type type = Types.newParameterizedType(InventoryResponse.class);
                JsonAdapter<InventoryResponse> jsonAdapter = moshi.adapter(type);

                InventoryResponse inventoryResponse = jsonAdapter.fromJson(inventoryFileData);
                // A local inventory is valid only with a body and a reseller id above zero.
                // Example: a reseller id of 0 or none fails, 12 passes.
                return inventoryResponse != null && inventoryResponse.getBody() != null && inventoryResponse.getBody().getResellerId() != null && inventoryResponse.getBody().getResellerId() > 0;

            } else if (fileName.equalsIgnoreCase("remoteconfig.json")) {
                Type type = Types.newParameterizedType(RemoteConfigResponse.class);
                JsonAdapter<RemoteConfigResponse> jsonAdapter = moshi.adapter(type);

                RemoteConfigResponse remoteConfigResponse = jsonAdapter.fromJson(inventoryFileData);
                // Remote config only needs a body whose remoteConfig part is present; its contents
                // are not checked.
                return remoteConfigResponse != null && remoteConfigResponse.getBody() != null && remoteConfigResponse.getBody()
                        .getRemoteConfig() != null;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Populate inventory from local.
     *
     * @param inventoryResponse the inventory response
     */
    void populateInventoryFromLocal(InventoryResponse inventoryResponse) {
        try {
            if (inventoryResponse != null) {
                // The response is stored first so later readers of localFileData, such as
                // getDefaultCountry and the isIKevDNSExist checks, see the same data the lists
                // below are built from.
                setLocalFileData(inventoryResponse);
                // The reseller id goes to atomManager only when present, and to ConnectionDetails
                // whenever the body exists.
                if (inventoryResponse.getBody().getResellerId() != null) {
                    atomManager.setResellerId(inventoryResponse.getBody().getResellerId());
                }
                if (inventoryResponse.getBody() != null) {
                    ConnectionDetails.getConnectionDetails().setResellerId(inventoryResponse.getBody().getResellerId());

                    // Protocols must be converted first: the country, city and channel conversions
                    // below resolve recommended and mapped protocols against
                    // atomManager.mProtocolList.
                    if (inventoryResponse.getBody().getProtocols() != null) {
                        atomManager.mProtocolInventoryList = inventoryResponse.getBody().getProtocols();
                        // mProtocolInventoryList keeps every inventory protocol, while
                        // mProtocolList keeps only those isAndroidSupportedProtocol accepts.
                        atomManager.mProtocolList = getProtocolFromInventory(inventoryResponse.getBody().getProtocols());
                    }

                    if (inventoryResponse.getBody().getCountries() != null) {
                        // Each section stores both the raw inventory list, used by the dialing
                        // lookups, and the converted model list; a missing section leaves whatever
                        // atomManager already held.
                        atomManager.mCountryInventoryList = getInventoryCountriesFromInventory(inventoryResponse.getBody());
                        atomManager.mCountryList = getCountriesFromInventory(inventoryResponse.getBody());
                    }

                    if (inventoryResponse.getBody().getDataCenters() != null) {
                        // The raw data center list is de-duplicated before storing, while the
                        // converted list is built from the body's list without de-duplication.
                        atomManager.mInventoryDataCenterList = getInventoryDataCentersFromInventory(inventoryResponse.getBody());
                        atomManager.mDataCenterList = getDataCentersFromInventoryDataCenters(inventoryResponse.getBody().getDataCenters());
                    }

                    if (inventoryResponse.getBody().getOvpnConfiguration() != null) {
                        // Stored as is; every non-IKEV dialing lookup needs it to find
                        // configuration text.
                        atomManager.mOvpnConfigurationList = inventoryResponse.getBody().getOvpnConfiguration();
                    }

                    if (inventoryResponse.getBody().getCities() != null) {
                        atomManager.mCityInventoryList = getInventoryCitiesFromInventory(inventoryResponse.getBody());
                        atomManager.mCityList = getCitiesFromInventory(inventoryResponse.getBody());
                    }

                    if (inventoryResponse.getBody().getChannels() != null) {
                        atomManager.mChannelInventoryList = getInventoryChannelsFromInventory(inventoryResponse.getBody());
                        atomManager.mChannelList = getChannelsFromInventory(inventoryResponse.getBody());
                    }

                    if (inventoryResponse.getBody().getSmartConnect() != null) {
                        // Only the raw smart connect list is kept; there is no converted model
                        // list for it.
                        atomManager.mSmartConnectInventoryList = getInventorySmartConnectFromInventory(inventoryResponse.getBody());
                    }

                    if (inventoryResponse.getBody().getAcknowledgementServer() != null) {
                        // The dialing lookups for channels and smart connect read the first entry
                        // of this list as their acknowledgement server.
                        atomManager.mAcknowledgementServerInventoryList = getInventoryAcknowledgmentServersFromInventory(inventoryResponse.getBody());
                    }

                    if (inventoryResponse.getBody().getMpEvent() != null) {
                        atomManager.mpEventsList = inventoryResponse.getBody().getMpEvent();
                        // The events are saved through MPValidator before build is called, both
                        // with atomManager's context.
                        MPValidator.saveMPEvents(atomManager.getContext(), atomManager.mpEventsList);
                        MPValidator.build(atomManager.getContext());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Gets channels from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the channels from inventory
     */
    List<Channel> getChannelsFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getChannels() != null) {
                return getChannelFromInventoryChannels(inventoryBody.getChannels());
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets channel from inventory channels.
     *
     * @param channels the channels
     * @return the channel from inventory channels
     */
    List<Channel> getChannelFromInventoryChannels(List<InventoryChannel> channels) {
        try {
            if (channels != null) {
                List<Channel> channelList = new ArrayList<>();
                for (InventoryChannel channel : channels) {
                    // Null channels are skipped, so the result can be shorter than the input; each
                    // field is copied only when non-null, otherwise the model default stays.
                    if (channel != null) {
                        Channel mChannel = new Channel();
                        if (channel.getId() != null) {
                            mChannel.setId(channel.getId());
                        }

                        if (channel.getName() != null) {
                            mChannel.setName(channel.getName());
                        }

                        if (channel.getName() != null) {
                            mChannel.setName(channel.getName());
                        }

                        if (channel.getIconUrl() != null) {
                            mChannel.setIconUrl(channel.getIconUrl());
                        }

                        if (channel.getOrder() != null) {
                            mChannel.setOrder(channel.getOrder());
                        }

                        if (channel.getUrl() != null) {
                            mChannel.setUrl(channel.getUrl());
                        }

                        if (channel.getPackageNameAndroid() != null) {
                            mChannel.setPackageNameAndroid(channel.getPackageNameAndroid());
                        }

                        if (channel.getPackageNameAndroidTv() != null) {
                            mChannel.setPackageNameAndroidTv(channel.getPackageNameAndroidTv());
                        }

                        if (channel.getPackageNameAmazonFireStick() != null) {
                            mChannel.setPackageNameAmazonFireStick(channel.getPackageNameAmazonFireStick());
                        }

                        if (atomManager.mProtocolList != null) {
                            // The recommended protocol is resolved by name against the
                            // Android-supported list; a name not in that list leaves it unset.
                            Protocol recommendedProtocol = Linq.stream(atomManager.mProtocolList).where(protocol -> protocol.getProtocol().equals(channel.getRecommendedProtocol())).firstOrNull();
                            if (recommendedProtocol != null) {
                                mChannel.setRecommendedProtocol(recommendedProtocol);
                            }
                        }

                        if (channel.getProtocolMapping() != null) {
                            List<Protocol> protocols = new ArrayList<>();
                            // Mapped protocols missing from atomManager.mProtocolList are dropped.
                            // Example: mappings for UDP, TCP and an unsupported protocol yield a
                            // protocol list of UDP and TCP.
                            for (InventoryProtocolMap protocolMap : channel.getProtocolMapping()) {
                                if (protocolMap != null && atomManager.mProtocolList != null) {
                                    Protocol protocol = Linq.stream(atomManager.mProtocolList).where(element -> element.getProtocol().equals(protocolMap.getProtocol())).firstOrNull();
                                    if (protocol != null) {
                                        protocols.add(protocol);
                                    }
                                }
                            }
                            // An empty list is still set when no mapping resolves, whereas a null
                            // mapping leaves the channel's protocols unset.
                            mChannel.setProtocols(protocols);
                        }

                        channelList.add(mChannel);
                    }
                }
                return channelList;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets cities from inventory body.
     *
     * @param inventoryBody body Inventory
     * @return the cities from inventory body
     */
    List<City> getCitiesFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getCities() != null) {
                return getCityFromInventoryCities(inventoryBody.getCities());
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets city from inventory cities.
     *
     * @param cities List of InventoryCity
     * @return the city from inventory cities
     */
    List<City> getCityFromInventoryCities(List<InventoryCity> cities) {
        try {
            if (cities != null) {
                List<City> cityList = new ArrayList<>();
                for (InventoryCity city : cities) {
                    if (city != null) {
                        City mCity = new City();
                        // The id is copied unconditionally, while name and country are copied only
                        // when non-null.
                        mCity.setId(city.getId());
                        if (city.getName() != null) {
                            mCity.setName(city.getName());
                        }

                        if (city.getCountry() != null) {
                            mCity.setCountry(city.getCountry());
                        }

                        if (atomManager.mProtocolList != null) {
                            Protocol recommendedProtocol = Linq.stream(atomManager.mProtocolList).where(protocol -> protocol.getProtocol().equals(city.getRecommendedProtocol())).firstOrNull();
                            if (recommendedProtocol != null) {
                                mCity.setRecommendedProtocol(recommendedProtocol);
                            }
                        }

                        if (city.getProtocolMapping() != null) {
                            List<Protocol> protocols = new ArrayList<>();
                            for (InventoryProtocolMap protocolMap : city.getProtocolMapping()) {
                                if (protocolMap != null && atomManager.mProtocolList != null) {
                                    Protocol protocol = Linq.stream(atomManager.mProtocolList).where(element -> element.getProtocol().equals(protocolMap.getProtocol())).firstOrNull();
                                    if (protocol != null) {
                                        protocols.add(protocol);
                                    }
                                }
                            }
                            mCity.setProtocols(protocols);
                        }

                        // Supported features are copied as is, without a null check.
                        mCity.setSupportedFeatures(city.getSupportedFeatures());

                        cityList.add(mCity);
                    }
                }
                return cityList;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets countries from inventory body. Body Inventory
     *
     * @param inventoryBody the inventory body
     * @return the countries from inventory body
     */
    List<Country> getCountriesFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getCountries() != null) {
                return getCountriesFromInventoryCountries(inventoryBody.getCountries());
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets countries from inventory countries. List of InventoryCountries
     *
     * @param countries the countries
     * @return the countries from inventory countries
     */
    List<Country> getCountriesFromInventoryCountries(List<InventoryCountry> countries) {
        try {
            if (countries != null) {
                List<Country> countryList = new ArrayList<>();
                for (InventoryCountry country : countries) {
                    // Unlike the channel and city conversions, each element is converted without a
                    // null check on the entry.
                    Country mCountry = new Country();
                    mCountry.setName(country.getName());
                    if (country.getCountry() != null) {
                        mCountry.setCountry(country.getCountry());
                    }

                    if (country.getIsoCode() != null) {
                        mCountry.setIsoCode(country.getIsoCode());
                    }

                    mCountry.setLatitude(country.getLatitude());
                    mCountry.setLongitude(country.getLongitude());
                    mCountry.setIsoCode(country.getIsoCode());
                    mCountry.setLatency(country.getLatency());

                    // Both flags are numeric in the inventory; only exactly 1 sets the boolean,
                    // any other value leaves the Country default.
                    if (country.isVirtual() == 1) {
                        mCountry.setVirtual(true);
                    }

                    if (country.isSmartDialingSupported() == 1) {
                        mCountry.setSmartDialingSupported(true);
                    }
                    mCountry.setRank(country.getRank());

                    if (atomManager.mProtocolList != null) {
                        Protocol recommendedProtocol = Linq.stream(atomManager.mProtocolList).where(protocol -> protocol.getProtocol().equals(country.getRecommendedProtocol())).firstOrNull();
                        if (recommendedProtocol != null) {
                            mCountry.setRecommendedProtocol(recommendedProtocol);
                        }
                    }


                    if (country.getProtocolMapping() != null) {
                        List<Protocol> protocols = new ArrayList<>();
                        for (InventoryProtocolMap protocolMap : country.getProtocolMapping()) {
                            if (protocolMap != null && atomManager.mProtocolList != null) {
                                Protocol protocol = Linq.stream(atomManager.mProtocolList).where(element -> element.getProtocol().equals(protocolMap.getProtocol())).firstOrNull();
                                if (protocol != null) {
                                    protocols.add(protocol);
                                }
                            }
                        }
                        mCountry.setProtocols(protocols);
                    }

                    if (country.getDataCentersMapping() != null) {
                        // Data centers come from the country's own mapping and are converted with
                        // the same helper as the top-level list, so they do not depend on
                        // atomManager's data center list.
                        List<DataCenter> dataCenters = getDataCentersFromInventoryDataCenters(country.getDataCentersMapping());
                        if (dataCenters != null) {
                            mCountry.setDataCenters(dataCenters);
                        }
                    }

                    mCountry.setSupportedFeatures(country.getSupportedFeatures());
                    countryList.add(mCountry);
                }
                return countryList;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets protocol from inventory.
     *
     * @param protocols the protocols
     * @return the protocol from inventory
     */
    List<Protocol> getProtocolFromInventory(List<InventoryProtocol> protocols) {
        try {
            // A null or empty input gives null rather than an empty list.
            if (protocols != null && protocols.size() > 0) {
                List<Protocol> mProtocolList = new ArrayList<>();
                for (InventoryProtocol protocol : protocols) {
                    // Only protocols with a name that atomManager accepts as Android-supported are
                    // kept. Example: three inventory protocols of which two are supported give a
                    // two-entry list.
                    if (protocol != null && (protocol.getProtocol() != null && atomManager.isAndroidSupportedProtocol(protocol.getProtocol()))) {
                        mProtocolList.add(getProtocolFromInventoryProtocol(protocol));
                    }
                }
                return mProtocolList;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets data centers from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the data centers from inventory
     */
    List<DataCenter> getDataCentersFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getDataCenters() != null) {
                return getDataCentersFromInventoryDataCenters(inventoryBody.getDataCenters());
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets data centers from inventory data centers.
     *
     * @param inventoryDataCenters the inventory data centers
     * @return the data centers from inventory data centers
     */
    List<DataCenter> getDataCentersFromInventoryDataCenters(List<InventoryDataCenter> inventoryDataCenters) {
        try {
            if (inventoryDataCenters != null) {
                List<DataCenter> dataCenters = new ArrayList<>();
                for (InventoryDataCenter datacenter : inventoryDataCenters) {
                    // Every field is copied here, including reachable and response time, unlike
                    // getDataCentersFromLocal.
                    DataCenter mDatacenter = new DataCenter();
                    mDatacenter.setId(datacenter.getId());
                    mDatacenter.setName(datacenter.getName());
                    mDatacenter.setHostName(datacenter.getHostName());
                    mDatacenter.setPingIpAddress(datacenter.getPingIpAddress());
                    mDatacenter.setReachable(datacenter.getReachable());
                    mDatacenter.setResponseTime(datacenter.getResponseTime());
                    dataCenters.add(mDatacenter);
                }
                return dataCenters;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Checks whether any data center has an id and a positive response time.
     *
     * @param dataCenters the data centers
     * @return the boolean
     */
    boolean isValidDataCenters(List<DataCenter> dataCenters) {
        try {
            if (dataCenters != null) {
                for (DataCenter dataCenter : dataCenters) {
                    // The first data center with an id and a response time above zero makes the
                    // whole list valid. Example: response times 0 and 35 give true; all zeros give
                    // false; a null or empty list gives false.
                    if (dataCenter != null && dataCenter.getId() != null && dataCenter.getResponseTime() > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Gets inventory countries from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory countries from inventory
     */
    List<InventoryCountry> getInventoryCountriesFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getCountries() != null) {
                return inventoryBody.getCountries();
            }
        } catch (Exception ex) {
        }
        return null;
    }


    /**
     * Gets inventory channels from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory channels from inventory
     */
    List<InventoryChannel> getInventoryChannelsFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getChannels() != null) {
                return inventoryBody.getChannels();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory CITIES from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory cities from inventory
     */
    List<InventoryCity> getInventoryCitiesFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getCities() != null) {
                return inventoryBody.getCities();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory country from inventory by country slug.
     *
     * @param countries   the countries
     * @param countrySlug the country slug
     * @return the inventory country from inventory by country slug
     */
    InventoryCountry getInventoryCountryFromInventoryByCountrySlug(List<InventoryCountry> countries, String countrySlug) {
        try {
            if (countries != null) {
                // Exact slug equality; the first match wins and null comes back when none matches.
                return Linq.stream(countries)
                        .where(inventoryCountry -> inventoryCountry.getCountry().equals(countrySlug))
                        .firstOrNull();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory city from inventory by city id.
     *
     * @param cities the cities
     * @param cityId the city id
     * @return the inventory city from inventory by city id
     */
    InventoryCity getInventoryCityFromInventoryByCityId(List<InventoryCity> cities, int cityId) {
        try {
            if (cities != null) {
                return Linq.stream(cities)
                        .where(inventoryCity -> inventoryCity.getId() == cityId)
                        .firstOrNull();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory data centers from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory data centers from inventory
     */
    List<InventoryDataCenter> getInventoryDataCentersFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getDataCenters() != null && inventoryBody.getDataCenters() != null) {
                // distinct relies on InventoryDataCenter equality, so only entries equal under
                // equals collapse into one.
                return Linq.stream(inventoryBody.getDataCenters())
                        .distinct()
                        .toList();
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Gets data centers by country slug.
     *
     * @param countrySlug the countrySlug
     * @return the data centers by country slug
     */
    List<InventoryDataCenter> getDataCentersByCountrySlug(String countrySlug) {
        try {
            // Resolves the country through atomManager.mCountryInventoryList, then swaps each
            // mapped data center for the full entry with the same id from
            // atomManager.mInventoryDataCenterList.
            InventoryCountry inventoryCountry = getInventoryCountryFromInventoryByCountrySlug(atomManager.mCountryInventoryList, countrySlug);
            if (inventoryCountry != null && atomManager.mInventoryDataCenterList != null) {

                if (inventoryCountry.getDataCentersMapping() != null && atomManager.mInventoryDataCenterList != null && !atomManager.mInventoryDataCenterList.isEmpty()) {
                    List<InventoryDataCenter> inventoryDataCenterList = new ArrayList<>();
                    for (InventoryDataCenter datacenter : inventoryCountry.getDataCentersMapping()) {
                        // Ids are matched with equals on non-null candidates; mapped ids with no
                        // match are skipped, so the result can be shorter than the mapping or even
                        // empty.
                        InventoryDataCenter inventoryDataCenter = Linq.stream(atomManager.mInventoryDataCenterList).where(candidate -> candidate != null && candidate.getId() != null && candidate.getId().equals(datacenter.getId())).firstOrNull();
                        if (inventoryDataCenter != null) {
                            // A new object is built per match with id, name, ping address, host
                            // name and response time; the reachable flag is not copied, and the
                            // shared list entry itself is not returned.
                            InventoryDataCenter dataCenter = new InventoryDataCenter();
                            dataCenter.setId(inventoryDataCenter.getId());
                            dataCenter.setName(inventoryDataCenter.getName());
                            dataCenter.setPingIpAddress(inventoryDataCenter.getPingIpAddress());
                            dataCenter.setHostName(inventoryDataCenter.getHostName());
                            dataCenter.setResponseTime(inventoryDataCenter.getResponseTime());
                            inventoryDataCenterList.add(dataCenter);
                        }
                    }
                    // Null, not an empty list, is returned when the country, its mapping or the
                    // data center list is missing.
                    return inventoryDataCenterList;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets data centers by city id.
     *
     * @param cityId the city id
     * @return the data centers by city id
     */
    List<InventoryDataCenter> getDataCentersByCityId(int cityId) {
        try {
            // Same as the country slug version, except the city is looked up by id and its mapping
            // holds InventoryDataCenterMap entries.
            InventoryCity inventoryCity = getInventoryCityFromInventoryByCityId(atomManager.mCityInventoryList, cityId);
            if (inventoryCity != null && atomManager.mInventoryDataCenterList != null) {

                if (inventoryCity.getDataCentersMapping() != null && atomManager.mInventoryDataCenterList != null && !atomManager.mInventoryDataCenterList.isEmpty()) {
                    List<InventoryDataCenter> inventoryDataCenterList = new ArrayList<>();
                    for (InventoryDataCenterMap datacenter : inventoryCity.getDataCentersMapping()) {
                        InventoryDataCenter inventoryDataCenter = Linq.stream(atomManager.mInventoryDataCenterList).where(candidate -> candidate != null && candidate.getId() != null && candidate.getId().equals(datacenter.getId())).firstOrNull();
                        if (inventoryDataCenter != null) {
                            InventoryDataCenter dataCenter = new InventoryDataCenter();
                            dataCenter.setId(inventoryDataCenter.getId());
                            dataCenter.setName(inventoryDataCenter.getName());
                            dataCenter.setPingIpAddress(inventoryDataCenter.getPingIpAddress());
                            dataCenter.setHostName(inventoryDataCenter.getHostName());
                            dataCenter.setResponseTime(inventoryDataCenter.getResponseTime());
                            inventoryDataCenterList.add(dataCenter);
                        }
                    }
                    return inventoryDataCenterList;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets protocol from inventory protocol.
     *
     * @param inventoryProtocol the inventory protocol
     * @return the protocol from inventory protocol
     */
    private Protocol getProtocolFromInventoryProtocol(InventoryProtocol inventoryProtocol) {
        try {
            if (inventoryProtocol != null) {

                Protocol protocol = new Protocol();

                if(inventoryProtocol.getProtocol() != null){
                    protocol.setProtocol(inventoryProtocol.getProtocol());
                }
                protocol.setName(inventoryProtocol.getName());
                protocol.setMultiportRange(inventoryProtocol.getMultiportRange());

                // The multiport flag is numeric; only 1 turns it on.
                if (inventoryProtocol.isMultiPort() == 1) {
                    protocol.setMultiport(true);
                }
                // Copied as is; the smart connect lookup uses it as the port only when non-null
                // and positive.
                protocol.setDefaultPortNumber(inventoryProtocol.getDefaultPortNumber());
                return protocol;

            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory smart connect from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory smart connect from inventory
     */
    List<InventorySmartConnect> getInventorySmartConnectFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getSmartConnect() != null) {
                return inventoryBody.getSmartConnect();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets smart connect from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the smart connect from inventory
     */
    List<InventorySmartConnect> getSmartConnectFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getSmartConnect() != null) {
                // Returns the same list as getInventorySmartConnectFromInventory, with no
                // filtering or conversion.
                return inventoryBody.getSmartConnect();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory acknowledgment servers from inventory.
     *
     * @param inventoryBody the inventory body
     * @return the inventory acknowledgment servers from inventory
     */
    List<InventoryAcknowledgementServer> getInventoryAcknowledgmentServersFromInventory(InventoryBody inventoryBody) {
        try {
            if (inventoryBody != null && inventoryBody.getAcknowledgementServer() != null) {
                return inventoryBody.getAcknowledgementServer();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Gets inventory data centers.
     *
     * @param inventoryResponse the inventory response
     * @return the inventory data centers
     */
    List<DataCenter> getDataCentersFromLocal(InventoryResponse inventoryResponse) {
        try {
            // Only id, name, host name and ping address are copied; reachable and response time
            // stay at the DataCenter defaults. A null response throws inside the try and yields
            // null.
            if (inventoryResponse.getBody() != null && inventoryResponse.getBody().getDataCenters() != null && inventoryResponse.getBody().getDataCenters() != null) {
                List<DataCenter> dataCenterList = new ArrayList<>();
                for (InventoryDataCenter iDataCenter : inventoryResponse.getBody().getDataCenters()) {
                    DataCenter dataCenter = new DataCenter();
                    dataCenter.setId(iDataCenter.getId());
                    dataCenter.setName(iDataCenter.getName());
                    dataCenter.setHostName(iDataCenter.getHostName());
                    dataCenter.setPingIpAddress(iDataCenter.getPingIpAddress());
                    dataCenterList.add(dataCenter);
                }
                return dataCenterList;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Populate servers from local country.
     */
    void populateServersFromLocalCountry(Country country, Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, Queue<Server> serverQueue) {
        // The counter restarts from the queue's current length, so entries already in the queue
        // count toward the cap of six.
        size = serverQueue.size();
        if (atomManager.mCountryInventoryList != null) {
            // Each protocol gives at most one server, built from the first DNS entry of the
            // country's mapping; a null result adds nothing and does not stop the later protocols.
            Server primaryServer = getServerForDNSDialingFromInventoryCountry(atomManager.mCountryInventoryList, atomManager.mOvpnConfigurationList, country, primaryProtocol);
            if (primaryServer != null) {
                serverQueue.add(primaryServer);
                size++;
            }
            // Worked example: a queue already holding four servers reaches six after primary and
            // secondary are added, so the tertiary lookup and the IP-based entries are skipped.
            if (isServerQueCompletelyFilled()) return;

            Server secondaryServer = null;
            if (secondaryProtocol != null) {
                secondaryServer = getServerForDNSDialingFromInventoryCountry(atomManager.mCountryInventoryList, atomManager.mOvpnConfigurationList, country, secondaryProtocol);
                if (secondaryServer != null) {
                    serverQueue.add(secondaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            Server tertiaryServer = null;
            if (tertiaryProtocol != null) {
                tertiaryServer = getServerForDNSDialingFromInventoryCountry(atomManager.mCountryInventoryList, atomManager.mOvpnConfigurationList, country, tertiaryProtocol);
                if (tertiaryServer != null) {
                    serverQueue.add(tertiaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            // The three DNS servers, null ones included, are handed on so each found one can also
            // be queued under the host its asynchronous lookup returns.
            populateServersWithIPFromLocal(primaryServer, secondaryServer, tertiaryServer);

        }
    }

    /**
     * Check Is server Que completely filled.
     *
     */
    private boolean isServerQueCompletelyFilled() {
        // True only when the count equals six exactly; a count of seven or more returns false.
        if (size == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check Is ikev2 DNS exist in any file from offline data
     *
     */
    boolean isIkevDNSExistInLocalData(String dns, Protocol protocol) {
        try {
            // Sources are checked in a fixed order, smart connect, countries, cities, channels,
            // and the first hit returns true; an exception thrown by the smart connect check ends
            // the search with false.
            if (isIKevDNSExistInSmartConnect(dns, protocol)) {
                return true;
            }
            if (isIKevDNSExistInCountry(dns, protocol)) {
                return true;
            }
            if (isIKevDNSExistInCity(dns, protocol)) {
                return true;
            }
            if (isIKevDNSExistInChannel(dns, protocol)) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Matches whatever protocol is passed in, comparing the DNS name case-insensitively and the
     * protocol name exactly over localFileData's smart connect list. It has no try block, so a
     * missing localFileData or body throws to the caller.
     */
    boolean isIKevDNSExistInSmartConnect(String dns, Protocol protocol) {
        if (getLocalFileData().getBody().getSmartConnect() != null) {
            InventorySmartConnect inventorySmartConnect = Linq.stream(getLocalFileData().getBody().getSmartConnect())
                    .where(new Predicate<InventorySmartConnect>() {
                        @Override
                        public boolean apply(InventorySmartConnect element) {
                            if (element != null && element.getDns() != null && element.getProtocol()
                                    != null && element.getDns().equalsIgnoreCase(dns) && element.getProtocol()
                                    .equals(protocol.getProtocol())) {
                                return true;
                            }
                            return false;
                        }
                    }).firstOrNull();
            if (inventorySmartConnect != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans each country's mapping for the protocol, then its DNS entries by case-insensitive
     * name, reading localFileData rather than atomManager's lists.
     */
    private boolean isIKevDNSExistInCountry(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getCountries() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getCountries().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody().getCountries().get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(protocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Same scan as the country check, over localFileData's cities.
     */
    private boolean isIKevDNSExistInCity(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getCities() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getCities().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody().getCities().get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(protocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Same scan as the country check, over localFileData's channels.
     */
    private boolean isIKevDNSExistInChannel(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getChannels() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getChannels().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody().getChannels().get(i).getProtocolMapping())
                            .where(inv -> inv.getProtocol().equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns = Linq.stream(protocolMap.getDns())
                                .where(inv -> inv.getName().equalsIgnoreCase(dns))
                                .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Fetch servers with Ip and adding them in Que from local inventory.
     *
     * @param primaryServer
     * @param secondaryServer
     * @param tertiaryServer
     */
    private void populateServersWithIPFromLocal(Server primaryServer, Server secondaryServer, Server tertiaryServer) {

        // Each non-null DNS server is copied and the copy sent to an asynchronous lookup; in unit
        // tests the lookup is skipped, so nothing more is queued.
        if (primaryServer != null) {
            Server localPrimaryServer = buildServerForIP(primaryServer);
            if (localPrimaryServer != null && (!Common.isJUnitTest())) {
                buildServerWithIp(localPrimaryServer);
            }
        }
        // These checks see only the counts from callbacks that have already run, since
        // setServerHost advances size later from the lookup callback.
        if (isServerQueCompletelyFilled()) return;

        if (secondaryServer != null) {
            Server localSecondaryServer = buildServerForIP(secondaryServer);
            if (localSecondaryServer != null && (!Common.isJUnitTest())) {
                buildServerWithIp(localSecondaryServer);
            }
        }
        if (isServerQueCompletelyFilled()) return;

        if (tertiaryServer != null) {
            Server localTertiaryServer = buildServerForIP(tertiaryServer);
            if (localTertiaryServer != null && (!Common.isJUnitTest())) {
                buildServerWithIp(localTertiaryServer);
            }
        }
    }

    /**
     * Fetching Ip for local server.
     *
     * @param server local server which we need to create DNS dialing(server with IP).
     */
    private void buildServerWithIp(Server server) {
        // The callback hands the result to setServerHost, which overwrites the copy's host and
        // queues it on atomManager.mServerQueue; the server already queued under its DNS name is
        // left unchanged.
        new GetIPTask.GetIPTaskAsyncTask(server, host -> setServerHost(server, host)).execute();
    }

    //DNS Dial

    /**
     * Method to build DNS dialing for local server.
     *
     * @param server
     */
    Server buildServerForIP(Server server) {
        try {
            if (server != null) {

                // A fresh Server is returned so the asynchronous host rewrite cannot touch the
                // server already queued; every dialing field is carried over and the speed test
                // method is set to the local code.
                Server dnsServer = new Server();
                dnsServer.setHost(server.getHost());
                dnsServer.setConfigurationVersion(server.getConfigurationVersion());
                dnsServer.setConfiguration(server.getConfiguration());
                dnsServer.setProtocol(server.getProtocol());
                dnsServer.setMultiPort(server.getMultiPort());
                dnsServer.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                dnsServer.setAcknowledgementServer(server.getAcknowledgementServer());
                dnsServer.setPortNumber(server.getPortNumber());

                return dnsServer;
            }
        } catch (Exception ex) {

        }
        return null;

    }

    /**
     * Adding servers for the channel from local inventory to the queue.
     */
    void populateServersFromLocalChannel(Channel channel, Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, Queue<Server> serverQueue) {
        // The protocols are tried in parameter order, primary then secondary then tertiary, with
        // the same cap of six as the country fill.
        size = serverQueue.size();
        // A missing channel inventory list adds nothing, leaving size equal to the queue's length.
        if (atomManager.mChannelInventoryList != null) {
            // Channel servers take their acknowledgement server from atomManager's shared list,
            // unlike country and city servers.
            Server primaryServer = getServerForDNSDialingFromInventoryChannel(atomManager.mChannelInventoryList, atomManager.mOvpnConfigurationList, channel, primaryProtocol);
            if (primaryServer != null) {
                serverQueue.add(primaryServer);
                size++;
            }
            if (isServerQueCompletelyFilled()) return;

            Server secondaryServer = null;
            if (secondaryProtocol != null) {
                secondaryServer = getServerForDNSDialingFromInventoryChannel(atomManager.mChannelInventoryList, atomManager.mOvpnConfigurationList, channel, secondaryProtocol);
                if (secondaryServer != null) {
                    serverQueue.add(secondaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            Server tertiaryServer = null;
            if (tertiaryProtocol != null) {
                tertiaryServer = getServerForDNSDialingFromInventoryChannel(atomManager.mChannelInventoryList, atomManager.mOvpnConfigurationList, channel, tertiaryProtocol);
                if (tertiaryServer != null) {
                    serverQueue.add(tertiaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            populateServersWithIPFromLocal(primaryServer, secondaryServer, tertiaryServer);

        }
    }

    /**
     * Adding servers for the city from local inventory to the queue.
     */
    void populateServersFromLocalCity(City city, Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, Queue<Server> serverQueue) {
        // Same cap and order as the country fill, with size restarted from the queue's length.
        size = serverQueue.size();
        if (atomManager.mCityInventoryList != null) {
            // City matching compares ids with ==, and only the first DNS entry of the protocol
            // mapping is used.
            Server primaryServer = getServerForDNSDialingFromInventoryCity(atomManager.mCityInventoryList, atomManager.mOvpnConfigurationList, city, primaryProtocol);
            if (primaryServer != null) {
                serverQueue.add(primaryServer);
                size++;
            }
            if (isServerQueCompletelyFilled()) return;

            Server secondaryServer = null;
            if (secondaryProtocol != null) {
                secondaryServer = getServerForDNSDialingFromInventoryCity(atomManager.mCityInventoryList, atomManager.mOvpnConfigurationList, city, secondaryProtocol);
                if (secondaryServer != null) {
                    serverQueue.add(secondaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            Server tertiaryServer = null;
            if (tertiaryProtocol != null) {
                tertiaryServer = getServerForDNSDialingFromInventoryCity(atomManager.mCityInventoryList, atomManager.mOvpnConfigurationList, city, tertiaryProtocol);
                if (tertiaryServer != null) {
                    serverQueue.add(tertiaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            populateServersWithIPFromLocal(primaryServer, secondaryServer, tertiaryServer);

        }
    }

    /**
     * Adding smart connect from local inventory file.
     */
    void populateServersFromLocalSmartConnect(List<SmartConnectTag> smartConnectTags, Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, Queue<Server> serverQueue) {
        size = serverQueue.size();
        // Tags become strings through toString, the same way isSmartConnectServerExist prepares
        // them; a null tag list means no tag filter.
        List<String> stringTags = new ArrayList<>();
        if (smartConnectTags != null) {
            for (int i = 0; i < smartConnectTags.size(); i++) {
                stringTags.add(smartConnectTags.get(i).toString());
            }
        }

        // Unlike isSmartConnectServerExist, an empty but non-null smart connect list still runs
        // the lookups, which then find nothing.
        if (atomManager.mSmartConnectInventoryList != null) {
            // Each protocol picks the first smart connect entry whose tags include all requested
            // ones, so the primary and secondary servers can come from different entries.
            Server primaryServer = getServerForDNSDialingFromInventorySmartConnect(atomManager.mSmartConnectInventoryList, atomManager.mOvpnConfigurationList, stringTags, primaryProtocol);
            if (primaryServer != null) {
                serverQueue.add(primaryServer);
                size++;
            }
            if (isServerQueCompletelyFilled()) return;

            Server secondaryServer = null;
            if (secondaryProtocol != null) {
                secondaryServer = getServerForDNSDialingFromInventorySmartConnect(atomManager.mSmartConnectInventoryList, atomManager.mOvpnConfigurationList, stringTags, secondaryProtocol);
                if (secondaryServer != null) {
                    serverQueue.add(secondaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            Server tertiaryServer = null;
            if (tertiaryProtocol != null) {
                tertiaryServer = getServerForDNSDialingFromInventorySmartConnect(atomManager.mSmartConnectInventoryList, atomManager.mOvpnConfigurationList, stringTags, tertiaryProtocol);
                if (tertiaryServer != null) {
                    serverQueue.add(tertiaryServer);
                    size++;
                }
            }
            if (isServerQueCompletelyFilled()) return;

            populateServersWithIPFromLocal(primaryServer, secondaryServer, tertiaryServer);

        }
    }

    /**
     * Fetch Remote Config data.
     *
     * @param remoteConfigData remote config data
     */
     void populateRemoteConfig(RemoteConfigResponse remoteConfigData) {
        try {
            if (remoteConfigData != null) {
                // Only stores the response; a null argument changes nothing.
                setRemoteConfigData(remoteConfigData);

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Gets remote config data.
     *
     * @param inventoryFileData the remote config file data
     */
     RemoteConfigResponse getRemoteConfigData(String inventoryFileData) {
        try {

            Moshi moshi = new Moshi.Builder().build();
            Type type = Types.newParameterizedType(RemoteConfigResponse.class);
            JsonAdapter<RemoteConfigResponse> jsonAdapter = moshi.adapter(type);

            RemoteConfigResponse remoteConfigResponse = jsonAdapter.fromJson(inventoryFileData);
            // A successful parse is stored immediately as well as returned, so the callers'
            // following set call stores the same object again.
            if (remoteConfigResponse != null) {
                setRemoteConfigData(remoteConfigResponse);

                return remoteConfigResponse;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    RemoteConfigResponse getRemoteConfigData() {
        return remoteConfigData;
    }

    void setRemoteConfigData(RemoteConfigResponse remoteConfigData) {
        this.remoteConfigData = remoteConfigData;
    }

    /**
     * Refreshes atomManager.mProtocolInventoryList from the given response when it has protocols
     * and returns that manager list, so a response without protocols returns whatever the manager
     * held before. There is no try block, so a null argument throws.
     */
    List<InventoryProtocol> getLocalProtocolList(InventoryResponse localFileData) {
        if (localFileData.getBody() != null && localFileData.getBody().getProtocols() != null) {
            atomManager.mProtocolInventoryList = localFileData.getBody().getProtocols();
        }
        return atomManager.mProtocolInventoryList;
    }

    /**
     * Build protocol switch.
     *
     * @param vpnProperties the vpn properties
     */
    void buildProtocolSwitch(VPNProperties vpnProperties) {
        // With protocol switch enabled, the user's secondary and tertiary are used only if they
        // add a second distinct protocol; otherwise the inventory's switch list for the primary
        // supplies them.
        if (vpnProperties.isProtocolSwitchEnabled()) {
            List<Protocol> savedProtocolList = new ArrayList<>();

            savedProtocolList.add(vpnProperties.getProtocol());
            if (vpnProperties.getSecondaryProtocol() != null) {
                // Inserting at index 1 and then 2 behaves as appending, since the list holds
                // exactly one and then two entries before each insert; null placeholders keep the
                // three slots fixed.
                savedProtocolList.add(1, vpnProperties.getSecondaryProtocol());
            } else {
                savedProtocolList.add(1, null);
            }
            if (vpnProperties.getTertiaryProtocol() != null) {
                savedProtocolList.add(2, vpnProperties.getTertiaryProtocol());
            } else {
                savedProtocolList.add(2, null);
            }
            // The list always has three slots because absent protocols are stored as null
            // placeholders, which are left out of the distinct entries. A primary alone, or
            // repeated as both secondary and tertiary (the same object), collapses to one entry,
            // which sends the decision to buildLocalProtocolSwitch.
            List<Protocol> filteredProtocolList = Linq.stream(savedProtocolList)
                    .where(protocol -> protocol != null)
                    .distinct()
                    .toList();

            // Both local fallbacks are cleared first so values from an earlier call cannot survive
            // when the new settings do not replace them.
            atomManager.setLocalSecondaryProtocol(null);
            atomManager.setLocalTertiaryProtocol(null);

            if (filteredProtocolList != null && filteredProtocolList.size() > 1) {

                // Example: primary UDP with secondary TCP gives two distinct entries, so TCP
                // becomes the local secondary and the local tertiary stays cleared when none is
                // set.
                if (vpnProperties.getSecondaryProtocol() != null) {
                    atomManager.setLocalSecondaryProtocol(vpnProperties.getSecondaryProtocol());
                }

                if (vpnProperties.getTertiaryProtocol() != null) {
                    atomManager.setLocalTertiaryProtocol(vpnProperties.getTertiaryProtocol());
                }
            } else {
                // Example: primary UDP alone, or with the same UDP object repeated in the other
                // slots, leaves one distinct entry, so the switch targets are read from the
                // inventory entry for UDP.
                buildLocalProtocolSwitch(vpnProperties.getProtocol());
            }
        } else {

            // With switch disabled nothing is cleared first: non-null user protocols are copied,
            // and a null one leaves the previous local value in place.
            if (vpnProperties.getSecondaryProtocol() != null) {
                atomManager.setLocalSecondaryProtocol(vpnProperties.getSecondaryProtocol());
            }

            if (vpnProperties.getTertiaryProtocol() != null) {
                atomManager.setLocalTertiaryProtocol(vpnProperties.getTertiaryProtocol());
            }
        }
    }

    /**
     * Build local protocol switch.
     *
     * @param currentProtocol the current protocol
     */
    private void buildLocalProtocolSwitch(Protocol currentProtocol) {
        // Reads the raw inventory protocols from atomManager, so populateInventoryFromLocal or
        // getLocalProtocolList must have filled them; with none, or with no current protocol,
        // nothing changes.
        List<InventoryProtocol> inventoryProtocolList = atomManager.mProtocolInventoryList;
        if (inventoryProtocolList != null) {
            if (currentProtocol != null) {
                setProtocolSwitchFromLocalProtocolsList(currentProtocol, inventoryProtocolList);
            }
        }
    }

    /**
     * Sets protocol switch from local protocols list.
     *
     * @param currentProtocol  the current protocol
     * @param inventoryData the inventory data
     */
    private void setProtocolSwitchFromLocalProtocolsList(Protocol currentProtocol, List<InventoryProtocol> inventoryData) {
        if (inventoryData == null) {
            return;
        }
        // Finds the inventory entry whose protocol name equals the current one; its protocol
        // switch list supplies the secondary from index 0 and the tertiary from index 1.
        InventoryProtocol inventoryProtocol = Linq.stream(inventoryData)
                .where(ip -> ip.getProtocol().equals(currentProtocol.getProtocol()))
                .firstOrNull();
        if (inventoryProtocol != null && inventoryProtocol.getProtocolSwitch() != null) {
            if (inventoryProtocol.getProtocolSwitch().size() > 0) {
                InventoryProtocolSwitch inventoryProtocolSwitch = inventoryProtocol.getProtocolSwitch().get(0);
                Protocol primarySwitch = null;
                // A switch target is accepted only if atomManager calls it Android-supported and a
                // protocol of that name exists in atomManager's protocol list; otherwise it is
                // treated as absent.
                if (currentProtocol != null && atomManager.getProtocolList() != null && inventoryProtocolSwitch != null && atomManager.isAndroidSupportedProtocol(inventoryProtocolSwitch.getProtocol())) {
                    if (inventoryProtocolSwitch.getProtocol() != null) {
                        primarySwitch = Linq.stream(atomManager.getProtocolList())
                                .where(ps -> ps.getProtocol().equals(inventoryProtocolSwitch.getProtocol()))
                                .firstOrNull();
                    }
                }
                if (primarySwitch != null) {

                    // The chosen protocol goes to atomManager's local secondary and, when
                    // VPNProperties exists, to its secondary as well.
                    atomManager.setLocalSecondaryProtocol(primarySwitch);

                    if (atomManager.getVPNProperties() != null) {
                        atomManager.getVPNProperties().setSecondaryProtocol(primarySwitch);
                    }

                } else {
                    // An unusable first switch clears the VPNProperties secondary, which lets the
                    // second switch move up into that slot below.
                    atomManager.getVPNProperties().setSecondaryProtocol(null);
                }
            }

            if (inventoryProtocol.getProtocolSwitch().size() > 1) {
                InventoryProtocolSwitch inventoryProtocolSwitch = inventoryProtocol.getProtocolSwitch().get(1);
                Protocol secondarySwitch = null;
                if (currentProtocol != null && atomManager.getProtocolList() != null && inventoryProtocolSwitch != null && atomManager.isAndroidSupportedProtocol(inventoryProtocolSwitch.getProtocol())) {
                    if (inventoryProtocolSwitch.getProtocol() != null) {
                        secondarySwitch = Linq.stream(atomManager.getProtocolList())
                                .where(ss -> ss.getProtocol().equals(inventoryProtocolSwitch.getProtocol()))
                                .firstOrNull();
                    }
                }

                if (secondarySwitch != null) {
                    atomManager.setLocalTertiaryProtocol(secondarySwitch);

                    if (atomManager.getVPNProperties() != null) {

                        // Worked example: an unsupported first switch followed by TCP clears the
                        // secondary above, so TCP becomes the VPNProperties secondary and its
                        // tertiary is nulled, while atomManager's local tertiary still holds TCP.
                        if (atomManager.getVPNProperties().getSecondaryProtocol() == null) {
                            atomManager.getVPNProperties().setSecondaryProtocol(secondarySwitch);
                            //set tertiary protocol switch as null if secondary protocol == null
                            atomManager.getVPNProperties().setTertiaryProtocol(null);


                        } else {
                            // Example: switch list TCP then IKEV, both supported, leaves
                            // VPNProperties with secondary TCP and tertiary IKEV, matching the
                            // local values.
                            atomManager.getVPNProperties().setTertiaryProtocol(secondarySwitch);

                        }
                    }
                } else {
                    // An unusable second switch clears only the VPNProperties tertiary;
                    // atomManager's local tertiary keeps its earlier value, which
                    // buildProtocolSwitch has already cleared on its path here.
                    atomManager.getVPNProperties().setTertiaryProtocol(null);

                }
            } else {
                // if inventory doesn't have protocol switch array size greater than 1. set tertiary protocol switch to null
                atomManager.setLocalTertiaryProtocol(null);
                // An empty switch list also ends here, so the secondary values stay as they were
                // while both tertiary values are cleared.
                if (atomManager.getVPNProperties() != null) {
                    atomManager.getVPNProperties().setTertiaryProtocol(null);
                }

            }
        }
    }
}
