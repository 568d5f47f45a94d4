/*
 * Network failure exception that carries an error code and, optionally, its own text or a cause.
 */
package com.lorrovia.core.exceptions

import com.lorrovia.core.errors.Errors

class NetworkException : Exception {
    var errorCode: Int = 0
    var exception : Exception?=null
    private var errorMessage: String? = null



    constructor(errorCode: Int) {
        this.errorCode = errorCode
    }

    /**
     * Evaluated on each read, so changing errorCode later changes the fallback text taken from
     * Errors.
     */
    override val message: String?
        get() = if(errorMessage!=null) errorMessage else Errors.getNetworkErrorMessage(errorCode)

    constructor(errorCode: Int, errorMessage: String) : this(errorCode) {
        this.errorMessage = errorMessage
    }

    /**
     * The cause is stored only in the exception field; Throwable's own cause stays unset.
     */
    constructor(errorCode: Int, exception: Exception) : this(errorCode) {
        this.exception = exception
    }


}
