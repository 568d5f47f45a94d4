/*
 * Ties one country and protocol to DNS and port settings.
 */
package com.lorrovia.core.models

open class CountryProtocolDns {
    /**
     * A missing country or protocol shows up as the literal text null in the id.
     */
    val id : String
        get() = "${country?.country}_${protocol?.protocol}"
    var active = true
    var country: Country? = null
    var dns: Dns? = null
    var configurationVersion: String? = null
    var protocol: Protocol? = null
    var multiportEnabled: Boolean? = null
    var portNumber: Int? = null
}
