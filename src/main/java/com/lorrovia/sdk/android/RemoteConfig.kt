/*
 * Remote settings parsed from JSON: an optimization interval in seconds that starts at 900, and a
 * flag stored as an int that enables optimization when the network changes.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class RemoteConfig {
    @SerializedName("optimizationTimeIntervalInSeconds")
    @Json(name = "optimizationTimeIntervalInSeconds")
    val optimizationTimeIntervalInSeconds: Int = 900

    @SerializedName("isOptimizationOnNetworkChangeEnable")
    @Json(name = "isOptimizationOnNetworkChangeEnable")
    var isOptimizationOnNetworkChangeEnable: Int = 0
        private set
}
