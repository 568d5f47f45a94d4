/*
 * The Gson and Moshi annotations bind the same JSON key; id stays null when absent.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * A reference by id into the inventory's data centers.
 */
internal class InventoryDataCenterMap {
    @SerializedName("id")
    @field:Json(name = "id")
    var id: Int? = null
}
