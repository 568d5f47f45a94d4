/*
 * Holds one protocol name bound from JSON; null when absent.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryProtocolSwitch {
    @SerializedName("protocol")
    @field:Json(name = "protocol")
    var protocol: String? = null
}
