/*
 * Names the kinds of connection the SDK handles. Each constant uses one string for both its Gson
 * @SerializedName and its toString override, so JSON and printed text read "SmartConnect" for
 * SMART_CONNECT rather than the constant name.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

/**
 * ConnectionType refers to the types of connections supported by the SDK.
 */
internal enum class ConnectionType {
    @SerializedName("PSK")
    PSK {
        override fun toString(): String {
            return "PSK"
        }
    },
    @SerializedName("Country")
    COUNTRY {
        override fun toString(): String {
            return "Country"
        }
    },
    @SerializedName("City")
    CITY {
        override fun toString(): String {
            return "City"
        }
    },
    @SerializedName("Channel")
    CHANNEL {
        override fun toString(): String {
            return "Channel"
        }
    },
    @SerializedName("SmartConnect")
    SMART_CONNECT {
        override fun toString(): String {
            return "SmartConnect"
        }
    },
    @SerializedName("Manual")
    MANUAL {
        override fun toString(): String {
            return "Manual"
        }
    },
    /**
     * name and toString differ here: name gives MANUAL_WITH_CONFIG, while toString gives
     * "ManualWithConfig".
     */
    @SerializedName("ManualWithConfig")
    MANUAL_WITH_CONFIG {
        override fun toString(): String {
            return "ManualWithConfig"
        }
    }
}
