/*
 * Location lookup response parsed from JSON, holding the client IP, country and city; each part is
 * null when the JSON omits it.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class LocationResponse {
    @SerializedName("ip")
    @Json(name = "ip")
    var clientIP: ClientIP? = null

    @SerializedName("country")
    @Json(name = "country")
    var country: InventoryCountry? = null

    @SerializedName("city")
    @Json(name = "city")
    var city: InventoryCity? = null

    /**
     * The address sits one level down, under client_ip inside the ip object.
     */
    internal class ClientIP {
        @SerializedName("client_ip")
        @Json(name = "client_ip")
        var clientIP: String? = ""
    }
}
