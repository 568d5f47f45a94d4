/*
 * A mutable server record that Gson fills from a reply and that callers may also build or adjust
 * through the setters. The copy constructor lets a caller change a copy while the original stays
 * untouched. The NAS identifier and the filter flag have no setters, so only parsing or copying
 * sets them.
 */
package com.lorrovia.sdk.android.data.model.speedtest;

import com.google.gson.annotations.SerializedName;

/**
 * One VPN server to dial, from the speed-test reply or built from the local inventory.
 */
public class Server {

    @SerializedName("host")
    private String host;

    @SerializedName("protocol")
    private String protocol;

    /**
     * Kept as the String the reply sends; nothing here checks that it is numeric.
     */
    @SerializedName("port_number")
    private String portNumber;

    /**
     * Stays the raw int from is_multiport, 0 when the key is missing; this class gives other
     * values no meaning.
     */
    @SerializedName("is_multiport")
    private int multiPort;

    @SerializedName("speed_test_method")
    private String speedTestMethod;

    @SerializedName("server_type")
    private String serverType;

    @SerializedName("configuration")
    private String configuration;

    @SerializedName("configuration_version")
    private String configurationVersion;

    @SerializedName("acknowledgement_server")
    private String acknowledgementServer;

    @SerializedName("nas_identifier")
    private String nasIdentifier;

    /**
     * False when the reply omits the key; no setter changes it afterwards.
     */
    @SerializedName("filter_success")
    private boolean filterSuccess;

    /**
     * Needed because declaring the copy constructor removes Java's implicit no-arg constructor; it
     * leaves every field null, 0 or false.
     */
    public Server() {
    }

    /**
     * Every field is a String or a primitive, so this copy shares nothing mutable with the source.
     * A field added to the class must also be added here, or copies drop it. Passing a null server
     * throws NullPointerException.
     */
    public Server(Server server) {
        host = server.host;
        protocol = server.protocol;
        portNumber = server.portNumber;
        multiPort = server.multiPort;
        speedTestMethod = server.speedTestMethod;
        serverType = server.serverType;
        configuration = server.configuration;
        configurationVersion = server.configurationVersion;
        acknowledgementServer = server.acknowledgementServer;
        nasIdentifier = server.nasIdentifier;
        filterSuccess = server.filterSuccess;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public int getMultiPort() {
        return multiPort;
    }

    public void setMultiPort(int multiPort) {
        this.multiPort = multiPort;
    }

    public String getSpeedTestMethod() {
        return speedTestMethod;
    }

    public void setSpeedTestMethod(String speedTestMethod) {
        this.speedTestMethod = speedTestMethod;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public String getConfigurationVersion() {
        return configurationVersion;
    }

    public void setConfigurationVersion(String configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    public String getAcknowledgementServer() {
        return acknowledgementServer;
    }

    public void setAcknowledgementServer(String acknowledgementServer) {
        this.acknowledgementServer = acknowledgementServer;
    }

    public String getNasIdentifier() {
        return nasIdentifier;
    }

    public boolean isFilterSuccess() {
        return filterSuccess;
    }
}
