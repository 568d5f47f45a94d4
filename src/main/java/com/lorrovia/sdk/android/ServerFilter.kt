package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Serialized with keys nasidentifier and type; the constructor arguments replace the field
 * defaults.
 */
class ServerFilter(nasIdentifier: String, filterType: ServerFilterType) {

    /**
     * Server name to filter
     */
    @SerializedName("nasidentifier")
    @Json(name = "nasidentifier")
    var nasIdentifier = ""

    /**
     * Type of Filter
     */
    @SerializedName("type")
    @Json(name = "type")
    var filterType = ServerFilterType.INCLUDE

    /**
     * Constructor for creating new filter
     * @param nasIdentifier : Server name
     * @param filterType : Type of Filter
     */
    init {
        // Runs after the property initializers, so these values win.
        this.nasIdentifier = nasIdentifier
        this.filterType = filterType
    }
}
