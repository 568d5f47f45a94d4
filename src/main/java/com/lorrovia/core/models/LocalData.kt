/*
 * Aggregates one whole data set: accounts, protocols, DNS entries, countries, cities, data
 * centers, ovpn configurations, groups, features, reseller, channels, purposes and packages, along
 * with a timestamp and a code.
 */
package com.lorrovia.core.models

open class LocalData {
    var active = true
    var timestamp: Timestamp? = null
    var defaultAccount: List<DefaultAccount>? = ArrayList()
    var protocols: List<Protocol>? = ArrayList()
    var dns: List<Dns>? = ArrayList()
    var countries: List<Country>? = ArrayList()
    var cities: List<City>? = ArrayList()
    /**
     * Holds the master attribute definitions themselves, not the per-entity CustomAttribute values
     * found on the other models.
     */
    var customAttributes: List<MasterCustomAttribute>? = ArrayList()
    var dataCenters: List<DataCenter>? = ArrayList()
    var ovpnConfiguration: List<OvpnConfiguration>? = ArrayList()
    var code = 0
    var groups: List<Group>? = ArrayList()
    var features: List<Feature>? = ArrayList()
    var reseller: Reseller? = null
    var channels: List<Channel>? = ArrayList()
    var purposes: List<Purpose>? = ArrayList()
    var inventoryPackages: List<Package>? = ArrayList()

}
