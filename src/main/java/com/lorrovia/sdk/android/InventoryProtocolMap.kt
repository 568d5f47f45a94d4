/*
 * Gson and Moshi both bind it; dns stays null, not empty, when the key is missing.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * The DNS entries of one protocol for a country, city or channel.
 */
class InventoryProtocolMap {
    @SerializedName("protocol")
    @field:Json(name = "protocol")
    var protocol: String? = null

    @SerializedName("dns")
    @field:Json(name = "dns")
    var dns: List<InventoryDns>? = null
}
