/*
 * body is null when the JSON has no body key, so callers must check it.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Wrapper of the local or downloaded inventory.
 */
internal class InventoryResponse {
    @SerializedName("body")
    @field:Json(name = "body")
    var body: InventoryBody? = null
}
