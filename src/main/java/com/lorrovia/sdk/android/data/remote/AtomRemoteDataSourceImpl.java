/*
 * Sends GET and POST requests through an injected AtomApi service and turns each asynchronous
 * result into a call on the caller's Callback: onSuccess for HTTP 200, onError for other status
 * codes or unparseable bodies, and onNetworkError when no response arrives. Each outcome is also
 * reported as an analytics event through MPEventHelper, and every publish is wrapped so its
 * exceptions are swallowed. A base URL that answers 200 is saved under "last_success_url".
 * getRetryDomainUrl compares that saved value with the configured primary and secondary base URLs
 * to choose the next host after a failure. A retry re-enters the same public method with the new
 * base and with a retry flag that getRetryDomainUrl may turn on, which limits a chain to three
 * attempts while the configured URLs stay the same.
 */
package com.lorrovia.sdk.android.data.remote;

import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.MPEventHelper;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.google.gson.internal.LinkedHashTreeMap;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;

import dagger.internal.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.QueryMap;

/**
 * All four public methods have the same shape: check the callback, join base URL and endpoint,
 * enqueue the call, then publish an event and either complete the callback or re-enter themselves
 * on another host. They differ in how the request is built and in the empty-endpoint check: the
 * two GET methods refuse to save or retry when the endpoint is empty, and the two POST methods do
 * not check it.
 */
public class AtomRemoteDataSourceImpl implements AtomApiDataSource {

    /**
     * Service that builds each request; every method here only enqueues its call and never
     * executes it synchronously.
     */
    private final AtomApi mAtomApi;

    /**
     * Receives the service from dependency injection; it is the only field, and everything else a
     * request needs is passed in or read from static helpers.
     */
    @Inject
    public AtomRemoteDataSourceImpl(AtomApi atomApi) {
        this.mAtomApi = atomApi;
    }

    /**
     * Returns the throwable's message, or an empty string when the throwable or its message is
     * null or reading it throws. Callers can therefore pass the result straight into events and
     * AtomAPIException without null checks.
     */
    private String getLocalizedMessage(Throwable throwable) {
        try {
            if (null != throwable && null != throwable.getMessage()) {
                return throwable.getMessage();
            } else if (null != throwable && null != throwable.getMessage()) {
                return throwable.getLocalizedMessage();
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Wraps an already serialized string as an OkHttp body; the media type that
     * postApiWebRequestAsJson passes names UTF-8, which OkHttp uses to encode the string.
     */
    private RequestBody getRequestBody(String data, MediaType type) {
        return RequestBody.create(data, type);
    }

    /**
     * Chooses one analytics event for a 200 response from the envelope in its body. A header code
     * of 1 gives a success event, and any other header gives an error event with that header's own
     * code and message. A missing envelope or header gives code 5081, and a body that fails the
     * JSON object check gives code 5074. Each publish is caught and ignored, so the caller's
     * onSuccess still runs after it.
     */
    private void sendMPEvents(Response response, JSONObject params) {
        // The converted body is serialized back to a JSON string and parsed again as an Envelope
        // below.
        String json = Common.getJSON(response.body(), LinkedHashTreeMap.class);
        if (Common.isValidJsonObject(json)) {
            Envelope envelope = Common.getObjectFromGSON(json, Envelope.class);
            // Code 1 is the only success value; a body whose header carries any other code is
            // still passed to onSuccess by the callers, but it is reported here as an error.
            if (envelope != null && envelope.getHeader() != null && envelope.getHeader().getCode() == 1) {
                try {
                    MPEventHelper.INSTANCE.publishApiSuccessEvent(
                            ConnectionDetails.getConnectionDetails(),
                            params
                    );
                } catch (Exception ignore) {
                }

            } else if (envelope != null && envelope.getHeader() != null) {
                try {
                    MPEventHelper.INSTANCE.publishApiErrorEvent(
                            ConnectionDetails.getConnectionDetails(),
                            params,
                            envelope.getHeader().getCode(), envelope.getHeader().getMessage()
                    );
                } catch (Exception ignore) {
                }
            } else {
                // Reached when the JSON was accepted but yielded no envelope or no header.
                try {
                    MPEventHelper.INSTANCE.publishApiErrorEvent(
                            ConnectionDetails.getConnectionDetails(),
                            params,
                            5081, Errors.getErrorMessage(5081)
                    );
                } catch (Exception ignore) {
                }
            }
        } else {
            // The body failed the JSON object check, so no envelope is read.
            try {
                MPEventHelper.INSTANCE.publishApiErrorEvent(
                        ConnectionDetails.getConnectionDetails(),
                        params,
                        5074, Errors.getErrorMessage(5074)
                );
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @param baseUrl         Base url
     * @param urlEndpoint     end point of url
     * @param accessToken     for authentication
     * @param connectTimeOut  time out for connection
     * @param readTimeout     time out for read config
     * @param writeTimeout    time out for write config
     * @param callback        pass information
     * @param isRetryRequired true or false for retry job
     */
    @Override
    public void getApiWebRequest(String baseUrl, String urlEndpoint, String accessToken, String connectTimeOut, String readTimeout, String writeTimeout, Callback callback, boolean isRetryRequired) {
        // Fails before any request is enqueued, because every outcome below is delivered only
        // through the callback.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        // The endpoint is appended to the base as-is, with no separator added; a retry keeps the
        // endpoint and swaps only the base.
        String url = baseUrl + urlEndpoint;
        // The call runs asynchronously, so this method returns at once and the result arrives
        // later in onResponse or onFailure. The three timeouts are handed to the service as
        // strings, unchanged.
        mAtomApi.getApiWebRequest(url, accessToken, connectTimeOut, readTimeout, writeTimeout).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call call, Response response) {
                // Built once from the call, status code and body text, so the success, error and
                // failure events share the same parameters.
                JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(call, response.code(), Common.objectToString(response.body()));
                if (response.code() == 200) {
                    // A request with an empty endpoint does not record its base as the last
                    // success, and the same check below keeps it from being retried.
                    if (!urlEndpoint.equals(""))
                        Common.saveData(AtomManager.getAppInstance(), "last_success_url", baseUrl);
                    // The event is published before onSuccess, so it goes out even if the callback
                    // throws.
                    sendMPEvents(response, params);
                    callback.onSuccess(response);
                } else {
                    try {
                        // Any status other than exactly 200, including other 2xx codes, takes this
                        // failure path.
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                response.code(),
                                response.message()
                        );
                    } catch (Exception ignore) {
                    }
                    // Retries only when the caller allowed it and the endpoint is non-empty;
                    // otherwise the status becomes an onError with code 5081.
                    if (isRetryRequired && !urlEndpoint.equals("")) {
                        // api failed
                        List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                        // isFailover index 0 value false
                        isFailoverFeatureEnabled.add(0, false);
                        // Arguments are evaluated left to right, so getRetryDomainUrl fills index
                        // 0 of the list before get(0) reads it as the next retry flag; a plain
                        // boolean argument could not be changed by the callee. Example with
                        // primary P, secondary S and a custom base C saved as the last success: C
                        // fails, the flag turns true and the retry goes to P. P fails, the flag
                        // stays false and the retry goes to S. S fails and onError is called,
                        // ending the chain after three attempts.
                        getApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, connectTimeOut, readTimeout, writeTimeout, callback, isFailoverFeatureEnabled.get(0));
                    } else {
                        // The cause keeps the real HTTP status and message, while the outer
                        // exception carries code 5081.
                        callback.onError(new AtomException(5081, Errors.getErrorMessage(5081),
                                new AtomAPIException(response.code(), response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // A response that could not be parsed is final: it is never retried on another
                // host and goes to onError, not onNetworkError.
                if (throwable instanceof JsonDataException || throwable instanceof JsonEncodingException) {
                    // Invalid response handler
                    try {
                        // Building the parameters sits inside the try as well, so a failure there
                        // also just skips the event.
                        JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                        MPEventHelper.INSTANCE.publishApiErrorEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                    } catch (Exception ignore) {
                    }
                    // The cause carries status 0 because there is no usable HTTP status.
                    AtomException atomError = new AtomException(5074, Errors.getErrorMessage(5074),
                            new AtomAPIException(0, getLocalizedMessage(throwable)));
                    callback.onError(atomError);
                } else {
                    // Request failed without a response
                    try {
                        // Code 0 marks that no HTTP status was received.
                        JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                0,
                                getLocalizedMessage(throwable)
                        );
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                0,
                                getLocalizedMessage(throwable)
                        );
                    } catch (Exception ignore) {
                    }
                    // Another host is tried only while the device reports a connection; when
                    // offline, the caller gets onNetworkError at once even if a retry was allowed.
                    if (Common.isConnected(AtomManager.getAppInstance())) {
                        if (isRetryRequired && !urlEndpoint.equals("")) {
                            List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                            isFailoverFeatureEnabled.add(0, false);
                            // Same host choice and flag hand-off as the non-200 path above.
                            getApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, connectTimeOut, readTimeout, writeTimeout, callback, isFailoverFeatureEnabled.get(0));
                        } else {
                            AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                    new AtomAPIException(0, getLocalizedMessage(throwable)));
                            // Connected, but retrying is not allowed, so the transport failure is
                            // delivered as a network error with code 5074.
                            callback.onNetworkError(networkError);
                        }
                    } else {
                        AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                new AtomAPIException(0, getLocalizedMessage(throwable)));
                        callback.onNetworkError(networkError);
                    }

                }
            }
        });
    }

    /**
     * Returns the base URL for the next attempt and sets index 0 of the list to say whether that
     * attempt may retry again. The list must already hold an element at index 0, because set(0,
     * ...) needs it to exist. The flag turns true only when the failing base equals the saved last
     * success and is neither the primary nor the secondary URL. Host choice: any base other than
     * the primary goes to the primary, and the primary goes to the secondary. When primary and
     * secondary are equal, the failing base itself is returned.
     */
    String getRetryDomainUrl(String baseUrl, Context context, List<Boolean> isFailoverFeatureEnabled) {
        // Example: saved C, base C, and primary and secondary both different from C gives true;
        // base P or S, or a base different from the saved one, leaves the flag false.
        if (!TextUtils.isEmpty(Common.getSaveData(context, "last_success_url"))
                && Common.getSaveData(context, "last_success_url") != null && Common.getSaveData(context, "last_success_url")
                .equals(baseUrl) && (!baseUrl.equals(ApiUrls.getInstance(context).getBaseUrl()) && !baseUrl.equals(ApiUrls.getInstance(context).getSecondary_base_url()))) {
            isFailoverFeatureEnabled.set(0, true);
        }

        // Example: base S or C returns P, and base P returns S.
        if (!baseUrl.equals(ApiUrls.getInstance(context).getBaseUrl())) {
            return ApiUrls.getInstance(AtomManager.getAppInstance()).getBaseUrl();
        } else {
            if (!baseUrl.equals(ApiUrls.getInstance(context).getSecondary_base_url())) {
                return ApiUrls.getInstance(AtomManager.getAppInstance()).getSecondary_base_url();
            } else {
                // Reached only when primary and secondary are the same URL, so the retry goes back
                // to the base that just failed.
                return baseUrl;
            }
        }
    }

    /**
     * @param baseUrl         Base url
     * @param urlEndpoint     endpoint of url
     * @param accessToken     for authentication
     * @param params          params body of api
     * @param callback        pass information
     * @param isRetryRequired true or false for retry job
     */
    @Override
    public void postApiWebRequest(String baseUrl, String urlEndpoint, String accessToken, HashMap<String, String> params,
                                  Callback callback, boolean isRetryRequired) {
        // Checked before enqueueing, as in the GET methods.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        String url = baseUrl + urlEndpoint;
        // The string map goes to the service unchanged and is kept for a retry, which resends the
        // same map to the new base.
        mAtomApi.postApiWebRequest(url, accessToken, params).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(call, response.code(), Common.objectToString(response.body()));
                if (response.code() == 200) {
                    // Unlike the GET methods, a 200 here saves the base even when the endpoint is
                    // empty.
                    Common.saveData(AtomManager.getAppInstance(), "last_success_url", baseUrl);
                    sendMPEvents(response, mp_params);
                    callback.onSuccess(response);
                } else {
                    try {
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                response.code(),
                                response.message()
                        );
                    } catch (Exception ignore) {
                    }
                    // The retry depends only on the flag; the POST paths do not check the endpoint
                    // for emptiness.
                    if (isRetryRequired) {
                        // api failed
                        List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                        // isFailover index 0 value false
                        isFailoverFeatureEnabled.add(0, false);
                        // Host choice and flag hand-off match the GET paths, so the same
                        // three-attempt limit applies.
                        postApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, params, callback, isFailoverFeatureEnabled.get(0));
                    } else {
                        callback.onError(new AtomException(5081, Errors.getErrorMessage(5081),
                                new AtomAPIException(response.code(), response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // Parse failures end in onError with 5074 and are not retried, as in the GET
                // paths.
                if (throwable instanceof JsonDataException || throwable instanceof JsonEncodingException) {
                    // Invalid response handler
                    try {
                        JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                        MPEventHelper.INSTANCE.publishApiErrorEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                    } catch (Exception ignore) {
                    }
                    AtomException atomError = new AtomException(5074, Errors.getErrorMessage(5074),
                            new AtomAPIException(0, getLocalizedMessage(throwable)));
                    callback.onError(atomError);
                } else {
                    // Request failed without a response
                    try {
                        JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                0,
                                getLocalizedMessage(throwable)
                        );
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                0, getLocalizedMessage(throwable)
                        );
                    } catch (Exception ignore) {
                    }
                    // When offline, the retry is skipped and onNetworkError is called.
                    if (Common.isConnected(AtomManager.getAppInstance())) {
                        if (isRetryRequired) {
                            List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                            isFailoverFeatureEnabled.add(0, false);
                            postApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, params, callback, isFailoverFeatureEnabled.get(0));
                        } else {
                            AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                    new AtomAPIException(0, getLocalizedMessage(throwable)));
                            callback.onNetworkError(networkError);
                        }
                    } else {
                        AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                new AtomAPIException(0, getLocalizedMessage(throwable)));
                        callback.onNetworkError(networkError);
                    }

                }
            }
        });
    }

    /**
     * @param baseUrl         Base url
     * @param urlEndpoint     Endpoint
     * @param accessToken     for authentication
     * @param params          params request body
     * @param callback        pass information
     * @param isRetryRequired true or false for retry job
     */
    @Override
    public void postApiWebRequestAsJson(String baseUrl, String urlEndpoint, String accessToken, Object params,
                                        Callback callback, boolean isRetryRequired) {
        Preconditions.checkNotNull(callback, "callback cannot be null");
        String url = baseUrl + urlEndpoint;
        // The object is serialized here with Common.getJSON; each retry re-enters this method with
        // the original object and builds a new body.
        RequestBody body = getRequestBody(Common.getJSON(params), MediaType.parse("application/json; charset=utf-8"));
        mAtomApi.postApiWebRequestAsJson(url, accessToken, body).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call call, Response response) {
                // Named mp_params because params already holds the request object.
                JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(call, response.code(), Common.objectToString(response.body()));
                if (response.code() == 200) {
                    // Saves the base on 200 with no endpoint check, like postApiWebRequest.
                    Common.saveData(AtomManager.getAppInstance(), "last_success_url", baseUrl);
                    sendMPEvents(response, mp_params);
                    callback.onSuccess(response);
                } else {
                    try {
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                response.code(),
                                response.message()
                        );
                    } catch (Exception ignore) {
                    }
                    // Retries whenever the flag is set, whatever the endpoint.
                    if (isRetryRequired) {
                        // api failed
                        List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                        // isFailover index 0 value false
                        isFailoverFeatureEnabled.add(0, false);
                        postApiWebRequestAsJson(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, params, callback, isFailoverFeatureEnabled.get(0));
                    } else {
                        callback.onError(new AtomException(5081, Errors.getErrorMessage(5081),
                                new AtomAPIException(response.code(), response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // Unparseable responses end in onError with 5074, with no retry.
                if (throwable instanceof JsonDataException || throwable instanceof JsonEncodingException) {
                    try {
                        JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                        MPEventHelper.INSTANCE.publishApiErrorEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                    } catch (Exception ignore) {
                    }
                    AtomException atomError = new AtomException(5074, Errors.getErrorMessage(5074),
                            new AtomAPIException(0, getLocalizedMessage(throwable)));
                    callback.onError(atomError);
                } else {
                    try {
                        JSONObject mp_params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                0,
                                getLocalizedMessage(throwable)
                        );
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                mp_params,
                                0, getLocalizedMessage(throwable)
                        );
                    } catch (Exception ignore) {
                    }
                    // Without a connection there is no retry, only onNetworkError.
                    if (Common.isConnected(AtomManager.getAppInstance())) {
                        if (isRetryRequired) {
                            List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                            isFailoverFeatureEnabled.add(0, false);
                            postApiWebRequestAsJson(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled), urlEndpoint, accessToken, params, callback, isFailoverFeatureEnabled.get(0));
                        } else {
                            AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                    new AtomAPIException(0, getLocalizedMessage(throwable)));
                            callback.onNetworkError(networkError);
                        }
                    } else {
                        AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                new AtomAPIException(0, getLocalizedMessage(throwable)));
                        callback.onNetworkError(networkError);
                    }

                }
            }
        });
    }

    /**
     * Same flow as the other getApiWebRequest, except that the query map is passed to the service
     * on every attempt, including retries.
     */
    @Override
    public void getApiWebRequest(String baseUrl, String endPoint, String accessToken, @QueryMap Map<String,
            String> queryParameters, String connectTimeout, String readTimeout, String writeTimeout, Callback callback, boolean retryRequired) {
        Preconditions.checkNotNull(callback, "callback cannot be null");
        String url = baseUrl + endPoint;
        mAtomApi.getApiWebRequest(url, accessToken, queryParameters, connectTimeout, readTimeout, writeTimeout).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(
                        call,
                        response.code(),
                        Common.objectToString(response.body())
                );
                if (response.code() == 200) {
                    // An empty endPoint neither records the base as the last success nor allows
                    // the retry below.
                    if (!endPoint.equals(""))
                        Common.saveData(AtomManager.getAppInstance(), "last_success_url", baseUrl);
                    sendMPEvents(response, params);
                    callback.onSuccess(response);
                } else {
                    try {
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                response.code(),
                                response.message()
                        );
                    } catch (Exception ignore) {
                    }
                    // A non-200 status with retry allowed moves to the host from getRetryDomainUrl
                    // and keeps the query map and timeouts.
                    if (retryRequired && !endPoint.equals("")) {
                        List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                        // isFailover index 0 value false
                        isFailoverFeatureEnabled.add(0, false);
                        getApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled),
                                endPoint, accessToken, queryParameters, connectTimeout, readTimeout, writeTimeout, callback,
                                isFailoverFeatureEnabled.get(0));
                    } else {
                        callback.onError(new AtomException(5081, Errors.getErrorMessage(5081),
                                new AtomAPIException(response.code(), response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // Parse failures are final: onError with 5074.
                if (throwable instanceof JsonDataException || throwable instanceof JsonEncodingException) {
                    try {
                        JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                        MPEventHelper.INSTANCE.publishApiErrorEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                5074,
                                Errors.getErrorMessage(5074)
                        );
                    } catch (Exception ignore) {
                    }
                    AtomException atomError = new AtomException(5074, Errors.getErrorMessage(5074),
                            new AtomAPIException(0, getLocalizedMessage(throwable)));
                    callback.onError(atomError);
                } else {
                    // Request failed without a response
                    try {
                        JSONObject params = MPEventHelper.INSTANCE.buildHttpParams(
                                call,
                                0,
                                getLocalizedMessage(throwable)
                        );
                        MPEventHelper.INSTANCE.publishApiFailureEvent(
                                ConnectionDetails.getConnectionDetails(),
                                params,
                                0,
                                getLocalizedMessage(throwable)
                        );
                    } catch (Exception ignore) {
                    }
                    // Retries only when connected, allowed and the endPoint is non-empty;
                    // otherwise onNetworkError with 5074.
                    if (Common.isConnected(AtomManager.getAppInstance())) {
                        if (retryRequired && !endPoint.equals("")) {
                            List<Boolean> isFailoverFeatureEnabled = new ArrayList<>();
                            isFailoverFeatureEnabled.add(0, false);
                            getApiWebRequest(getRetryDomainUrl(baseUrl, AtomManager.getAppInstance(), isFailoverFeatureEnabled),
                                    endPoint, accessToken, queryParameters, connectTimeout, readTimeout, writeTimeout, callback,
                                    isFailoverFeatureEnabled.get(0));
                        } else {
                            AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                    new AtomAPIException(0, getLocalizedMessage(throwable)));
                            callback.onNetworkError(networkError);
                        }
                    } else {
                        // The offline path reports a network error without trying any other host.
                        AtomException networkError = new AtomException(5074, Errors.getErrorMessage(5074),
                                new AtomAPIException(0, getLocalizedMessage(throwable)));
                        callback.onNetworkError(networkError);
                    }

                }
            }
        });
    }

}
