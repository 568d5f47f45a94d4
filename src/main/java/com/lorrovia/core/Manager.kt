/*
 * Fetches an access token from the authentication endpoint, choosing a base URL on first use and
 * moving to another base URL when a request fails. apiUrlModel and atomConfig must be assigned
 * before any call. activeUrl and accessToken persist between calls, so each call starts from the
 * URL the last one ended on and passes the previous token back to the service.
 */
package com.lorrovia.core

import com.lorrovia.core.authentication.AuthenticationServiceImpl
import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.iService.IAuthenticationService
import com.lorrovia.core.models.AccessToken
import com.lorrovia.core.models.AtomConfiguration
import com.lorrovia.core.models.IApiUrlModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.koin.core.KoinComponent

open class Manager : KoinComponent {
    lateinit var apiUrlModel:IApiUrlModel
    lateinit var activeUrl:String
    var accessToken:AccessToken? = null
    lateinit var atomConfig:AtomConfiguration
    internal val authenticationService:IAuthenticationService = AuthenticationServiceImpl()

    suspend fun getAccessToken(): AccessToken {
        // Runs the lookup on the IO dispatcher in a fresh scope and suspends until it finishes.
        return CoroutineScope(Dispatchers.IO).async { proceedToGetAccessToken() }.await()
    }

    suspend fun proceedToGetAccessToken(): AccessToken {
        // The URL is chosen only once, so a URL switched to after a failure stays active for later
        // calls.
        if (!this::activeUrl.isInitialized){
            // if base url is not given from consumer app
            if (atomConfig.getBaseUrl() == null){
                // active url is primary url
                activeUrl = apiUrlModel.baseUrl
            } else {
                // base url given from consumer app
                atomConfig.getBaseUrl()?.let {
                    activeUrl = it
                }
            }
        }
        /*
            if a request fails with a request-failed error, switch to the next base url
            and try again, up to three attempts in total
        */
        return try {
            accessToken = authenticationService.getAccessToken("$activeUrl${apiUrlModel.authAccessToken}", atomConfig.secretKey, accessToken)
            accessToken!!
        } catch (e:AtomException) {
            // Only request-failed errors lead to a retry; any other error reaches the caller
            // unchanged.
            if (e.code != Errors.CommonErrorCodes.Request_Failed_5002){
                throw e
            }
            // swap the url
            if (activeUrl == atomConfig.getBaseUrl()){
                // The URL moves from the consumer URL to the primary, then to the secondary; once
                // on the secondary it stays, so the retry repeats it.
                activeUrl = apiUrlModel.baseUrl
            } else if (activeUrl == apiUrlModel.baseUrl) {
                activeUrl = apiUrlModel.secondaryBaseUrl
            }
            try {
                accessToken = authenticationService.getAccessToken("$activeUrl${apiUrlModel.authAccessToken}", atomConfig.secretKey, accessToken)
                accessToken!!
            }catch (e:AtomException){
                if (e.code != Errors.CommonErrorCodes.Request_Failed_5002){
                    throw e
                }
                // swap the url
                if (activeUrl == atomConfig.getBaseUrl()){
                    activeUrl = apiUrlModel.baseUrl
                } else if (activeUrl == apiUrlModel.baseUrl) {
                    activeUrl = apiUrlModel.secondaryBaseUrl
                }
                // This is the third and last attempt, and any exception from it reaches the
                // caller.
                accessToken = authenticationService.getAccessToken("$activeUrl${apiUrlModel.authAccessToken}", atomConfig.secretKey, accessToken)
                accessToken!!
            }
        }
    }
}
