/*
 * Describes a package with bandwidth and with limit fields held as strings, plus the countries,
 * cities, channels, protocols and purposes it covers; purpose and customAttributes start null,
 * while the other lists start empty.
 */
package com.lorrovia.core.models

open class Package {
    var id: String? = null
    var active = true
    var bandwidth: Int? = null
    var accounts: String? = null
    var sessionLimit: String? = null
    var multiLogin: String? = null
    var concurrentUsers: String? = null
    var name: String? = null
    var countries: List<Country>? = ArrayList()
    var purpose: List<Purpose>? = null
    var cities: List<City>? = ArrayList()
    var channels: List<Channel>? = ArrayList()
    var protocols: List<Protocol>? = ArrayList()
    var customAttributes: List<CustomAttribute>? = null
}
