/*
 * Service-level counterpart of the token network call, with the same parameters and no declared
 * exceptions.
 */
package com.lorrovia.core.iService

import com.lorrovia.core.models.AccessToken

internal interface IAuthenticationService {

    suspend fun getAccessToken(url: String, secretKey: String, accessToken: AccessToken?) : AccessToken?

}
