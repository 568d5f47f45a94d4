/*
 * Pairs a configuration version with per-protocol configuration entries; both stay null when the
 * JSON lacks them.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryOvpnConfiguration {
    @SerializedName("configuration_version")
    @field:Json(name = "configuration_version")
    var configurationVersion: String? = null

    @SerializedName("protocols")
    @field:Json(name = "protocols")
    var protocol: List<InventoryProtocolConfiguration>? = null
}
