/*
 * Declares a suspending network call that turns a URL, secret key and optional earlier token into
 * a nullable AccessToken.
 */
package com.lorrovia.core.iNetwork

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.AccessToken
import java.io.IOException

internal interface IAuthenticationNetwork {

    @Throws(AtomException::class, IOException::class)
    suspend fun getAccessToken(url: String, secretKey: String, accessToken: AccessToken?): AccessToken?

}
