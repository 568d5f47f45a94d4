/*
 * Models a channel with its app package names, protocols, per-protocol DNS entries and custom
 * attributes.
 */
package com.lorrovia.core.models

open class Channel{
        var id = 0
        var name: String? = null
        var url: String? = null
        var order: Int? = 0
        var iconUrl: String? = null
        var packageNameAndroid:String?=null
        var packageNameAmazonFireStick:String?=null
        var packageNameAndroidTv:String?=null
        var recommendedProtocol: Protocol? = null
        var protocols: List<Protocol> = mutableListOf()
        var channelProtocolDns: List<ChannelProtocolDns> = mutableListOf()
        var customAttributes: List<CustomAttribute>?=null
        var active :Boolean = true

        /**
         * Equality and hashing use only id, so two channels with the same id match in sets and
         * maps even when their other fields differ.
         */
        override fun equals(other: Any?): Boolean {
                if (other !is Channel) return false
                return id == other.id
        }

        override fun hashCode(): Int {
                return id
        }
}
