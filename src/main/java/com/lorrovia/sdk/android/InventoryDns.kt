/*
 * Bound from JSON by Gson or Moshi through matching annotations; name, configuration version and
 * acknowledgement server stay null when absent.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * One DNS entry under a protocol mapping. Ports and the multiport flag read 0 when absent.
 */
class InventoryDns {
    @SerializedName("name")
    @field:Json(name = "name")
    var name: String? = null

    @SerializedName("configuration_version")
    @field:Json(name = "configuration_version")
    var configurationVersion: String? = null

    @SerializedName("port_number")
    @field:Json(name = "port_number")
    var portNumber: Int = 0

    /**
     * An Int rather than a Boolean, so callers compare it against a value; 0 is also the absent
     * default.
     */
    @SerializedName("is_multiport")
    @field:Json(name = "is_multiport")
    var isMultiPort: Int = 0

    @SerializedName("acknowledgement_server")
    @field:Json(name = "acknowledgement_server")
    var acknowledgementServer: String? = null
}
