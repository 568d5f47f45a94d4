/*
 * Describes one city from the inventory. It links to its country by countryId and to data centers
 * and protocols through mapping lists.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryCity {
    @SerializedName("id")
    @Json(name = "id")
    var id:Int = 0

    @SerializedName("name")
    @Json(name = "name")
    var name:String? = null

    @SerializedName("country")
    @Json(name = "country")
    var country:String? = null

    @SerializedName("country_id")
    @field:Json(name = "country_id")
    var countryId:Int? = 0

    @SerializedName("data_centers")
    @field:Json(name = "data_centers")
    val dataCentersMapping: List<InventoryDataCenterMap>? = null

    @SerializedName("protocols")
    @field:Json(name = "protocols")
    val protocolMapping:List<InventoryProtocolMap>? = null

    @SerializedName("recommended_protocol")
    @field:Json(name = "recommended_protocol")
    var recommendedProtocol:String = ""

    /**
     * Starts as an empty list, so an absent features key can be iterated without a null check.
     */
    @SerializedName("features")
    @field:Json(name = "features")
    var supportedFeatures:List<String> = ArrayList()


}
