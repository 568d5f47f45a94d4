/*
 * Describes a data center: host name, ping address, response time, reachability and custom
 * attributes.
 */
package com.lorrovia.core.models

open class DataCenter {
    var id: Int? = null
    var active = true
    var hostName: String? = null
    var pingIpAddress: String? = null
    var name: String? = null
    var responseTime = 0
    var reachable = false
    var customAttributes: List<CustomAttribute>? = null
}
