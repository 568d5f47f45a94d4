/*
 * Groups per-protocol configuration entries under a single configuration version string.
 */
package com.lorrovia.core.models

open class OvpnConfiguration {
    var active = true
    var configurationVersion: String? = null
    var protocols: List<OvpnConfigurationProtocol>? = null
}
