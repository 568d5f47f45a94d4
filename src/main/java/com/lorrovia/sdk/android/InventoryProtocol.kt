/*
 * Describes one connection protocol parsed from JSON: its name, protocol string, multiport flag
 * and range, switch options and default port. Equality and hashing use only the protocol string,
 * so two entries with different names or ports but the same protocol collapse to one in a set.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryProtocol {

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol: String = ""

    @SerializedName("is_multiport")
    @field:Json(name = "is_multiport")
    var isMultiPort: Int = 0

    @SerializedName("multiport_range")
    @field:Json(name = "multiport_range")
    var multiportRange: String? = null

    @SerializedName("protocol_switch")
    @field:Json(name = "protocol_switch")
    var protocolSwitch: List<InventoryProtocolSwitch>? = null

    @SerializedName("port_number")
    @field:Json(name = "port_number")
    var defaultPortNumber: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // InventoryProtocol.
        if (javaClass != other?.javaClass) return false
        val p = other as InventoryProtocol
        return protocol == p.protocol
    }

    /**
     * Matches equals by hashing the protocol string alone.
     */
    override fun hashCode(): Int {
        return protocol.hashCode()
    }
}
