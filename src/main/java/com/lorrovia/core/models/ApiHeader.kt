/*
 * Holds a response code and message; only code in the same module can create one or change its
 * values.
 */
package com.lorrovia.core.models

import com.squareup.moshi.Json

class ApiHeader internal constructor() {
    @field:Json(name = "response_code")
    var code = 0
        internal set
    @Json(name = "message")
    lateinit var message: String
        internal set

}
