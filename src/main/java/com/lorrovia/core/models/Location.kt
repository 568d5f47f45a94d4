/*
 * Pairs an IP address with a country and a city; ip starts empty.
 */
package com.lorrovia.core.models

open class Location {
    var ip: String? = ""
    var country: Country? = null
    var city: City? = null
}
