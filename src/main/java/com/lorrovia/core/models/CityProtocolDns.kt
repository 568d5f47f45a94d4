/*
 * Links a city, a protocol and a DNS entry with port, version and multiport settings.
 */
package com.lorrovia.core.models

open class CityProtocolDns{
        var protocol: Protocol? = null
        var city: City? = null
        var dns: Dns? = null
        var configurationVersion: String? = null
        var portNumber: Int? = null
        var multiportEnabled: Boolean? = null
        var active : Boolean = true

        /**
         * Joins the city id and the protocol value with an underscore; a null city or protocol
         * shows up as the text null.
         */
        fun getId(): String {
                return city?.id.toString() + "_" + protocol?.protocol
        }
}
