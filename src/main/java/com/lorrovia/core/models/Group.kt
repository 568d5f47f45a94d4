/*
 * Collects countries, cities, channels, packages, purposes and protocols under one name, with
 * parentGroupId linking it to another group by id.
 */
package com.lorrovia.core.models

open class Group {
    var id: String? = null
    var active = true
    var name: String? = null
    var parentGroupId: String? = null
    var countries: List<Country>? = ArrayList()
    var cities: List<City>? = ArrayList()
    var channels: List<Channel>? = null
    var Package: List<Package>? = ArrayList()
    var purpose: List<Purpose>? = ArrayList()
    var protocols: List<Protocol>? = ArrayList()
    var customAttributes: List<CustomAttribute>? = null
}
