/*
 * Wraps the SDK's remote calls. Most public methods turn a URL and parameters into an HTTP call
 * through AtomApiDataSource, then hand the caller's callback either a typed model or an
 * AtomException whose outer code belongs to that method. Most methods first get an AccessToken
 * through getAccessToken and send the real request from inside the token callback, against the
 * base URL chosen by getDomainUrl. getApiUrls, getLocalData and getRemoteConfig skip the token and
 * call the caller's URL directly. Authenticated replies are read as an Envelope: its Header code
 * decides success, and its body is converted to the target model and checked for required content.
 * The only instance state is the injected data source, and each authenticated call reads the saved
 * "last_success_url" value through Common.
 */
package com.lorrovia.sdk.android.data.remote;

import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.IP2LocationResponse;
import com.lorrovia.sdk.android.InventoryBody;
import com.lorrovia.sdk.android.InventoryProtocol;
import com.lorrovia.sdk.android.LocationResponse;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.protocol.ProtocolBody;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Response;

/**
 * Several methods take a raw Callback and read raw retrofit2 Response objects, so rawtypes and
 * unchecked warnings are silenced for the whole class rather than at each call site.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AtomRepository {



    // Every HTTP call in this class goes through this field. Only the injected constructor sets
    // it, and the request methods call it directly, so they need an instance built through that
    // constructor.
    private AtomApiDataSource atomApiDataSource;

    // These are the parameter keys put on the wire. PRM_UUID is used by generateUser, PRM_PSK by
    // the first getServers, PRM_USERNAME by getLastConnectionDetail and the second getServers, and
    // PRM_DEVICE_TYPE and PRM_RESELLER_ID only by the second getServers. Changing a value changes
    // the parameter name that is sent.
    private static final String PRM_UUID = "uuid";
    private static final String PRM_PSK = "sPsk";
    private static final String PRM_DEVICE_TYPE = "sDeviceType";
    private static final String PRM_USERNAME = "sUsername";
    private static final String PRM_RESELLER_ID = "iResellerId";

    // Marked for javax.inject, so the injection framework supplies the data source that all
    // request methods of this instance use.
    @Inject
    public AtomRepository(AtomApiDataSource atomApiDataSource) {
        this.atomApiDataSource = atomApiDataSource;
    }

    /**
     * this method used to generate a vpn user
     *
     * @param uuid        this your unique identifier
     * @param clientId     this is your client identifier
     * @param clientSecret this is your client secret
     * @param url          this is the url for the request
     * @param callback     this is the callback to get the data in success and error block
     */
    public void generateUser(String url, String clientId, String clientSecret, String uuid, Callback<VpnUserModel> callback) {
        // The uuid post only happens after a token arrives, and every outcome reaches the caller
        // through callback; the method itself returns nothing.
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                // The form carries only the uuid. A null uuid is stored as a null value, because
                // HashMap accepts null values.
                HashMap<String, String> param = new HashMap<>();
                param.put(PRM_UUID, uuid);
                // The token's access string goes with the request. The base URL comes from
                // getDomainUrl, so a saved successful URL takes priority over the ApiUrls default.
                atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), param, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        // Request-level failures are wrapped so the caller always sees outer code
                        // 5034, with the original exception kept as the cause.
                        callback.onError(getAtomException(new AtomException(5034, Errors.getErrorMessage(5034), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        // Network failures keep outer code 5034 but record whether the data source
                        // reported 5074. When e has code 5074 the chain is 5034 ->
                        // AtomAPIException 5074 -> e; for any other code it is 5034 ->
                        // AtomAPIException 5034 -> e.
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5034, Errors.getErrorMessage(5034), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5034, Errors.getErrorMessage(5034), new AtomAPIException(5034, Errors.getErrorMessage(5034), e))));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        // The raw body goes through Common.getJSON and Common.getObjectFromGSON to
                        // become an Envelope. A null Envelope or a null Header each ends in a
                        // plain 5034 error with no cause.
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                // Header code 1 is the only success value here. Any other value,
                                // including 0 and negatives, goes to the error mapping below.
                                if (header.getCode() == 1) {
                                    VpnUserModel model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), VpnUserModel.class);
                                    // A decoded user also fails unless both the VPN username and
                                    // the password are non-empty. TextUtils.isEmpty treats null
                                    // and "" alike, so a body with only a username still yields
                                    // 5034, with header code 1 and its message in the cause.
                                    if (model == null || TextUtils.isEmpty(model.getVpnUsername()) || TextUtils.isEmpty(model.getVpnPassword())) {
                                        AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                        callback.onError(getAtomException(new AtomException(5034, Errors.getErrorMessage(5034), exception)));
                                    } else {
                                        callback.onSuccess(model);
                                    }
                                } else {
                                    // The header code and message are kept as the cause, so
                                    // callers can read the server's own code even when the outer
                                    // code is the generic 5034.
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    // For example, a header code of 100019 reaches the caller as
                                    // outer code 100019 with the message Errors returns for
                                    // 100019, while 100020 becomes 5034 with the 5034 message.
                                    int errorCode = 5034;
                                    // these server codes are passed on to the caller as they are
                                    if (header.getCode() == 100016 ||
                                            header.getCode() == 100019 ||
                                            header.getCode() == 100023 ||
                                            header.getCode() == 100027 ||
                                            header.getCode() == 100028 ||
                                            header.getCode() == 100029 ||
                                            header.getCode() == 60001 ||
                                            header.getCode() == 60002 ||
                                            header.getCode() == 60003) {
                                        errorCode = header.getCode();
                                    }
                                    callback.onError(getAtomException(new AtomException(errorCode, Errors.getErrorMessage(errorCode), exception)));
                                }
                            } else {
                                // With no header there is no server code to keep, so the error
                                // carries no cause.
                                callback.onError(getAtomException(new AtomException(5034, Errors.getErrorMessage(5034))));
                            }
                        } else {
                            // The same plain 5034 error is used when the body could not be turned
                            // into an Envelope at all.
                            callback.onError(getAtomException(new AtomException(5034, Errors.getErrorMessage(5034))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                // Token failures are wrapped in an AtomAPIException with code 5034 and the token
                // error as cause. They do not pass through getAtomException, so this class sets no
                // API-error flag on them, while most sibling methods forward token errors
                // unchanged.
                callback.onError(new AtomAPIException(5034, Errors.getErrorMessage(5034), throwable));
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(new AtomAPIException(5034, Errors.getErrorMessage(5034), throwable));
            }
        });
    }

    /**
     * this method is used to get the access token
     *
     * @param clientId     it is your client id
     * @param clientSecret it is your client secret
     * @param callback     it is the call back to get success and error data
     */
    public void getAccessToken(String clientId, String clientSecret, Callback<AccessToken> callback) {
        // A token is fetched only when AtomManager has an instance. When getInstance() returns
        // null, no method of the callback is called, so every request method built on this one
        // also produces no callback.
        if(AtomManager.getInstance() != null) {
            // A new Authentication is created for each call, with no arguments, and it reports the
            // token or the failure straight to the given callback.
            Authentication authentication = new Authentication();
            authentication.authenticate(callback);
        }
    }


    /**
     * this method used to get the acknowledgement servers
     *
     * @param clientId     this is your client identifier
     * @param clientSecret this is your client secret
     * @param url          this is the url for the request
     * @param callback     this is the callback to get the data in success and error block
     */
    public void getAcknowledgementServers(String url, String clientId, String clientSecret, String deviceType, Callback<InventoryBody> callback) {
        // Requests the URL exactly as given, with no device-type suffix, and accepts the reply
        // only when the decoded InventoryBody has a non-empty acknowledgement server list.
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        // Every request and parse failure in this method uses outer code 5056.
                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        // For network failures, code 5074 adds an AtomAPIException 5074 layer
                        // between 5056 and the original. Other codes are wrapped directly as 5056
                        // -> e.
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        // The body is decoded in two steps: first to an Envelope, then the
                        // Envelope body is passed through Common again to get the InventoryBody.
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // An empty list fails just like a missing one, so a reply with
                                    // header code 1 but no acknowledgement servers yields 5056
                                    // without a cause.
                                    if (inventoryBody == null || inventoryBody.getAcknowledgementServer() == null || inventoryBody.getAcknowledgementServer().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                                    } else {
                                        callback.onSuccess(inventoryBody);
                                    }
                                } else {
                                    // Any header code other than 1 becomes 5056, with the server
                                    // code and message as the cause; no server code is passed on
                                    // as the outer code here.
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                // Token errors reach the caller unchanged, keeping their own code, and this class
                // does not flag them as API errors.
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches the configuration list for one device type by appending "/" and deviceType to the
    // path. For example, url "configs" with deviceType "android" requests "configs/android" on the
    // base URL. Success needs a non-empty OVPN configuration list in the InventoryBody.
    public void getAllConfigurations(String url, String clientId, String clientSecret, String deviceType, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        // Request and parse failures use outer code 5080 here, with the data
                        // source's exception as the cause.
                        callback.onError(getAtomException(new AtomException(5080, Errors.getErrorMessage(5080), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        // Here a 5074 network error is rewrapped with outer code 5074 itself, so
                        // callers see 5074 rather than 5080. Any other code becomes 5080 with e as
                        // the cause.
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5074, Errors.getErrorMessage(5074), e)));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5080, Errors.getErrorMessage(5080), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // A null model, a null configuration list or an empty one all
                                    // yield 5080 without a cause.
                                    if (model == null || model.getOvpnConfiguration() == null || model.getOvpnConfiguration().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
                                    } else {
                                        callback.onSuccess(model);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5080, Errors.getErrorMessage(5080), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches the endpoint list without a token. url is the whole address, the path is empty, and
    // the final argument is false where the authenticated calls pass true.
    public void getApiUrls(String url, Callback callback) {
        atomApiDataSource.getApiWebRequest(url, "", null, null, null, null, new Callback<Response>() {
            @Override
            public void onError(AtomException e) {
                // Errors from the data source pass through with no wrapping and no API-error flag.
                callback.onError(e);
            }

            @Override
            public void onNetworkError(AtomException e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onSuccess(Response response) {
                // A null body and an Envelope with no body both end in onError(null), so callers
                // of this method must handle a null exception.
                if (response.body() != null) {
                    Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                    if (envelope != null && envelope.getBody() != null) {
                        // The Header is not read here. Any Envelope with a body is converted to
                        // ApiUrls, and if that conversion returns null, onSuccess receives null.
                        ApiUrls model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), ApiUrls.class);
                        callback.onSuccess(model);
                    } else {
                        callback.onError(null);
                    }
                } else {
                    callback.onError(null);
                }
            }
        }, false);
    }

    // Fetches channels on the path url + "/" + deviceType. Success needs at least one channel in
    // the InventoryBody; otherwise the result is 5093.
    public void getChannels(String url, String clientId, String clientSecret, String deviceType, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5093, Errors.getErrorMessage(5093), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            // Network failures keep 5093 as the outer code. Code 5074 adds an
                            // inner AtomAPIException 5074, and other codes use one
                            // AtomAPIException 5093 directly around e.
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5093, Errors.getErrorMessage(5093), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5093, Errors.getErrorMessage(5093), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // For a list, size() <= 0 is the same test as isEmpty, so zero
                                    // channels fail just like a missing list.
                                    if (inventoryBody == null || inventoryBody.getChannels() == null || inventoryBody.getChannels().size() <= 0) {
                                        callback.onError(getAtomException(new AtomException(5093, Errors.getErrorMessage(5093))));
                                    } else {
                                        callback.onSuccess(inventoryBody);
                                    }
                                } else {
                                    // A non-1 header code becomes 5093, with the server code and
                                    // message kept in the AtomAPIException cause.
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5093, Errors.getErrorMessage(5093), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5093, Errors.getErrorMessage(5093))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5093, Errors.getErrorMessage(5093))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onError(throwable);
            }
        });
    }

    // Follows the same flow as getChannels, on url + "/" + deviceType, but requires a non-empty
    // city list and uses outer code 5055.
    public void getCities(String url, String clientId, String clientSecret, String deviceType, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5055, Errors.getErrorMessage(5055), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5055, Errors.getErrorMessage(5055), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            // Apart from 5074, the network failure here has an AtomAPIException as
                            // its outer object rather than a plain AtomException, still with code
                            // 5055.
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5055, Errors.getErrorMessage(5055), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // A decoded body with no cities, or with an empty city list,
                                    // yields 5055 without a cause.
                                    if (model == null || model.getCities() == null || model.getCities().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
                                    } else {
                                        callback.onSuccess(model);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5055, Errors.getErrorMessage(5055), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onError(throwable);
            }
        });
    }

    // Fetches the location of the current connection from url, with no device-type suffix. Errors
    // from the request and from parsing use 5110.
    public void getConnectedLocation(String url, String clientId, String clientSecret, Callback<LocationResponse> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5110, Errors.getErrorMessage(5110), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                // Here any positive header code counts as success, not only 1. A
                                // header code of 2 is still decoded into LocationResponse, while 0
                                // or a negative code goes to the 5110 error with the server code
                                // as cause.
                                if (header.getCode() > 0) {
                                    LocationResponse location = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), LocationResponse.class);
                                    // Only a null result fails; a LocationResponse with empty
                                    // fields is still delivered.
                                    if (location == null) {
                                        callback.onError(getAtomException(new AtomException(5110, Errors.getErrorMessage(5110))));
                                    } else {
                                        callback.onSuccess(location);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5110, Errors.getErrorMessage(5110), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5110, Errors.getErrorMessage(5110))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5110, Errors.getErrorMessage(5110))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches countries on url + "/" + deviceType and requires a non-empty country list. Every
    // failure path while handling the reply uses outer code 5056.
    public void getCountries(String url, String clientId, String clientSecret, String deviceType, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // A missing or empty country list is treated the same as a
                                    // failed decode.
                                    if (model == null || model.getCountries() == null || model.getCountries().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                                    } else {
                                        callback.onSuccess(model);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches data centers for the token's reseller. The path is url + "/" +
    // token.getResellerId(), so the reseller comes from the token, not from a parameter. For
    // example, url "datacenters" with reseller id "7" requests "datacenters/7".
    public void getDataCenters(String url, String clientId, String clientSecret, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + token.getResellerId(), token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5054, Errors.getErrorMessage(5054), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            // The network wrapping here has a single layer: code 5074 becomes
                            // AtomAPIException 5074 -> e, and any other code becomes
                            // AtomAPIException 5054 -> e.
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5074, Errors.getErrorMessage(5074), e)));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5054, Errors.getErrorMessage(5054), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody model = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // Zero data centers, a missing list or a failed decode all
                                    // yield 5054 without a cause.
                                    if (model == null || model.getDataCenters() == null || model.getDataCenters().size() <= 0) {
                                        callback.onError(getAtomException(new AtomException(5054, Errors.getErrorMessage(5054))));
                                    } else {
                                        callback.onSuccess(model);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5054, Errors.getErrorMessage(5054), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5054, Errors.getErrorMessage(5054))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5054, Errors.getErrorMessage(5054))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onError(throwable);
            }
        });
    }

    // Chooses the base URL for every authenticated call. The value saved under "last_success_url"
    // wins whenever it is non-empty; otherwise ApiUrls supplies its base URL. The saved value is
    // read twice, once for the test and once for the return. The method is package-private, so
    // only classes in this package call it directly.
    String getDomainUrl(Context context) {
        if (!TextUtils.isEmpty(Common.getSaveData(context, "last_success_url"))) {
            return Common.getSaveData(context, "last_success_url");

        }
        // Reached when nothing is saved or the saved value is empty. ApiUrls.getInstance is given
        // the same context.
        return ApiUrls.getInstance(context).getBaseUrl();
    }

    // Posts the username and returns the last connection details decoded from the body. Any
    // non-null ConnectionDetails counts as success, and failures use 5044.
    public void getLastConnectionDetail(String url, String clientId, String clientSecret, String username, Callback<ConnectionDetails> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                // The form carries only the username, under the key "sUsername".
                HashMap<String, String> param = new HashMap<>();
                param.put(PRM_USERNAME, username);
                atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), param, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5044, Errors.getErrorMessage(5044), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            // A 5074 network failure gets an inner AtomAPIException 5074 layer
                            // under 5044; other codes are wrapped directly as 5044 -> e.
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5044, Errors.getErrorMessage(5044), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5044, Errors.getErrorMessage(5044), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    ConnectionDetails connectionDetails = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), ConnectionDetails.class);
                                    // No field of ConnectionDetails is checked, so a decoded
                                    // object with empty fields is still delivered.
                                    if (connectionDetails == null) {
                                        callback.onError(getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
                                    } else {
                                        callback.onSuccess(connectionDetails);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5044, Errors.getErrorMessage(5044), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // A plain GET of any URL, with no token and no Envelope handling. Whatever non-null body the
    // Response holds is passed to onSuccess as it is, so the caller decides its type.
    public void getLocalData(String url, Callback callback) {
        atomApiDataSource.getApiWebRequest(url, "", null, null, null, null, new Callback<Response>() {
            @Override
            public void onError(AtomException e) {
                callback.onError(e);
            }

            @Override
            public void onNetworkError(AtomException e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onSuccess(Response response) {
                if (response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    // A null body yields onError(null), not an exception object.
                    callback.onError(null);
                }
            }
        }, false);
    }

    // Looks up the device location from its IP on url, using the token. Success needs a decoded
    // response with a non-empty ISO2 value; request and parse failures use 5114.
    public void getLocationFromIP(String url, String clientId, String clientSecret, Callback<IP2LocationResponse> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5114, Errors.getErrorMessage(5114), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    IP2LocationResponse locationResponse = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), IP2LocationResponse.class);
                                    // A null or empty iso2 field is treated as no result, so a
                                    // body that has other fields but no iso2 still yields 5114.
                                    if (locationResponse == null || TextUtils.isEmpty(locationResponse.getIso2())) {
                                        callback.onError(getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
                                    } else {
                                        callback.onSuccess(locationResponse);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5114, Errors.getErrorMessage(5114), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches analytics event definitions into MPBody. Its error mapping differs from the other
    // authenticated calls: every built error uses 5074, except a missing header, which uses 5081.
    public void getMPAnalyticsEvents(String url, String clientId, String clientSecret, Callback<MPBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        // A request-level error keeps its own code here; getAtomException only
                        // sets the API-error flag on that same object.
                        callback.onError(getAtomException(e));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            // Every network failure comes out as 5074. Code 5074 gets an outer
                            // AtomException 5074 around an AtomAPIException 5074 around e, and any
                            // other code gets one AtomAPIException 5074 layer around e.
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5074, Errors.getErrorMessage(5074), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5074, Errors.getErrorMessage(5074), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        // Decoding MPBody and the caller's callbacks both run inside this try. Any
                        // exception thrown while decoding, or by the caller's own onSuccess or
                        // onError, is turned into an onError with 5074 and no cause.
                        try {
                            if (envelope != null) {
                                Header header = envelope.getHeader();
                                if (header != null) {
                                    if (header.getCode() == 1) {
                                        MPBody mpEvents = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), MPBody.class);
                                        // Only a non-null event field is required; it is not
                                        // checked for emptiness.
                                        if (mpEvents != null && mpEvents.getMpEvent() != null) {
                                            callback.onSuccess(mpEvents);
                                        } else {
                                            callback.onError(getAtomException(new AtomException(5074, Errors.getErrorMessage(5074), null)));
                                        }
                                    } else {
                                        AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                        callback.onError(getAtomException(new AtomException(5074, Errors.getErrorMessage(5074), exception)));
                                    }
                                } else {
                                    // A missing header is reported as 5081, so it can be told
                                    // apart from the 5074 used for the other failures in this
                                    // method.
                                    callback.onError(getAtomException(new AtomException(5081, Errors.getErrorMessage(5081), null)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5074, Errors.getErrorMessage(5074),null)));
                            }
                        } catch (Exception e) {
                            callback.onError(getAtomException(new AtomException(5074, Errors.getErrorMessage(5074),null)));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches protocols on url + "/" + deviceType. Through a CollectionCallback it delivers only
    // the protocol list taken from ProtocolBody, not the body itself.
    public void getProtocols(String url, String clientId, String clientSecret, String deviceType, CollectionCallback<InventoryProtocol> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, token.getAccessToken(), null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5068, Errors.getErrorMessage(5068), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5068, Errors.getErrorMessage(5068), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5068, Errors.getErrorMessage(5068), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    ProtocolBody protocolBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), ProtocolBody.class);
                                    // Zero protocols, a missing list or a failed decode all yield
                                    // 5068 without a cause.
                                    if (protocolBody == null || protocolBody.getProtocols() == null || protocolBody.getProtocols().size() <= 0) {
                                        callback.onError(getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
                                    } else {
                                        callback.onSuccess(protocolBody.getProtocols());
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5068, Errors.getErrorMessage(5068), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // The same raw GET as getLocalData: no token, no Envelope check, and a null body becomes
    // onError(null).
    public void getRemoteConfig(String url, Callback callback) {
        atomApiDataSource.getApiWebRequest(url, "", null, null, null, null, new Callback<Response>() {
            @Override
            public void onError(AtomException e) {
                callback.onError(e);
            }

            @Override
            public void onNetworkError(AtomException e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onSuccess(Response response) {
                if (response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(null);
                }
            }
        }, false);
    }

    /**
     * this method used to get the servers
     *
     * @param clientId     this is your client identifier
     * @param clientSecret this is your client secret
     * @param psk          this is the pre-shared key sent with the request
     * @param url          this is the url for the request
     * @param callback     this is the callback to get the data in success and error block
     */
    public void getServers(String url, String clientId, String clientSecret, String psk, Callback<SpeedTestBody> callback) {
        // Posts the pre-shared key and expects a SpeedTestBody whose server queue is non-empty.
        // Reply failures are mapped to several codes, not to a single one.
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                HashMap<String, String> param = new HashMap<>();
                // The form carries only the key, under "sPsk".
                param.put(PRM_PSK, psk);
                atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), param, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5015, Errors.getErrorMessage(5015))));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            // A 5074 network failure maps to 5014 and any other to 5015, each as
                            // an AtomAPIException around e.
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5014, Errors.getErrorMessage(5014), e)));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5015, Errors.getErrorMessage(5015), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    SpeedTestBody speedTestBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), SpeedTestBody.class);
                                    // A missing or empty server queue yields 5014, so a code-1
                                    // reply with no servers fails.
                                    if (speedTestBody == null || speedTestBody.getServerQueue() == null || speedTestBody.getServerQueue().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5014, Errors.getErrorMessage(5014))));
                                    } else {
                                        // The Header is copied into the result so callers can read
                                        // the server's header alongside the queue.
                                        speedTestBody.setHeader(header);
                                        callback.onSuccess(speedTestBody);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    // Starts at 5029, and only five header codes change it: 1005
                                    // -> 5059, 1006 -> 5060, 1008 -> 5077, 1009 -> 5078, 1030 ->
                                    // 5071. Both 1002 (listed) and 1234 (not listed) end as 5029.
                                    // The server code and message stay in the cause.
                                    int errorCode = 5029;
                                    // The listed codes other than 1005, 1006, 1008, 1009 and 1030
                                    // fall into the inner else and stay 5029. Adding a code to
                                    // this list or removing one changes nothing by itself; only
                                    // the inner branches change the result.
                                    if (header.getCode() == 1002 ||
                                            header.getCode() == 1003 ||
                                            header.getCode() == 1004 ||
                                            header.getCode() == 1005 ||
                                            header.getCode() == 1006 ||
                                            header.getCode() == 1008 ||
                                            header.getCode() == 1009 ||
                                            header.getCode() == 1012 ||
                                            header.getCode() == 1013 ||
                                            header.getCode() == 1014 ||
                                            header.getCode() == 1016 ||
                                            header.getCode() == 1017 ||
                                            header.getCode() == 1051 ||
                                            header.getCode() == 1030) {
                                        if (header.getCode() == 1005) {
                                            errorCode = 5059;
                                        } else if (header.getCode() == 1006) {
                                            errorCode = 5060;
                                        } else if (header.getCode() == 1008) {
                                            errorCode = 5077;
                                        } else if (header.getCode() == 1009) {
                                            errorCode = 5078;
                                        } else if (header.getCode() == 1030) {
                                            errorCode = 5071;
                                        } else {
                                            errorCode = 5029;
                                        }
                                    } else {
                                        errorCode = 5029;
                                    }
                                    callback.onError(getAtomException(new AtomException(errorCode, Errors.getErrorMessage(errorCode), exception)));
                                }
                            } else {
                                // A missing header uses 5012 and a missing Envelope uses 5013, so
                                // callers can tell the two cases apart by code.
                                callback.onError(getAtomException(new AtomException(5012, Errors.getErrorMessage(5012))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5013, Errors.getErrorMessage(5013))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    // Fetches smart-connect data, passing the caller's param map as the fourth argument of a
    // longer getApiWebRequest overload. Success needs a non-empty smart-connect list, and failures
    // use 5056.
    public void getSmartConnect(String url, String clientId, Map<String, String> param, String clientSecret, Callback<InventoryBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), param, null, null, null, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5056, Errors.getErrorMessage(5056), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    InventoryBody inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                                    // A missing or empty smart-connect list yields 5056 without a
                                    // cause, the same as a failed decode.
                                    if (inventoryBody == null || inventoryBody.getSmartConnect() == null || inventoryBody.getSmartConnect().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                                    } else {
                                        callback.onSuccess(inventoryBody);
                                    }
                                } else {
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), exception)));
                                }
                            } else {
                                callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    /**
     * this method used to validate your IP
     * @param clientId  this is your client identifier
     * @param clientSecret this is your client secret
     * @param url this is the URL for the request
     * @param body this is the request body
     * @param callback this is the callback to get the data in success and error block
     */
    public void validateDedicatedIp(String url,String clientId, String clientSecret,HashMap<String,String> body,Callback<VerifyHost> callback) {
        // Posts the caller's body map unchanged to validate a dedicated IP and decodes the reply
        // into VerifyHost. Any non-null VerifyHost counts as success.
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {

                atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), body, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onNetworkError(getAtomException(new AtomException(5085,
                                Errors.getErrorMessage(5085),e)));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomException(5085, Errors.getErrorMessage(5085), new AtomAPIException(5074, Errors.getErrorMessage(5074), e))));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5085, Errors.getErrorMessage(5085), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(),LinkedHashTreeMap.class),Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null){
                                if (header.getCode() == 1){
                                    // No field of VerifyHost is checked before it is delivered.
                                    VerifyHost verifyHost = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), VerifyHost.class);
                                    if (verifyHost == null ) {
                                        callback.onError(getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
                                    } else {
                                        callback.onSuccess(verifyHost);
                                    }
                                }else{
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    // Server codes 70301 through 70400, inclusive, map to 5085.
                                    // Any other non-1 code is passed on as the outer code, but
                                    // with the message looked up for 5085. For example, 70350
                                    // gives code 5085, while 70401 gives code 70401 with that same
                                    // message.
                                    if(header.getCode() >= 70301 && header.getCode() <= 70400){
                                        callback.onError(getAtomException(new AtomException(5085, Errors.getErrorMessage(5085), exception)));
                                    }else{
                                        callback.onError(getAtomException(new AtomException(header.getCode(), Errors.getErrorMessage(5085), exception)));
                                    }
                                }
                            }else{
                                callback.onNetworkError(getAtomException(new AtomException(5085,Errors.getErrorMessage(5085))));
                            }
                        }else {
                            callback.onNetworkError(getAtomException(new AtomException(5085,Errors.getErrorMessage(5085))));
                        }
                    }
                },true);

            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });

    }

    // A second getServers variant. It adds the device type, username and reseller id to the
    // caller's map, posts the map as JSON, and maps the reply like the psk variant. credentials
    // must be non-null, because its username is read once the token arrives.
    public void getServers(final String url, String clientId, String clientSecret , final HashMap<String, Object> param, final VPNCredentials credentials, final Callback<SpeedTestBody> callback) {
        getAccessToken(clientId, clientSecret, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                // These puts change the caller's own HashMap and overwrite any values already
                // under the same keys. For example, a map already holding sDeviceType "ios" is
                // sent with "android". Repeating the call with the same map just replaces the keys
                // again.
                param.put(PRM_DEVICE_TYPE, "android");
                param.put(PRM_USERNAME, credentials.getUsername());
                param.put(PRM_RESELLER_ID,token.getResellerId());
                // postApiWebRequestAsJson is used here instead of the form post the other post
                // calls use, so the Object values in param go through that method.
                atomApiDataSource.postApiWebRequestAsJson(getDomainUrl(AtomManager.getAppInstance()), url, token.getAccessToken(), param, new Callback<Response>() {
                    @Override
                    public void onError(AtomException e) {
                        callback.onError(getAtomException(new AtomException(5014, Errors.getErrorMessage(5014))));
                    }

                    @Override
                    public void onNetworkError(AtomException e) {
                        // A 5074 network failure maps to 5014 and any other to 5015, as in the psk
                        // variant.
                        if (e.getCode() == 5074) {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5014, Errors.getErrorMessage(5014), e)));
                        } else {
                            callback.onNetworkError(getAtomThrowableException(new AtomAPIException(5015, Errors.getErrorMessage(5015), e)));
                        }
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedHashTreeMap.class), Envelope.class);
                        if (envelope != null) {
                            Header header = envelope.getHeader();
                            if (header != null) {
                                if (header.getCode() == 1) {
                                    SpeedTestBody speedTestBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), SpeedTestBody.class);
                                    // A missing or empty server queue yields 5014, matching the
                                    // psk variant.
                                    if (speedTestBody == null || speedTestBody.getServerQueue() == null || speedTestBody.getServerQueue().isEmpty()) {
                                        callback.onError(getAtomException(new AtomException(5014, Errors.getErrorMessage(5014))));
                                    } else {
                                        speedTestBody.setHeader(header);
                                        callback.onSuccess(speedTestBody);
                                    }
                                } else {
                                    // Uses the same mapping as the psk variant: 1005, 1006, 1008,
                                    // 1009 and 1030 get their own codes, everything else becomes
                                    // 5029, and the header is kept as the cause.
                                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                                    int errorCode = 5029;
                                    if (header.getCode() == 1002 ||
                                            header.getCode() == 1003 ||
                                            header.getCode() == 1004 ||
                                            header.getCode() == 1005 ||
                                            header.getCode() == 1006 ||
                                            header.getCode() == 1008 ||
                                            header.getCode() == 1009 ||
                                            header.getCode() == 1012 ||
                                            header.getCode() == 1013 ||
                                            header.getCode() == 1014 ||
                                            header.getCode() == 1016 ||
                                            header.getCode() == 1017 ||
                                            header.getCode() == 1051 ||
                                            header.getCode() == 1030) {
                                        if (header.getCode() == 1005) {
                                            errorCode = 5059;
                                        } else if (header.getCode() == 1006) {
                                            errorCode = 5060;
                                        } else if (header.getCode() == 1008) {
                                            errorCode = 5077;
                                        } else if (header.getCode() == 1009) {
                                            errorCode = 5078;
                                        } else if (header.getCode() == 1030) {
                                            errorCode = 5071;
                                        } else {
                                            errorCode = 5029;
                                        }
                                    } else {
                                        errorCode = 5029;
                                    }
                                    callback.onError(getAtomException(new AtomException(errorCode, Errors.getErrorMessage(errorCode), exception)));
                                }
                            } else {
                                // 5012 marks a missing header and 5013 a missing Envelope, as in
                                // the psk variant.
                                callback.onError(getAtomException(new AtomException(5012, Errors.getErrorMessage(5012))));
                            }
                        } else {
                            callback.onError(getAtomException(new AtomException(5013, Errors.getErrorMessage(5013))));
                        }
                    }
                }, true);
            }

            @Override
            public void onError(AtomException throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
            }
        });
    }

    public AtomRepository() {}

    public void postVpnErrors(String url, String clientId, String clientSecret, VPNCredentials credentials, String errorLogs, int errorCode) {}

    // Sets the API-error flag on the passed exception and returns that same object, so it changes
    // the object rather than copying it. Passing null would throw NullPointerException.
    private AtomException getAtomException(AtomException throwable) {
        throwable.setApiError(true);
        return throwable;
    }

    // Behaves the same as getAtomException. It is used only in the data source's onNetworkError
    // handlers, so either helper sets the same flag.
    private AtomException getAtomThrowableException(AtomException throwable) {
        throwable.setApiError(true);
        return throwable;
    }
}
