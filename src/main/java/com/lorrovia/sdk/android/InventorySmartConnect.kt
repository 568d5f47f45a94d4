/*
 * Smart-connect entry parsed from JSON. Only this class or a parser can set host, the
 * configuration version and the tags, and reading dns can copy the host into it.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventorySmartConnect {
    @SerializedName("host")
    @Json(name = "host")
    private var host: String = ""

    @SerializedName("protocol")
    @Json(name = "protocol")
    val protocol = ""

    @SerializedName("dns")
    @Json(name = "dns")
    var dns: String = ""
        get() {
            // Falls back to the host when no DNS is given
            if (field == "" && host != "") {
                // The fallback is written into the field, so later reads keep it without checking
                // host again. For example, dns "" with host "a.b" returns "a.b".
                field = host
            }
            return field
        }

    @SerializedName("is_multiport")
    @field:Json(name = "is_multiport")
    var isMultiPort: Int = 0

    @SerializedName("configuration_version")
    @field:Json(name = "configuration_version")
    var configurationVersion: String? = null
        private set

    @SerializedName("tags")
    @Json(name = "tags")
    var tags: List<String>? = null
        private set
}
