/*
 * Holds a token response as nullable fields: access and refresh tokens, expiry and reseller
 * identifiers, with JSON keys given by Moshi Json annotations, plus an unannotated time value.
 */
package com.lorrovia.core.models

import com.squareup.moshi.Json

class AccessToken {
    @field:Json(name = "accessToken")
    var accessToken: String? = null
    @field:Json(name = "refreshToken")
    var refreshToken: String? = null
    @field:Json(name = "expiry")
    var expiry: Int? = null
    @field:Json(name = "resellerId")
    var resellerId: String? = null
    @field:Json(name = "resellerUid")
    var resellerUid: String? = null
    var time: Long? = null
}
