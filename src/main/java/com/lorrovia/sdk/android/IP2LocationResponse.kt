/*
 * Holds one IP geolocation reply, mapped by the same keys for Gson and Moshi. Every field starts
 * as "", so a key absent from the JSON reads as an empty string.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class IP2LocationResponse {
    @SerializedName("ip")
    @Json(name = "ip")
    var ip: String =  ""

    @SerializedName("city")
    @Json(name = "city")
    var city: String =  ""

    @SerializedName("country")
    @Json(name = "country")
    var country: String =   ""

    @SerializedName("iso2")
    @Json(name = "iso2")
    var iso2: String = ""

    /**
     * Coordinates stay as text here, so readers must parse them before doing any math.
     */
    @SerializedName("latitude")
    @Json(name = "latitude")
    var latitude: String =  ""

    @SerializedName("longitude")
    @Json(name = "longitude")
    var longitude: String =  ""

}
