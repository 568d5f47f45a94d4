/*
 * Validation failure form of AtomException, built only from a code, a message and a nullable
 * cause.
 */
package com.lorrovia.core.exceptions

class AtomValidationException : AtomException {

    constructor(code: Int, errorMessage: String ,throwable: Exception?) : super(code, errorMessage , throwable) {

    }


    override val message: String
        get() = errorMessage

}
