/*
 * Bound by Gson or Moshi under matching keys; both fields stay null when missing from the JSON.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * The OpenVPN configuration text of one protocol.
 */
internal class InventoryProtocolConfiguration {
    @SerializedName("protocol")
    @field:Json(name = "protocol")
    var protocol: String? = null

    @SerializedName("configuration")
    @field:Json(name = "configuration")
    var configuration: String? = null
}
