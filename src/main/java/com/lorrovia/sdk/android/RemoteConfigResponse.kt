/*
 * Unwraps a reply nested as body, then remoteConfig; each field has both a Gson and a Moshi name,
 * and stays null when its key is missing.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class RemoteConfigResponse {
    @SerializedName("body")
    @field:Json(name = "body")
    var body: RemoteConfigBody? = null
}

internal class RemoteConfigBody {
    @SerializedName("remoteConfig")
    @field:Json(name = "remoteConfig")
    var remoteConfig: RemoteConfig? = null
}
