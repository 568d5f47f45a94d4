/*
 * Gson fills both values from vpn_username and vpn_password. With no setters they stay as parsed,
 * and either is null when its key is missing.
 */
package com.lorrovia.sdk.android.data.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * VPN credentials generated for a UUID.
 */
public class VpnUserModel {

    @SerializedName("vpn_username")
    private String vpnUsername;

    @SerializedName("vpn_password")
    private String vpnPassword;

    public String getVpnUsername() {
        return vpnUsername;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }
}
