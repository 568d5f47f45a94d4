package com.lorrovia.core.authentication

import com.lorrovia.core.BaseService
import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.iNetwork.IAuthenticationNetwork
import com.lorrovia.core.iService.IAuthenticationService
import com.lorrovia.core.models.AccessToken

/**
 * Wraps every failure from the network layer in an AtomException that carries a common error code.
 */
internal class AuthenticationServiceImpl : BaseService(), IAuthenticationService {
    /**
     * The authentication network instance used to retrieve access tokens.
     */
    private val authNetwork: IAuthenticationNetwork = AuthenticationNetworkImpl()

    /**
     * Retrieves an access token by authenticating with the specified URL and secret key.
     *
     * @param url The base URL of the authentication API.
     * @param secretKey The secret key used for authentication.
     * @param accessToken Optional existing access token to reuse.
     * @return AccessToken? The retrieved access token.
     * @throws AtomException If there is an error during the access token retrieval process.
     */
    override suspend fun getAccessToken(
        url: String,
        secretKey: String,
        accessToken: AccessToken?
    ): AccessToken? {

        return try {
            authNetwork.getAccessToken(url, secretKey, accessToken)
        } catch (ex: AtomAPIException) {
            throw AtomException(
                Errors.CommonErrorCodes.Request_Failed_5002,
                Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Request_Failed_5002),
                ex
            )
        } catch (ex: Exception) {
            throw AtomException(
                Errors.CommonErrorCodes.General_Access_Token_Error_5003,
                Errors.getCommonErrorMessage(Errors.CommonErrorCodes.General_Access_Token_Error_5003),
                ex
            )
        }
    }
}
