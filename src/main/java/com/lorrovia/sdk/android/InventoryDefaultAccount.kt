/*
 * Both fields stay null when absent; the annotations let Gson and Moshi bind the same snake_case
 * keys.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Fallback VPN account; the password is stored encrypted.
 */
internal class InventoryDefaultAccount {
    @SerializedName("vpn_username")
    @field:Json(name = "vpn_username")
    var vpnUsername: String? = null

    @SerializedName("vpn_password")
    @field:Json(name = "vpn_password")
    var vpnPassword: String? = null
}
