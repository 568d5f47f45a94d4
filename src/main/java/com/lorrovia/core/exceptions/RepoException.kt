/*
 * Repository failure whose message is always looked up from Errors using errorCode.
 */
package com.lorrovia.core.exceptions

import com.lorrovia.core.errors.Errors

class RepoException(var errorCode: Int, var exception : Exception?): Exception() {


    override val message: String
        get() = Errors.getNetworkErrorMessage(errorCode)

}
