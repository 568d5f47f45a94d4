/*
 * Links a channel, a protocol and a DNS entry with port, version and multiport settings.
 */
package com.lorrovia.core.models

open class ChannelProtocolDns {
        var protocol: Protocol? = null
        var channel: Channel? = null
        var dns: Dns? = null
        var configurationVersion: String? = null
        var portNumber: Int? = null
        var multiportEnabled: Boolean? = null
        var active : Boolean = true
        /**
         * Joins the channel id and the protocol value with an underscore; a null channel or
         * protocol shows up as the text null.
         */
        fun getId(): String {
                return channel?.id.toString() + "_" + protocol?.protocol
        }
}
