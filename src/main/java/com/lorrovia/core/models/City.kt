/*
 * Models a city with latency, data centres, protocols, features and per-protocol DNS entries.
 */
package com.lorrovia.core.models

open class City {
        var id = 0
        var name: String? = null
        var country: String? = null
        var latency = 0
        var recommendedProtocol: Protocol? = null
        var dataCenters: List<DataCenter> = mutableListOf()
        var protocols: List<Protocol> = mutableListOf()
        var customAttributes: List<CustomAttribute> = mutableListOf()
        var cityProtocolDns: List<CityProtocolDns> = mutableListOf()
        var active :Boolean = true
        var supportedFeatures: List<String> = mutableListOf()
        var features: List<Feature> = mutableListOf()


        /**
         * Equality and hash code depend on id alone, so cities with equal ids count as the same
         * set member or map key.
         */
        override fun equals(other: Any?): Boolean {
                if (other !is City) return false
                return id == other.id
        }

        override fun hashCode(): Int {
                return id
        }
}
