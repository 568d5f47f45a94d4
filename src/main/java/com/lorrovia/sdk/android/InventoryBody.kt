/*
 * Holds the top-level inventory payload, parsed from JSON by Gson or Moshi under the same keys. It
 * groups the protocol, city, country, data center, channel and configuration lists that the SDK
 * reads from one response.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryBody {
    /**
     * Every list defaults to null, not empty, so a section missing from the JSON must be
     * null-checked before use.
     */
    @SerializedName("protocols")
    @Json(name = "protocols")
    var protocols: List<InventoryProtocol>? = null

    @SerializedName("cities")
    @Json(name = "cities")
    var cities: List<InventoryCity>? = null

    @SerializedName("countries")
    @Json(name = "countries")
    var countries: List<InventoryCountry>? = null

    @SerializedName("data_centers")
    @field:Json(name = "data_centers")
    var dataCenters: List<InventoryDataCenter>? = null

    /**
     * Stays false unless the payload sets is_staging.
     */
    @SerializedName("is_staging")
    @field:Json(name = "is_staging")
    var isStaging: Boolean = false

    @SerializedName("channels")
    @Json(name = "channels")
    var channels: List<InventoryChannel>? = null

    /**
     * Fields declared val can be filled only by the parser through reflection; SDK code cannot
     * reassign them.
     */
    @SerializedName("default_countries")
    @field:Json(name = "default_countries")
    val defaultCountries:List<InventoryDefaultCountry>? = null

    @SerializedName("default_account")
    @field:Json(name = "default_account")
    val defaultAccount: List<InventoryDefaultAccount>? = null

    @SerializedName("mixpanel_event")
    @field:Json(name = "mixpanel_event")
    val mpEvent: List<String>? = null

    @SerializedName("acknowledgement_servers")
    @field:Json(name = "acknowledgement_servers")
    var acknowledgementServer: List<InventoryAcknowledgementServer>? = null

    @SerializedName("ovpn_configuration")
    @field:Json(name = "ovpn_configuration")
    val ovpnConfiguration:List<InventoryOvpnConfiguration>? = null

    @SerializedName("smart_connect")
    @field:Json(name = "smart_connect")
    val smartConnect:List<InventorySmartConnect>? = null

    /**
     * Defaults to 0 when the key is absent, but the nullable type means readers must handle both 0
     * and null.
     */
    @SerializedName("reseller_id")
    @field:Json(name = "reseller_id")
    val resellerId:Int? = 0
}
