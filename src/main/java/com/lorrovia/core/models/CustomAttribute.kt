/*
 * Holds one attribute value that is keyed by its master attribute.
 */
package com.lorrovia.core.models

open class CustomAttribute {
    val customAttributeId : String
        get() = "${masterCustomAttribute?.id}_${masterCustomAttribute?.attribute}"
    var active = true
    var value: String? = null
    var masterCustomAttribute: MasterCustomAttribute? = null
}
