/*
 * Describes a DNS entry by id, type and host name.
 */
package com.lorrovia.core.models

open class Dns {
    var id: Int? = null
    var active = true
    var type: String? = null
    var hostname: String? = null
}
