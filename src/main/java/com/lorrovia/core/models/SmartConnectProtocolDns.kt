/*
 * Pairs a protocol and DNS entry with their port, configuration version and multiport flag.
 */
package com.lorrovia.core.models

class SmartConnectProtocolDns {
    var protocol: Protocol? = null
    var dns: Dns? = null
    var portNumber: Int? = null
    var configurationVersion: String? = null
    var multiportEnabled: Boolean? = null
    var active: Boolean = true
}
