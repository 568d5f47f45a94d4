/*
 * Reports API failures as an AtomException with a code, a message and an optional cause.
 */
package com.lorrovia.core.exceptions

/**
 * Custom Exception for API failures
 */
class AtomAPIException : AtomException {

    constructor(code: Int, errorMessage: String) : super(code,errorMessage)
    /**
     * Sets the code and message first, then stores the cause.
     */
    constructor(code: Int, errorMessage: String,exception: Exception?) : this(code, errorMessage) {
        this.exception = exception
    }


}
