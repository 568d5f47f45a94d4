/*
 * Holds the dns field, bound the same way by Gson and Moshi.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryAcknowledgementServer {
    @SerializedName("dns")
    @field:Json(name = "dns")
    var dns: String? = null
}
