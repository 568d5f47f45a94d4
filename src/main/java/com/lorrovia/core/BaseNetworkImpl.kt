/*
 * Holds the mutable state of one API call: request type, params, headers, last response text,
 * status code and error message. requestFromServer fills this state in as it runs, so a subclass
 * can read apiHttpResponseCode and apiErrorMessage after a call. request only forwards to
 * requestFromServer. The result model comes from Utilities.mapModel, using the caller's type and
 * ParameterizedType to pick the target.
 */
package com.lorrovia.core

import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.core.errors.Errors
import com.lorrovia.core.helper.Constants
import com.lorrovia.core.helper.Utilities
import com.lorrovia.core.helper.WebRequestHelper
import com.lorrovia.core.iNetwork.IBaseNetwork
import java.lang.reflect.ParameterizedType

/**
 * Sends a request through WebRequestHelper by apiRequestType and maps the reply body to the model.
 * A transport failure or a non-2xx reply is an AtomAPIException.
 */
internal abstract class BaseNetworkImpl : BaseService(), IBaseNetwork {

    /**
     * Read from apiUrl on every access, so it follows any later change to apiUrl.
     */
    override val apiEndPoint: String
        get() = apiUrl
    override var apiRequestType: IBaseNetwork.RequestType = IBaseNetwork.RequestType.GET
    override var apiMethod: String = ""
    override var apiParams: LinkedHashMap<String, String> = LinkedHashMap()
    override var apiHttpHeaders: HashMap<String, String> = HashMap()
    override var apiHttpResponse: String = ""
    override val apiSuccessCode: Int = Constants.SUCCESS_CODE_ONE
    /**
     * Stays 0 until a call returns; it is set from the HTTP status before the success check, so it
     * holds failing codes too.
     */
    override var apiHttpResponseCode: Int = 0
    override var apiErrorMessage: String = ""

    /**
     * Joins entries as key=value with & after apiUrl and ?, in the map's iteration order and
     * without URL-encoding; e.g. a=1 and b=2 give apiUrl?a=1&b=2, and an empty map gives apiUrl?.
     */
    override fun generateUrlFromParams(map: HashMap<String, String>): String =
        map.entries.joinToString("&", "$apiUrl?") { "${it.key}=${it.value}" }

    override suspend fun <T> request(url: String, params: LinkedHashMap<String, String>,
                                     headers: HashMap<String, String>, type: T,
                                     parameterizedType: ParameterizedType): T =
        requestFromServer(url, params, headers, type, parameterizedType)

    override suspend fun <T> requestFromServer(url: String, params: LinkedHashMap<String, String>,
                                               headers: HashMap<String, String>, type: T,
                                               parameterizedType: ParameterizedType): T {
        val helper = WebRequestHelper()
        // Any request type other than POST is sent as GET.
        val response = if (apiRequestType == IBaseNetwork.RequestType.POST) helper.post(url, params, headers)
                       else helper.get(url, params, headers)
        apiHttpResponseCode = response.code()
        // isSuccessful means status 200 to 299. For example, a 404 stores 404 and its status
        // message, then throws error 1003 before the body is read.
        if (!response.isSuccessful) {
            apiErrorMessage = response.message()
            throw AtomAPIException(Errors.NetworkErrorCodes.Web_Client_Exception_1003,
                Errors.getNetworkErrorMessage(Errors.NetworkErrorCodes.Web_Client_Exception_1003), null)
        }
        // A missing body becomes an empty string, and that is what mapModel receives.
        apiHttpResponse = response.body()?.string() ?: ""
        return Utilities.mapModel(type, apiHttpResponse, parameterizedType)
    }
}
