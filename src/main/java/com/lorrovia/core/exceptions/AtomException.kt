/*
 * Base exception whose message always returns the errorMessage given at construction. The code and
 * message are fixed, while apiError and the wrapped exception can change later.
 */
package com.lorrovia.core.exceptions

open class AtomException : Exception {
    var apiError: Boolean = false
    val code: Int
    val errorMessage: String
    var exception : Exception?=null

    constructor(code: Int, errorMessage: String) {
        this.code = code
        this.errorMessage = errorMessage
    }

    /**
     * The cause is kept only in the exception field, not passed to Throwable's cause.
     */
    constructor(code: Int, errorMessage: String ,throwable: Exception?) : this(code, errorMessage) {
        this.exception = throwable
    }



    override val message: String
        get() = errorMessage
}
