/*
 * Describes one country from the inventory: its identity, its data centers and protocols, its
 * flags, its ranking values and its coordinates. Several numeric fields default to 0, so a missing
 * key and a real 0 look the same.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryCountry {

    @SerializedName("id")
    @Json(name = "id")
    var id:Int? = 0

    @SerializedName("name")
    @Json(name = "name")
    var name:String? = null

    /**
     * This field is non-null with a "" default, unlike name, which stays null when absent.
     */
    @SerializedName("country")
    @Json(name = "country")
    var country:String = ""

    @SerializedName("slug")
    @Json(name = "slug")
    var slug:String = ""

    @SerializedName("iso_code")
    @field:Json(name = "iso_code")
    val isoCode: String? = null

    /**
     * Holds full InventoryDataCenter objects, whereas InventoryCity's data_centers key holds
     * InventoryDataCenterMap entries.
     */
    @SerializedName("data_centers")
    @field:Json(name = "data_centers")
    var dataCentersMapping: List<InventoryDataCenter>? = null

    @SerializedName("protocols")
    @field:Json(name = "protocols")
    val protocolMapping:List<InventoryProtocolMap>? = null

    /**
     * These flags are stored as Ints, not Booleans, and read 0 when the key is absent.
     */
    @SerializedName("is_virtual")
    @field:Json(name = "is_virtual")
    var isVirtual:Int = 0

    @SerializedName("is_smart_dns")
    @field:Json(name = "is_smart_dns")
    var isSmartDialingSupported:Int = 0

    /**
     * Latency and rank both fall back to 0, so absent values rank the same as a literal 0.
     */
    @SerializedName("latency")
    @Json(name = "latency")
    var latency:Int = 0

    @SerializedName("recommended_protocol")
    @field:Json(name = "recommended_protocol")
    var recommendedProtocol:String = ""

    @SerializedName("rank")
    @Json(name = "rank")
    var rank:Int = 0

    /**
     * A coordinate of 0.0 is a valid position, so it cannot tell a missing longitude or latitude
     * apart from a real one.
     */
    @SerializedName("longitude")
    @Json(name = "longitude")
    val longitude: Double = 0.toDouble()

    @SerializedName("latitude")
    @Json(name = "latitude")
    val latitude: Double = 0.toDouble()

    @SerializedName("features")
    @field:Json(name = "features")
    var supportedFeatures:List<String> = ArrayList()


}
