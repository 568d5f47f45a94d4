/*
 * Holds one process-wide record of the current VPN connection: dial settings, chosen server and
 * protocol, timings and session figures, and the flags set when a connection is cancelled or
 * disconnected. getConnectionDetails builds it lazily. When AtomManager is present with persisting
 * turned on, it replaces the new record with the copy saved under the key "ConnectionDetails" if
 * that copy's reseller id matches. setConnectionDetails swaps the record and writes it back the
 * same way. The field setters change only memory, so a change reaches storage only through a later
 * setConnectionDetails or saveConnectionDetails call.
 */
package com.lorrovia.sdk.android;

import android.text.TextUtils;

import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

public class ConnectionDetails {
    /**
     * Shared instance, null until the first getConnectionDetails call. setConnectionDetails
     * replaces it whole, so a reference held from before that call points at the old object, and
     * writes to it no longer reach the shared record.
     */
    private static ConnectionDetails connectionDetails;

    /**
     * Fields carrying both a Gson and a Moshi name are read and written under those snake_case
     * keys. Fields without such annotations are keyed by their own names.
     */
    @SerializedName("bandwidth")
    @Json(name = "bandwidth")
    private int bandwidth;
    private Channel channel;
    private City city;
    private int connectionAttempts;
    private String connectionMethod;
    private ConnectionType connectionType;
    @SerializedName("country")
    @Json(name = "country")
    private String country;
    @SerializedName("device_type")
    @Json(name = "device_type")
    private String deviceType;
    private int dialedPort;
    private String dialedServer;
    private String fastestServer1;
    private String fastestServer2;
    private String fastestServer3;
    private int fastestServerFindingApiCode;
    private String fastestServerFindingApiResponse;
    private String fastestServerFindingMethod;
    private ServerFilterType filterType;
    @SerializedName("ip_address")
    @Json(name = "ip_address")
    private String ipAddress;
    private boolean isAutomaticPortEnabled;
    private boolean isCancelled;
    private boolean isDialedWithMultiport;
    private boolean isDialedWithOptimization;
    private boolean isDialedWithRecommendedProtocol;
    private boolean isDialedWithSmartDialing;
    private boolean isDisconnectedFromNotification;
    private boolean isDisconnectedManually;
    private boolean isFilterEnabled;
    private boolean isFiltered;
    private boolean isLastConnectionWasUTB;
    private boolean isMultiportEnabled;
    private boolean isOptimizationEnabled;
    private boolean isRecommendedProtocolEnabled;
    /**
     * Package-private rather than private, so classes in this package can read or write it
     * directly as well as through isReconnecting and setReconnecting.
     */
    boolean isReconnecting;
    private boolean isSmartDialingEnabled;
    private boolean isSplitTunnelingEnabled;
    private boolean isUseFailoverEnabled;
    /**
     * Not set by the constructor, so it stays null until setRecommendedProtocol is called.
     */
    private Protocol recommendedProtocol;
    private int manualPort;
    private String nasIdentifier;
    private String OVPNConfigVersion;
    /** Saved whole with the details; the last-connection API sends only the slug, under "protocol". */
    @SerializedName("dialed_protocol")
    private Protocol protocol;
    /**
     * Holds only the slug string. getProtocol turns it into a Protocol object when protocol itself
     * is null.
     */
    @SerializedName("protocol")
    @Json(name = "protocol")
    private String protocolSlug;
    private String PSK;
    private int resellerId;
    private String selectedProtocolName;
    private String serverAddress;
    private String serverIP;
    private String serverType;
    @SerializedName("session_duration")
    @Json(name = "session_duration")
    private int sessionDuration;
    private String sessionId;
    private double timeElapsedSinceConnect;
    private double timeTakenToConnectServer;
    private double timeTakenToFindFastestServer;
    private double timeTakenToGenerateUser;
    /**
     * Not set by the constructor, so it starts at 0. getSessionDuration falls back to it only when
     * sessionDuration is 0 and this value is positive.
     */
    private int totalSessionLength;
    private double totalTimeTakenToConnect;
    @SerializedName("username")
    @Json(name = "username")
    private String username;
    private String UUID;

    /**
     * Starts every string at "" and every flag at false, with filterType INCLUDE, so most getters
     * return non-null defaults. bandwidth, totalSessionLength and isUseFailoverEnabled keep Java's
     * 0 or false, and channel, city, connectionType, protocol and recommendedProtocol stay null.
     * The constructor is package-private, so code outside the package gets an instance through
     * getConnectionDetails.
     */
    ConnectionDetails() {
        this.ipAddress = "";
        this.isDialedWithMultiport = false;
        this.isDialedWithOptimization = false;
        this.isDialedWithRecommendedProtocol = false;
        this.isDialedWithSmartDialing = false;
        this.connectionAttempts = 0;
        this.OVPNConfigVersion = "";
        this.dialedPort = 0;
        this.isCancelled = false;
        this.isDisconnectedManually = false;
        this.isOptimizationEnabled = false;
        this.isDialedWithOptimization = false;
        this.PSK = "";
        this.isMultiportEnabled = false;
        this.fastestServer1 = "";
        this.fastestServer2 = "";
        this.fastestServer3 = "";
        this.selectedProtocolName = "";
        this.fastestServerFindingApiCode = 0;
        this.timeTakenToGenerateUser = 0.0d;
        this.UUID = "";
        this.isSplitTunnelingEnabled = false;
        this.isAutomaticPortEnabled = false;
        this.manualPort = 0;
        this.resellerId = 0;
        this.isSmartDialingEnabled = false;
        this.isDialedWithSmartDialing = false;
        this.sessionId = "";
        this.isDisconnectedFromNotification = false;
        this.isReconnecting = false;
        this.dialedServer = "";
        this.isLastConnectionWasUTB = false;
        this.timeTakenToConnectServer = 0.0d;
        this.timeElapsedSinceConnect = 0.0d;
        this.nasIdentifier = "";
        this.filterType = ServerFilterType.INCLUDE;
        this.isFiltered = false;
        this.isFilterEnabled = false;
        this.isRecommendedProtocolEnabled = false;
        this.isDialedWithRecommendedProtocol = false;
        this.username = "";
        this.sessionDuration = 0;
        this.country = "";
        this.protocolSlug = "";
        this.timeTakenToFindFastestServer = 0.0d;
        this.totalTimeTakenToConnect = 0.0d;
        this.fastestServerFindingApiResponse = "";
        this.deviceType = "";
        this.serverAddress = "";
        this.serverType = "";
        this.fastestServerFindingMethod = "";
        this.connectionMethod = "";
        this.serverIP = "";
    }

    /**
     * Creates the shared record on the first call and, only on that call, tries to restore a saved
     * one. The saved text must be non-empty, must parse to an object, and must carry a matching
     * reseller id; otherwise the fresh default record is kept. Any exception while reading or
     * parsing is ignored and also leaves the defaults. Later calls return whatever the field holds
     * and never reload.
     */
    public static ConnectionDetails getConnectionDetails() {
        if (connectionDetails == null) {
            connectionDetails = new ConnectionDetails();
            if (AtomManager.getInstance() != null) {
                // The double negation means: go on only when atomConfig is non-null and
                // isPersistVPNDetails() returns true.
                if (!(AtomManager.getInstance().atomConfig == null || !AtomManager.getInstance().atomConfig.isPersistVPNDetails())) {
                    try {
                        String savedConnectionDetails = Common.getSaveData(AtomManager.getAppInstance(), "ConnectionDetails");
                        if (!TextUtils.isEmpty(savedConnectionDetails)) {
                            ConnectionDetails savedConnectionDetailsModel = Common.getObjectFromXStream(savedConnectionDetails);
                            // A record saved with reseller id 7 is dropped when AtomManager
                            // reports 9, so details from a different reseller are never reused.
                            if (savedConnectionDetailsModel != null && savedConnectionDetailsModel.getResellerId() == AtomManager.getInstance().getResellerId()) {
                                // Goes through setConnectionDetails, which also writes the
                                // restored record back to storage at once.
                                setConnectionDetails(savedConnectionDetailsModel);
                            }
                        }
                    } catch (Exception exception) {
                    }
                }
            }
        }
        return connectionDetails;
    }

    /**
     * Writes the current shared record, serialized by Common.getJSONByXStream, under the same
     * "ConnectionDetails" key that getConnectionDetails reads. It does nothing unless AtomManager
     * exists with a non-null atomConfig and persisting enabled. Any failure is swallowed, so the
     * caller gets no sign that the save did not happen.
     */
    static void saveConnectionDetails() {
        if (AtomManager.getInstance() != null) {
            if (!(AtomManager.getInstance().atomConfig == null || !AtomManager.getInstance().atomConfig.isPersistVPNDetails())) {
                try {
                    Common.saveData(AtomManager.getAppInstance(), "ConnectionDetails", Common.getJSONByXStream(connectionDetails));
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Replaces the shared record and then calls saveConnectionDetails. Passing null makes the next
     * getConnectionDetails build a fresh record and try the restore again.
     */
    static void setConnectionDetails(ConnectionDetails details) {
        connectionDetails = details;
        saveConnectionDetails();
    }

    public int getBandwidth() {
        return this.bandwidth;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public City getCity() {
        return this.city;
    }

    public int getConnectionAttempts() {
        return this.connectionAttempts;
    }

    /**
     * Returns "" instead of null, so callers need no null check.
     * getFastestServerFindingApiResponse and getOVPNConfigVersion do the same.
     */
    public String getConnectionMethod() {
        return !TextUtils.isEmpty(this.connectionMethod) ? this.connectionMethod : "";
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getCountry() {
        return this.country;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public int getDialedPort() {
        return this.dialedPort;
    }

    /**
     * Package-private, so only code in com.lorrovia.sdk.android can read the dialed server and the
     * three fastest-server slots below.
     */
    String getDialedServer() {
        return this.dialedServer;
    }

    String getFastestServer1() {
        return this.fastestServer1;
    }

    String getFastestServer2() {
        return this.fastestServer2;
    }

    String getFastestServer3() {
        return this.fastestServer3;
    }

    int getFastestServerFindingApiCode() {
        return this.fastestServerFindingApiCode;
    }

    public String getFastestServerFindingApiResponse() {
        return !TextUtils.isEmpty(this.fastestServerFindingApiResponse) ? this.fastestServerFindingApiResponse : "";
    }

    public String getFastestServerFindingMethod() {
        return this.fastestServerFindingMethod;
    }

    public ServerFilterType getFilterType() {
        return this.filterType;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    int getManualPort() {
        return this.manualPort;
    }

    public String getNasIdentifier() {
        return this.nasIdentifier;
    }

    public String getOVPNConfigVersion() {
        return !TextUtils.isEmpty(this.OVPNConfigVersion) ? this.OVPNConfigVersion : "";
    }

    String getPSK() {
        return this.PSK;
    }

    /**
     * Builds a Protocol when only protocolSlug is known. The slug becomes the protocol value, and
     * Common.getProtocolName turns it into the display name. The result is cached in protocol, so
     * later calls return the same object and a later change to protocolSlug no longer shows.
     * Returns null when both are unset or the slug is empty.
     */
    public Protocol getProtocol() {
        if (this.protocol == null && !TextUtils.isEmpty(this.protocolSlug)) {
            Protocol protocol = new Protocol();
            protocol.setProtocol(this.protocolSlug);
            protocol.setName(Common.getProtocolName(this.protocolSlug));
            this.protocol = protocol;
        }
        return this.protocol;
    }

    public Protocol getRecommendedProtocol() {
        return this.recommendedProtocol;
    }

    /**
     * Compared with AtomManager's reseller id when a saved record is restored.
     */
    int getResellerId() {
        return this.resellerId;
    }

    String getSelectedProtocolName() {
        return this.selectedProtocolName;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Returns "" when serverIP was set to null.
     */
    public String getServerIP() {
        return this.serverIP != null ? this.serverIP : "";
    }

    public String getServerType() {
        return this.serverType;
    }

    /**
     * Prefers sessionDuration and falls back to totalSessionLength only when sessionDuration is 0
     * and the total is positive. For example, 0 and 300 give 300, 120 and 300 give 120, and 0 and
     * 0 give 0.
     */
    public int getSessionDuration() {
        if (this.sessionDuration != 0 || this.totalSessionLength <= 0) {
            return this.sessionDuration;
        }
        return this.totalSessionLength;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public double getTimeElapsedSinceConnect() {
        return this.timeElapsedSinceConnect;
    }

    public double getTimeTakenToConnectServer() {
        return this.timeTakenToConnectServer;
    }

    public double getTimeTakenToFindFastestServer() {
        return this.timeTakenToFindFastestServer;
    }

    double getTimeTakenToGenerateUser() {
        return this.timeTakenToGenerateUser;
    }

    int getTotalSessionLength() {
        return this.totalSessionLength;
    }

    public double getTotalTimeTakenToConnect() {
        return this.totalTimeTakenToConnect;
    }

    String getUUID() {
        return this.UUID;
    }

    public String getUsername() {
        return this.username;
    }

    boolean isAutomaticPortEnabled() {
        return this.isAutomaticPortEnabled;
    }

    public boolean isCancelled() {
        return this.isCancelled;
    }

    public boolean isDialedWithMultiport() {
        return this.isDialedWithMultiport;
    }

    public boolean isDialedWithOptimization() {
        return this.isDialedWithOptimization;
    }

    public boolean isDialedWithRecommendedProtocol() {
        return this.isDialedWithRecommendedProtocol;
    }

    public boolean isDialedWithSmartDialing() {
        return this.isDialedWithSmartDialing;
    }

    boolean isDisconnectedFromNotification() {
        return this.isDisconnectedFromNotification;
    }

    public boolean isDisconnectedManually() {
        return this.isDisconnectedManually;
    }

    boolean isFilterEnabled() {
        return this.isFilterEnabled;
    }

    public boolean isFiltered() {
        return this.isFiltered;
    }

    boolean isLastConnectionWasUTB() {
        return this.isLastConnectionWasUTB;
    }

    boolean isMultiportEnabled() {
        return this.isMultiportEnabled;
    }

    boolean isOptimizationEnabled() {
        return this.isOptimizationEnabled;
    }

    public boolean isRecommendedProtocolEnabled() {
        return this.isRecommendedProtocolEnabled;
    }

    boolean isReconnecting() {
        return this.isReconnecting;
    }

    boolean isSmartDialingEnabled() {
        return this.isSmartDialingEnabled;
    }

    boolean isSplitTunnelingEnabled() {
        return this.isSplitTunnelingEnabled;
    }

    public boolean isUseFailoverEnabled() {
        return this.isUseFailoverEnabled;
    }

    void setAutomaticPortEnabled(boolean automaticPortEnabled) {
        this.isAutomaticPortEnabled = automaticPortEnabled;
    }

    /**
     * One of two public setters, callable from outside the package. Like the others it changes
     * only the in-memory record.
     */
    public void setCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }

    void setChannel(Channel channel) {
        this.channel = channel;
    }

    void setCity(City city) {
        this.city = city;
    }

    void setConnectionAttempts(int connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
    }

    void setConnectionMethod(String connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    void setCountry(String country) {
        this.country = country;
    }

    void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    void setDialedPort(int dialedPort) {
        this.dialedPort = dialedPort;
    }

    void setDialedServer(String dialedServer) {
        this.dialedServer = dialedServer;
    }

    void setDialedWithMultiport(boolean dialedWithMultiport) {
        this.isDialedWithMultiport = dialedWithMultiport;
    }

    /**
     * Optimization and smart dialing exclude each other, so setting this true also clears
     * isDialedWithSmartDialing. The nested call passes false, so it does not call back here and
     * the recursion stops after one step.
     */
    void setDialedWithOptimization(boolean dialedWithOptimization) {
        this.isDialedWithOptimization = dialedWithOptimization;
        if (dialedWithOptimization) {
            setDialedWithSmartDialing(false);
        }
    }

    void setDialedWithRecommendedProtocol(boolean dialedWithRecommendedProtocol) {
        this.isDialedWithRecommendedProtocol = dialedWithRecommendedProtocol;
    }

    /**
     * Mirror of setDialedWithOptimization. Calling setDialedWithOptimization(true) and then
     * setDialedWithSmartDialing(true) leaves smart dialing true and optimization false. Setting
     * false touches only this flag.
     */
    void setDialedWithSmartDialing(boolean dialedWithSmartDialing) {
        this.isDialedWithSmartDialing = dialedWithSmartDialing;
        if (dialedWithSmartDialing) {
            setDialedWithOptimization(false);
        }
    }

    void setDisconnectedFromNotification(boolean disconnectedFromNotification) {
        this.isDisconnectedFromNotification = disconnectedFromNotification;
    }

    void setDisconnectedManually(boolean disconnectedManually) {
        this.isDisconnectedManually = disconnectedManually;
    }

    void setFastestServer1(String fastestServer1) {
        this.fastestServer1 = fastestServer1;
    }

    void setFastestServer2(String fastestServer2) {
        this.fastestServer2 = fastestServer2;
    }

    void setFastestServer3(String fastestServer3) {
        this.fastestServer3 = fastestServer3;
    }

    void setFastestServerFindingApiCode(int fastestServerFindingApiCode) {
        this.fastestServerFindingApiCode = fastestServerFindingApiCode;
    }

    void setFastestServerFindingApiResponse(String fastestServerFindingApiResponse) {
        this.fastestServerFindingApiResponse = fastestServerFindingApiResponse;
    }

    void setFastestServerFindingMethod(String fastestServerFindingMethod) {
        this.fastestServerFindingMethod = fastestServerFindingMethod;
    }

    void setFilterEnabled(boolean filterEnabled) {
        this.isFilterEnabled = filterEnabled;
    }

    void setFilterType(ServerFilterType filterType) {
        this.filterType = filterType;
    }

    void setFiltered(boolean filtered) {
        this.isFiltered = filtered;
    }

    /**
     * The other public setter, reachable from outside the package.
     */
    public void setLastConnectionWasUTB(boolean lastConnectionWasUTB) {
        this.isLastConnectionWasUTB = lastConnectionWasUTB;
    }

    void setManualPort(int manualPort) {
        this.manualPort = manualPort;
    }

    void setMultiportEnabled(boolean multiportEnabled) {
        this.isMultiportEnabled = multiportEnabled;
    }

    void setNasIdentifier(String nasIdentifier) {
        this.nasIdentifier = nasIdentifier;
    }

    void setOVPNConfigVersion(String OVPNConfigVersion) {
        this.OVPNConfigVersion = OVPNConfigVersion;
    }

    void setOptimizationEnabled(boolean optimizationEnabled) {
        this.isOptimizationEnabled = optimizationEnabled;
    }

    void setPSK(String PSK) {
        this.PSK = PSK;
    }

    /**
     * A Protocol set here takes precedence over protocolSlug in getProtocol. Setting null lets
     * getProtocol rebuild one from the slug on its next call.
     */
    void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    void setRecommendedProtocol(Protocol recommendedProtocol) {
        this.recommendedProtocol = recommendedProtocol;
    }

    void setRecommendedProtocolEnabled(boolean recommendedProtocolEnabled) {
        this.isRecommendedProtocolEnabled = recommendedProtocolEnabled;
    }

    void setReconnecting(boolean reconnecting) {
        this.isReconnecting = reconnecting;
    }

    void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    void setSelectedProtocolName(String selectedProtocolName) {
        this.selectedProtocolName = selectedProtocolName;
    }

    void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * A non-zero value here hides totalSessionLength in getSessionDuration.
     */
    void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    void setSmartDialingEnabled(boolean smartDialingEnabled) {
        this.isSmartDialingEnabled = smartDialingEnabled;
    }

    void setSplitTunnelingEnabled(boolean splitTunnelingEnabled) {
        this.isSplitTunnelingEnabled = splitTunnelingEnabled;
    }

    void setTimeElapsedSinceConnect(double timeElapsedSinceConnect) {
        this.timeElapsedSinceConnect = timeElapsedSinceConnect;
    }

    void setTimeTakenToConnectServer(double timeTakenToConnectServer) {
        this.timeTakenToConnectServer = timeTakenToConnectServer;
    }

    void setTimeTakenToFindFastestServer(double timeTakenToFindFastestServer) {
        this.timeTakenToFindFastestServer = timeTakenToFindFastestServer;
    }

    void setTimeTakenToGenerateUser(double timeTakenToGenerateUser) {
        this.timeTakenToGenerateUser = timeTakenToGenerateUser;
    }

    /**
     * Read through getSessionDuration only while sessionDuration is 0.
     */
    void setTotalSessionLength(int totalSessionLength) {
        this.totalSessionLength = totalSessionLength;
    }

    void setTotalTimeTakenToConnect(double totalTimeTakenToConnect) {
        this.totalTimeTakenToConnect = totalTimeTakenToConnect;
    }

    void setUUID(String UUID) {
        this.UUID = UUID;
    }

    void setUseFailoverEnabled(boolean useFailoverEnabled) {
        this.isUseFailoverEnabled = useFailoverEnabled;
    }

    void setUsername(String username) {
        this.username = username;
    }
}
