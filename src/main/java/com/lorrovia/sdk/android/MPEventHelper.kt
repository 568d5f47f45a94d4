/*
 * Forwards API success, error and failure events to MPAnalyticsManager and prints any
 * JSONException, so that exception never reaches the caller. buildHttpParams builds the JSON
 * parameters for those events from a Retrofit call and its response, recording request headers,
 * URL, method and body, then the response text and code.
 */
package com.lorrovia.sdk.android

import android.text.TextUtils
import com.lorrovia.sdk.android.common.Common
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

internal object MPEventHelper {
    fun publishApiSuccessEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?) {
        try {
            MPAnalyticsManager.trackApiSuccessEvent(connectionDetails, jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun publishApiErrorEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?, errorCode: Int, errorMsg: String?) {
        try {
            MPAnalyticsManager.trackApiErrorEvent(connectionDetails, jsonObject, errorCode, errorMsg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun publishApiFailureEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?, exceptionType: Int, exceptionMsg: String?) {
        try {
            MPAnalyticsManager.trackApiFailureEvent(connectionDetails, jsonObject, exceptionType, exceptionMsg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty object when call is null, response is null or empty, and responseCode is
     * null.
     */
    fun buildHttpParams(call: Call<*>?, responseCode: Int?, response: String?): JSONObject {
        val jsonObject = JSONObject()
        try {
            if (call != null) {
                val request: Request = call.request()
                // Each request field has its own try block, so a failure on one field does not
                // stop the fields after it.
                try {
                    jsonObject.put("Sdk_APIHttpRequestHeader", request.headers.toString())
                } catch (ex: Exception) { }
                try {
                    jsonObject.put("Sdk_APIUrl",request.url.toString())
                } catch (ex: Exception) { }
                try {
                    jsonObject.put("Sdk_APIHttpRequestMethod", request.method)
                    // The body is recorded only for non-GET requests that have one. A POST without
                    // a body records only its method.
                    if (request.method != "GET" && request.body != null) {
                        jsonObject.put("Sdk_APIHttpRequestBody", Common.objectToString(request.body))
                    }
                } catch (ex: Exception) {
                }
            }
            // An empty response string is left out; the null check also lets Kotlin smart-cast
            // response to String.
            if (!TextUtils.isEmpty(response) && response != null) {
                jsonObject.put("Sdk_APIHttpResponse", response)
            }
            if (responseCode != null) {
                jsonObject.put("Sdk_APIHttpResponseCode", responseCode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }
}
