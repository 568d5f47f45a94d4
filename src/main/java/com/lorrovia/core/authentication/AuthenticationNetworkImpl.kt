package com.lorrovia.core.authentication

import com.lorrovia.core.BaseNetworkImpl
import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.helper.ApiParams
import com.lorrovia.core.iNetwork.IAuthenticationNetwork
import com.lorrovia.core.iNetwork.IBaseNetwork
import com.lorrovia.core.models.AccessToken
import com.lorrovia.core.models.ApiEnvelope
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Resolves an access token for one URL and secret, either reusing the supplied token or requesting
 * a new one.
 */
internal class AuthenticationNetworkImpl : BaseNetworkImpl(), IAuthenticationNetwork {

    override lateinit var apiUrl: String

    // Always backed by the base class parameters; assignments are ignored.
    override var apiParams: LinkedHashMap<String, String>
        get() = super.apiParams
        set(value) {
        }

    override var apiRequestType: IBaseNetwork.RequestType = IBaseNetwork.RequestType.POST

    internal lateinit var secretKey: String
    internal var accessToken: AccessToken? = null

    /**
     * Authenticates and retrieves an access token.
     *
     * @return AccessToken? The cached access token if it is still usable, otherwise a newly received one.
     * @throws AtomException Thrown if there is an error during authentication.
     */
    @Throws(AtomException::class, IOException::class)
    suspend fun authenticate(): AccessToken? {
        // isTokenNullOrExpire also writes the grant-type parameters, so it must run before the
        // request below is built.
        if (isTokenNullOrExpire() || accessToken == null) {
            val headers = HashMap<String, String>()
            // The secret is sent with every grant type, alongside whatever grant parameters were
            // just set.
            apiParams[ApiParams.SECRET.value] = secretKey
            // The generic envelope type is passed explicitly so the body parses as AccessToken
            // rather than an untyped map.
            val type: ParameterizedType =
                Types.newParameterizedType(ApiEnvelope::class.java, AccessToken::class.java)
            val response = requestFromServer(
                apiUrl, apiParams, headers, ApiEnvelope<AccessToken>(), type
            )

            val responseHeader = response.header
                ?: throw AtomException(
                    Errors.CommonErrorCodes.Header_Is_Null_5081,
                    Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Header_Is_Null_5081),
                    null
                )

            // Success requires both the success code and a non-null body; otherwise execution
            // falls through to the throw below.
            if (responseHeader.code == apiSuccessCode) {
                val token = response.body
                if (token != null) {
                    // Expiry is measured from this local receipt time, not from any server
                    // timestamp.
                    token.time = System.currentTimeMillis()
                    return token
                }
            }
            // Reports the server's own code and message, including a success code that arrived
            // with an empty body.
            throw AtomException(responseHeader.code, responseHeader.message, null)
        }
        // Reached when the supplied token has no time or expiry, or is still within its lifetime.
        return accessToken
    }

    /**
     * Retrieves the access token asynchronously.
     *
     * @param url The URL endpoint to authenticate against.
     * @param secretKey The secret key used for authentication.
     * @param accessToken Optional access token for re-authentication.
     * @return AccessToken? The access token retrieved after successful authentication.
     * @throws AtomException Thrown if there is an error during authentication.
     */
    @Throws(AtomException::class, IOException::class)
    override suspend fun getAccessToken(
        url: String,
        secretKey: String,
        accessToken: AccessToken?
    ): AccessToken? {
        // authenticate reads these fields, so they must be assigned before it is called.
        this.apiUrl = url
        this.secretKey = secretKey
        this.accessToken = accessToken
        return authenticate()
    }

    /**
     * Checks if the current access token is null or expired, and sets the grant type parameters accordingly.
     *
     * @return Boolean True if there is no access token, or it is expired; otherwise, False.
     */
    fun isTokenNullOrExpire(): Boolean {


        if (accessToken == null) {
            apiParams[ApiParams.GRANT_TYPE.value] = "secret"
            return true
        }

        // A token missing either time or expiry is treated as still valid.
        if (accessToken!!.time != null && accessToken!!.expiry != null) {
            val currentTime = System.currentTimeMillis()
            val diff = (currentTime - accessToken!!.time!!)

            // time is in milliseconds and expiry in seconds; expiry 3600 gives 3,600,000 ms, and
            // the token counts as expired only once strictly more than that has passed.
            if (diff > (accessToken!!.expiry!! * 1000L)) {
                // Without a refresh token an expired token is renewed with the secret grant.
                if (accessToken!!.refreshToken != null) {
                    val refreshToken = accessToken!!.refreshToken!!
                    apiParams[ApiParams.GRANT_TYPE.value] = "refresh"
                    apiParams[ApiParams.GRANT_TYPE_REFRESH.value] = refreshToken
                    return true
                }
                apiParams[ApiParams.GRANT_TYPE.value] = "secret"
                return true
            }
        }
        return false
    }
}
