/*
 * Each method returns an unexecuted Retrofit Call; nothing is sent until the caller runs execute
 * or enqueue. Replies are typed Object, so callers convert them into their own models afterwards.
 */
package com.lorrovia.sdk.android.data;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Requests to absolute URLs. The access token travels in the TOKEN_HEADER header, and the timeout
 * headers (milliseconds) are read by the interceptor of AtomNetworkModule. A null header value is
 * left out of the request.
 */
public interface AtomApi {

    /**
     * Shared by all four methods, so changing it renames the token header on every request at
     * once.
     */
    String TOKEN_HEADER = "X-Access-Token";

    @GET
    Call<Object> getApiWebRequest(@Url String url, @Header(TOKEN_HEADER) String accessToken,
                                  @Header("CONNECT_TIMEOUT") String connectTimeout,
                                  @Header("READ_TIMEOUT") String readTimeout,
                                  @Header("WRITE_TIMEOUT") String writeTimeout);

    /**
     * Same GET with the map appended as query parameters; Retrofit rejects a null key or value in
     * the map.
     */
    @GET
    Call<Object> getApiWebRequest(@Url String url, @Header(TOKEN_HEADER) String accessToken,
                                  @QueryMap Map<String, String> queryParameters,
                                  @Header("CONNECT_TIMEOUT") String connectTimeout,
                                  @Header("READ_TIMEOUT") String readTimeout,
                                  @Header("WRITE_TIMEOUT") String writeTimeout);

    /**
     * Sends params as a form-encoded body; as with the query map, Retrofit rejects a null key or
     * value.
     */
    @FormUrlEncoded
    @POST
    Call<Object> postApiWebRequest(@Url String url, @Header(TOKEN_HEADER) String accessToken,
                                   @FieldMap HashMap<String, String> params);

    /**
     * The body is sent exactly as the caller built it, content type included; no converter runs on
     * it.
     */
    @POST
    Call<Object> postApiWebRequestAsJson(@Url String url, @Header(TOKEN_HEADER) String accessToken,
                                         @Body RequestBody body);
}
