/*
 * Holds one VPN username and password pair with an active flag.
 */
package com.lorrovia.core.models

open class DefaultAccount {
    var active = true
    var vpnUsername: String? = null
    var vpnPassword: String? = null
}
