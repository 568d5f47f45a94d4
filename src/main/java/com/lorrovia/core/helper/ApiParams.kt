package com.lorrovia.core.helper

/**
 * Enum class to store api request parameters
 */
enum class ApiParams(val value: String) {
    /**
     * Each constant's value is the key sent on the wire. GRANT_TYPE_REFRESH's key differs from its
     * name.
     */
    TIMESTAMP("timestamp"),
    GRANT_TYPE("grantType"),
    GRANT_TYPE_REFRESH("refreshToken"),
    SECRET("secretKey"),
    BODY("body")
}
