/*
 * Declares the contract for a network layer that builds a URL from a parameter map and sends
 * suspending requests. Each request takes its result type twice, as a value and as a
 * ParameterizedType. The mutable api properties hold one request's URL, method, type, parameters
 * and headers, plus the response body, response code and error message that the request produces.
 */
package com.lorrovia.core.iNetwork

import com.lorrovia.core.exceptions.AtomException
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.net.URISyntaxException

internal interface IBaseNetwork {

    enum class RequestType {GET, POST}

    fun generateUrlFromParams(map: HashMap<String, String>): String
    suspend fun <T> request(url: String, params: LinkedHashMap<String, String>,
                            headers: HashMap<String, String>, type: T,
                            parameterizedType: ParameterizedType): T

    /**
     * Same signature as request, but it declares AtomException and IOException, so Java callers
     * must handle them.
     */
    @Throws(AtomException::class, IOException::class)
    suspend fun <T> requestFromServer(url: String, params: LinkedHashMap<String, String>,
                                      headers: HashMap<String, String>, type: T,
                                      parameterizedType: ParameterizedType): T

    // Variables
    @get:Throws(URISyntaxException::class)
    val apiEndPoint: String
    var apiUrl: String
    var apiRequestType: RequestType
    var apiMethod: String
    var apiParams: LinkedHashMap<String, String>
    var apiHttpHeaders: HashMap<String, String>
    var apiHttpResponse: String
    /**
     * Read-only, unlike apiHttpResponseCode, which is writable so each response can set it.
     */
    val apiSuccessCode: Int
    var apiHttpResponseCode: Int
    var apiErrorMessage: String
    }
