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
         * Two channels are equal when their ids match. All other fields are ignored.
         */
        override fun equals(other: Any?): Boolean {
                if (other !is Channel) return false
                return id == other.id
        }

        /**
         * Folds in every field except recommendedProtocol. A null counts as 0 and the multiplier
         * is 31.
         */
        override fun hashCode(): Int {
                var result = id
                result = 31 * result + (name?.hashCode() ?: 0)
                result = 31 * result + (url?.hashCode() ?: 0)
                result = 31 * result + (order ?: 0)
                result = 31 * result + (iconUrl?.hashCode() ?: 0)
                result = 31 * result + (packageNameAndroidTv?.hashCode() ?: 0)
                result = 31 * result + (packageNameAndroid?.hashCode() ?: 0)
                result = 31 * result + (packageNameAmazonFireStick?.hashCode() ?: 0)
                result = 31 * result + (protocols?.hashCode() ?: 0)
                result = 31 * result + (customAttributes?.hashCode() ?: 0)
                result = 31 * result + (channelProtocolDns?.hashCode() ?: 0)
                result = 31 * result + (active?.hashCode() ?: 0)
                return result
        }
}
