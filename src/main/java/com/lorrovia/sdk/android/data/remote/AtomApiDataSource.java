/*
 * Declares the asynchronous web requests of the remote data layer: POST with a string map or with
 * any object as the body, and GET with or without a query map. Each call reports its outcome only
 * through the given Callback, and the final boolean turns retrying on or off.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.QueryMap;

public interface AtomApiDataSource {

    void postApiWebRequest(String baseUrl, String urlEndpoint, String accessToken, HashMap<String, String> params, Callback callback,
                           boolean retry);

    void postApiWebRequestAsJson(String baseUrl, String urlEndpoint, String accessToken, Object params, Callback callback, boolean retry);

    void getApiWebRequest(String baseUrl, String urlEndpoint, String accessToken, String connectTimeOut, String readTimeout,
                          String writeTimeout, Callback callback, boolean retry);

    void getApiWebRequest(String baseUrl, String urlEndpoint, String accessToken, @QueryMap Map<String, String> queryParameters,
                          String connectTimeOut, String readTimeout, String writeTimeout, Callback callback, boolean retry) ;
}
