/*
 * Describes an automatic connection option by host, protocol name, tag strings and allowed
 * protocols, where isMultiPort starts as false rather than null.
 */
package com.lorrovia.core.models

class SmartConnect {
    var id: Int? = null
    var name: String? = null
    var host: String? = null
    var protocol: String? = null
    var title: String? = null
    var tags: List<String>? = null
    var protocols: List<Protocol>? = null
    var configurationVersion: String? = null
    var isMultiPort: Boolean? = false
    var active: Boolean = true
}
