/*
 * Describes a country with its protocols, cities, data centers, attributes and coordinates.
 * Equality and hashing both go through the country getter, so two instances match whenever their
 * resolved country strings match, whatever their other fields hold.
 */
package com.lorrovia.core.models

open class Country {
    var acknowledgementServer: String? = null
    var active = true
    // Falls back to the ISO code when no country name has been set
    var country : String = ""
        get() {
            // The fallback is written back into the field, so once country is read while empty
            // with isoCode "US", it stays "US" even if isoCode changes later.
            if (field == "")
                field = isoCode
            return field
        }
    var name: String? = null
    var isoCode = ""
    var rank = 0
    var recommendedProtocol: Protocol? = null
    var latency = 0
    var protocols: List<Protocol>? = ArrayList()
    var cities: List<City>? = ArrayList()
    var isVirtual = false
    var supportedFeatures: List<String> = ArrayList()
    var customAttributes: List<CustomAttribute>? = ArrayList()
    var countryProtocolDns: List<CountryProtocolDns> = ArrayList()
    var isSmartDialingSupported = false
    var dataCenters: List<DataCenter>? = null
    var latitude = 0.0
    var longitude = 0.0
    var features: List<Feature> = ArrayList()

    override fun equals(other: Any?): Boolean {
        return other is Country && this.country == other.country
    }

    override fun hashCode(): Int {
        return this.country.hashCode()
    }


}
