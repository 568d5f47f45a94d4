/*
 * Models a connection protocol whose identity, used by equals and hashCode, is its protocol
 * string.
 */
package com.lorrovia.core.models

open class Protocol {
    var name = ""
    var protocol = ""
        get() {
            // Reading an empty protocol copies name into it and keeps it, so name "udp" yields
            // "udp" even after name later changes.
            if ("" == field) {
                field = this.name
            }
            return field
        }

    var customAttributes: List<CustomAttribute>? = ArrayList()
    var protocolSwitches: List<Protocol>? = ArrayList()
    var defaultPortNumber: Int? = 0
    var isMultiport = false
    var multiportRange: String? = null
    var dns: List<Dns> = ArrayList()
    var active: Boolean = true
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class must match exactly, so a subclass instance never equals a plain Protocol.
        if (Protocol::class.java != other?.javaClass) return false
        val protocol = other as Protocol
        return this.protocol == protocol.protocol
    }

    override fun hashCode(): Int {
        return protocol.hashCode()
    }
}
