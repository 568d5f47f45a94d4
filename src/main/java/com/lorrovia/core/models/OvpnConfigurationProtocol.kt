/*
 * Pairs one protocol with its configuration text, as listed by OvpnConfiguration.
 */
package com.lorrovia.core.models

open class OvpnConfigurationProtocol {
    var active = true
    var protocol: Protocol? = null
    var configuration: String? = null
}
