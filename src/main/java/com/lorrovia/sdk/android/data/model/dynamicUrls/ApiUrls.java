/*
 * Holds one set of API base URLs and endpoint paths as a single object for the whole process.
 * getInstance loads it lazily and setInstance replaces it and writes it to the preferences. Both
 * are synchronized on the class, so a load cannot interleave with a replacement. There are no
 * setters, so values change only when the whole object is replaced. When Gson reads this class it
 * uses the implicit no-arg constructor, so the initializers run first: a key missing from the JSON
 * keeps its built-in value, while an explicit JSON null overwrites it with null.
 */
package com.lorrovia.sdk.android.data.model.dynamicUrls;

import android.content.Context;

import com.lorrovia.core.models.IApiUrlModel;
import com.lorrovia.sdk.android.common.Common;
import com.google.gson.annotations.SerializedName;

/**
 * Base URLs and endpoint paths of the API. Base URLs end in '/', paths have neither a leading nor
 * a trailing '/'. The built-in values apply until a downloaded copy is set, which is kept in the
 * preferences under Common.API_URLS and read back on the next start.
 */
public class ApiUrls implements IApiUrlModel {

    /**
     * Shared by every caller in the process and written only by the two synchronized methods.
     * While it is non-null it is never reloaded from the preferences.
     */
    private static ApiUrls instance;

    /**
     * The serialized names below are matched exactly, so a reply key that differs in spelling or
     * case leaves the built-in value in place.
     */
    @SerializedName("base_url")
    private String baseUrl = "https://primary-api.example/";
    @SerializedName("secondary_base_url")
    private String secondaryBaseUrl = "https://secondary-api.example/";
    /**
     * This key, inventoryValidateDedicatedIp and the internetAvailability keys are camelCase,
     * unlike the rest. Renaming a Java field does not change its key, because the annotation fixes
     * it.
     */
    @SerializedName("authAccessToken")
    private String authAccessToken = "auth/v1/accessToken";
    @SerializedName("vam_generate")
    private String vamGenerate = "vam/v1/generate";
    @SerializedName("ca_postVpnError")
    private String caPostVpnError = "ca/v1/postVpnError";
    @SerializedName("ca_getLastConnectionDetails")
    private String caGetLastConnectionDetails = "ca/v1/getLastConnectionDetails";
    @SerializedName("inventory_getAcknowledgementServer")
    private String inventoryGetAcknowledgementServer = "inventory/v1/getAcknowledgementServer";
    @SerializedName("inventory_getAllDatacenters")
    private String inventoryGetAllDatacenters = "inventory/v1/getAllDatacenters";
    @SerializedName("inventory_getChannels")
    private String inventoryGetChannels = "inventory/v1/getChannels";
    @SerializedName("inventory_getCities")
    private String inventoryGetCities = "inventory/v1/getCities";
    @SerializedName("inventory_getConfiguration")
    private String inventoryGetConfiguration = "inventory/v1/getConfiguration";
    @SerializedName("inventory_getCountries")
    private String inventoryGetCountries = "inventory/v1/getCountries";
    @SerializedName("inventory_getProtocols")
    private String inventoryGetProtocols = "inventory/v1/getProtocols";
    @SerializedName("inventory_getResellerMixpanelEvent")
    private String inventoryGetResellerMixpanelEvent = "inventory/v1/getResellerMixpanelEvent";
    @SerializedName("inventory_getSmartConnect")
    private String inventoryGetSmartConnect = "inventory/v1/getSmartConnect";
    @SerializedName("inventoryValidateDedicatedIp")
    private String inventoryValidateDedicatedIp = "inventory/v1/validateDedicatedIp";
    @SerializedName("ipmanagement_getIPlocation")
    private String ipmanagementGetIPlocation = "ipmanagement/v1/getIPlocation";
    @SerializedName("ipmanagement_ip2location")
    private String ipmanagementIp2location = "ipmanagement/v1/ip2location";
    @SerializedName("speedtest_getServers")
    private String speedtestGetServers = "speedtest/v1/getServers";
    @SerializedName("telemetry_key")
    private String telemetryKey = "";
    /**
     * These three are complete URLs with their own scheme, unlike the endpoint paths above, which
     * carry neither scheme nor host.
     */
    @SerializedName("internetAvailabilityPrimaryUrl")
    private String internetAvailabilityPrimaryUrl = "https://connectivity-1.example/";
    @SerializedName("internetAvailabilitySecondaryUrl")
    private String internetAvailabilitySecondaryUrl = "https://connectivity-2.example/";
    @SerializedName("internetAvailabilityTertiaryUrl")
    private String internetAvailabilityTertiaryUrl = "https://connectivity-3.example/";
    /**
     * A bare host name, with no scheme and no trailing slash.
     */
    @SerializedName("internetAvailabilityPublicDns")
    private String internetAvailabilityPublicDns = "dns.example";

    /**
     * Never null: the instance set last, else the copy saved in the preferences, else the
     * built-in values. A null context is tolerated (nothing is read then).
     */
    public static synchronized ApiUrls getInstance(Context context) {
        // The context is used only here: on the first call in the process, or after
        // setInstance(null). Later calls return the same object whatever context they pass. For
        // example, with no saved copy the parse yields null and the defaults are built; a second
        // call then returns that object without reading the preferences.
        if (instance == null) {
            instance = Common.getObjectFromGSON(Common.getSaveData(context, Common.API_URLS), ApiUrls.class);
            if (instance == null) {
                instance = new ApiUrls();
            }
        }
        return instance;
    }

    /**
     * Memory is updated before the copy is saved, so later getInstance calls in this process
     * return apiUrls without reading it back. Passing null clears the instance, which makes the
     * next getInstance read the preferences again.
     */
    public static synchronized void setInstance(Context context, ApiUrls apiUrls) {
        instance = apiUrls;
        Common.saveData(context, Common.API_URLS, Common.getJSON(apiUrls));
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getSecondaryBaseUrl() {
        return secondaryBaseUrl;
    }

    /**
     * Reads the same field as getSecondaryBaseUrl, so the two getters always agree.
     */
    public String getSecondary_base_url() {
        return secondaryBaseUrl;
    }

    /**
     * Implements IApiUrlModel, so code typed against that interface gets this token path as well.
     */
    @Override
    public String getAuthAccessToken() {
        return authAccessToken;
    }

    public String getVam_generate() {
        return vamGenerate;
    }

    public String getCa_postVpnError() {
        return caPostVpnError;
    }

    public String getCa_getLastConnectionDetails() {
        return caGetLastConnectionDetails;
    }

    public String getInventory_getAcknowledgementServer() {
        return inventoryGetAcknowledgementServer;
    }

    public String getInventory_getAllDatacenters() {
        return inventoryGetAllDatacenters;
    }

    public String getInventory_getChannels() {
        return inventoryGetChannels;
    }

    public String getInventory_getCities() {
        return inventoryGetCities;
    }

    public String getInventory_getConfiguration() {
        return inventoryGetConfiguration;
    }

    public String getInventory_getCountries() {
        return inventoryGetCountries;
    }

    public String getInventory_getProtocols() {
        return inventoryGetProtocols;
    }

    public String getInventory_getResellerMixpanelEvent() {
        return inventoryGetResellerMixpanelEvent;
    }

    public String getInventory_getSmartConnect() {
        return inventoryGetSmartConnect;
    }

    public String getInventoryValidateDedicatedIp() {
        return inventoryValidateDedicatedIp;
    }

    public String getIpmanagement_getIPlocation() {
        return ipmanagementGetIPlocation;
    }

    public String getIpmanagement_ip2location() {
        return ipmanagementIp2location;
    }

    public String getSpeedtest_getServers() {
        return speedtestGetServers;
    }

    public String getTelemetry_key() {
        return telemetryKey;
    }

    public String getInternetAvailabilityPrimaryUrl() {
        return internetAvailabilityPrimaryUrl;
    }

    public String getInternetAvailabilitySecondaryUrl() {
        return internetAvailabilitySecondaryUrl;
    }

    public String getInternetAvailabilityTertiaryUrl() {
        return internetAvailabilityTertiaryUrl;
    }

    public String getInternetAvailabilityPublicDns() {
        return internetAvailabilityPublicDns;
    }
}
