/*
 * Holds the settings a client is configured with: secret key, optional base URL, VPN interface
 * name, whitelisting flag, persistence flag and optional notification. Instances come from either
 * constructor or from the nested Builder. The Builder starts from the secret key, collects
 * optional values through chained setters, and build picks a constructor depending on whether a
 * notification was set. The base URL stays private and reaches module code only as a string
 * through getBaseUrl.
 */
package com.lorrovia.core.models

import java.net.URISyntaxException
import java.net.URL

open class AtomConfiguration(

        val secretKey : String,

        private val baseUrl : URL?,

        var vpnInterfaceName : String?,

        private val isWhitelistingEnabled: Boolean,

        var isPersistVPNDetails: Boolean)

{
        var atomNotification: AtomNotification? = null
        /**
         * Converts the URL to URI form and returns its text; a null URL gives null, and so does a
         * URL that fails URI syntax checks, after its stack trace is printed.
         */
        internal fun getBaseUrl(): String? {
                baseUrl?.let {
                        try {
                                return it.toURI().toString()
                        } catch (e: URISyntaxException) {
                                e.printStackTrace()
                        }
                }
                return null
        }

        /**
         * Delegates every other argument to the primary constructor, then stores the notification.
         */
        constructor(
                secretKey: String,
                baseUrl: URL?,
                vpnInterfaceName: String?,
                enableWhitelisting: Boolean,
                notification: AtomNotification?,
                persistVPNDetails : Boolean
        ) : this(secretKey,baseUrl,vpnInterfaceName,enableWhitelisting,persistVPNDetails)
        {
                this.atomNotification = notification
        }
        class Builder(private val secretKey: String) {
                private var baseUrl : URL? = null
                private var vpnInterfaceName : String? = null
                private var enableWhitelisting = false
                private var persistVPNDetails: Boolean = false
                private var atomNotification: AtomNotification? = null
                fun build(): AtomConfiguration {
                        // With a notification set, the six-argument constructor is used; otherwise
                        // the primary constructor runs and atomNotification stays null.
                        atomNotification?.let { return AtomConfiguration(secretKey, baseUrl, vpnInterfaceName, enableWhitelisting, it,persistVPNDetails) }
                                ?: return AtomConfiguration(secretKey, baseUrl, vpnInterfaceName, enableWhitelisting,persistVPNDetails)

                }

                fun setBaseUrl(baseUrl: URL): Builder {
                        this.baseUrl = baseUrl
                        return this
                }

                fun setVpnInterfaceName(vpnInterfaceName : String) : Builder{
                        this.vpnInterfaceName = vpnInterfaceName
                        return this
                }

                fun setNotification(atomNotification: AtomNotification) : Builder{
                        this.atomNotification = atomNotification
                        return this
                }

                fun persistVPNDetails(persistVPNDetails: Boolean) : Builder{
                        this.persistVPNDetails = persistVPNDetails
                        return this
                }
        }
}
