/*
 * Names a feature and its type; both start as empty strings.
 */
package com.lorrovia.core.models

open class Feature {
    var id: Int? = null
    var active = true
    var name: String = ""
    var type: String = ""
}
