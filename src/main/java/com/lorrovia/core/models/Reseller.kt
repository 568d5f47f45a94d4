/*
 * Identifies a reseller by numeric id and uid string, with an active flag.
 */
package com.lorrovia.core.models

open class Reseller {
    var id: Int? = null
    var resellerUid: String? = null
    var active: Boolean = true
}
