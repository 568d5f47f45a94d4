/*
 * Defines an attribute by id, name and type, which CustomAttribute values refer to.
 */
package com.lorrovia.core.models

open class MasterCustomAttribute {
    var id: String? = null
    var active = true
    var attribute: String? = null
    var type: String? = null
}
