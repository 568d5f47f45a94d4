/*
 * Wraps a typed body and header, both read-only outside the class, with a success flag.
 */
package com.lorrovia.core.models

class ApiEnvelope<T> {
    var body: T? = null
        private set
    var header: ApiHeader? = null
        private set
    var success = false
}
