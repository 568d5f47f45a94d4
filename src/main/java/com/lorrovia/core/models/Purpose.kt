/*
 * Models a purpose grouping countries, protocols and per-protocol DNS entries, whose identity
 * rests on id alone.
 */
package com.lorrovia.core.models

open class Purpose {
    var id: Int? = null
    var name: String? = null
    var active: Boolean = true
    var customAttributes: List<CustomAttribute>? = null
    var countries: List<Country>? = ArrayList()
    var protocols: List<Protocol>? = ArrayList()
    var purposeProtocolDns: List<PurposeProtocolDns> = ArrayList()
    override fun equals(other: Any?): Boolean {
        return other is Purpose && this.id == other.id
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, which agrees with equals treating two null ids as equal.
        return id ?: 0
    }
}
