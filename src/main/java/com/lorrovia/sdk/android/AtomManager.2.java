package com.lorrovia.sdk.android;
import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Starts VPN connections from VPNProperties and listens to both VPN state and internet
 * connectivity. It keeps the offline inventories, the server queue used for OpenVPN dialing, and a
 * per-uUID cache of generated credentials.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    /**
     * Static, so every AtomManager instance reports to the same listener.
     */
    private static EventListener eventListener;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    List<InventoryCountry> mCountryInventoryList;
    List<InventoryCity> mCityInventoryList;
    List<InventoryChannel> mChannelInventoryList;
    @Inject
    AtomRepository atomRepository;
    Queue<Server> mServerQueue;
    OfflineInventoryProvider offlineInventoryProvider;

    private String mSecretKey;
    private ApiUrls mApiUrls;

    private VPNCredentials vpnCredentials;
    private String uUID;
    private VPNProperties vpnProperties;
    private HashMap<String, VPNCredentials> credentialsHashMap;
    private TimeTaken timeTaken;
    /**
     * Read by the asynchronous callbacks to drop results that arrive after a cancel.
     */
    private boolean mIsCancel;

    /**
     * Starts a connection. Null properties return silently, before any state change. Validation
     * runs first, and a failure is reported to the listener without touching the connection
     * details or server queue.
     */
    private void connectVPN(final Context context, VPNProperties vpnProperties) {
        if (vpnProperties == null) {
            return;
        }
        onStateChange("Validating");
        this.vpnProperties = vpnProperties;
        try {
            validate();
        } catch (AtomValidationException e) {
            e.printStackTrace();
            onDialError(e, ConnectionDetails.getConnectionDetails());
            return;
        }
        // The connection details and server queue are reset, and the session id saved, only after
        // validation passes. The attempt counter then starts at 1.
        resetConnectionDetails(vpnProperties);
        Common.saveData(context, "session_id", ConnectionDetails.getConnectionDetails().getSessionId());
        resetServerQueue();
        final ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        connectionDetails.setConnectionAttempts(1);
        if (isProfileSet(context)) {
            try {
                // Credentials are cached per uUID, so a later connect with the same uUID skips
                // user generation. With no cache entry, vpnCredentials keeps whatever it held
                // before this call.
                if (!TextUtils.isEmpty(uUID) && credentialsHashMap.get(uUID) != null) {
                    vpnCredentials = credentialsHashMap.get(uUID);
                }
                // A new user is generated only when a uUID is set and no credentials were found.
                // With an empty uUID the else branch dials with the current vpnCredentials, and
                // any exception there is reported as 5016 by the catch below.
                if (!TextUtils.isEmpty(uUID) && vpnCredentials == null) {
                    // Taken before the request so that each callback can record how long user
                    // generation took.
                    final String requestTime = Common.getCurrentTime(Calendar.getInstance());
                    onStateChange("Generating new user");
                    connectionDetails.setUUID(uUID);
                    if (atomRepository != null) {
                        atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), mSecretKey, uUID, new Callback<VpnUserModel>() {
                            @Override
                            public void onError(AtomException error) {
                                String requestCompletionTime = Common.getCurrentTime(Calendar.getInstance());
                                double timeDifference = Common.getTimesDifferenceInDouble(requestTime, requestCompletionTime);
                                ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(timeDifference);
                                // The generate request is asynchronous, so the cancel flag is
                                // checked again on return. This keeps a cancelled connect from
                                // dialing or reporting errors afterwards.
                                if (!mIsCancel) {
                                    VPNCredentials defaults = offlineInventoryProvider.getDefaultAccount();
                                    // Any code in this list skips the default-account fallback
                                    // even when a default account exists. Such errors, and any
                                    // error when no default account exists, are reported as 5034
                                    // with the original error attached as the cause.
                                    if (defaults != null && error.getCode() != 100016 && error.getCode() != 100019 && error.getCode() != 100023 && error.getCode() != 100027 && error.getCode() != 100028 && error.getCode() != 100029 && error.getCode() != 60001 && error.getCode() != 60002 && error.getCode() != 60003) {
                                        tryDialingUsingDefaultCredentials(defaults, AtomManager.this.vpnProperties);
                                    } else {
                                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                        onDialError(new AtomException(5034, Errors.getErrorMessage(5034), error), connectionDetails);
                                        if (atomRepository != null) {
                                            // This branch also runs when no default account
                                            // exists, in which case defaults is null here.
                                            atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, defaults, Errors.getErrorMessage(5034), 5034);
                                        }
                                    }
                                }
                            }

                            // Unlike onError, a network failure falls back to the default account
                            // for every error code. Without a default account, the original error
                            // goes to the listener, while 5034 is what gets posted.
                            @Override
                            public void onNetworkError(AtomException error) {
                                String requestCompletionTime = Common.getCurrentTime(Calendar.getInstance());
                                double timeDifference = Common.getTimesDifferenceInDouble(requestTime, requestCompletionTime);
                                ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(timeDifference);
                                if (!mIsCancel) {
                                    VPNCredentials defaults = offlineInventoryProvider.getDefaultAccount();
                                    if (defaults != null) {
                                        tryDialingUsingDefaultCredentials(defaults, AtomManager.this.vpnProperties);
                                    } else {
                                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                        onDialError(error, connectionDetails);
                                        if (atomRepository != null) {
                                            atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, defaults, Errors.getErrorMessage(5034), 5034);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(VpnUserModel model) {
                                String requestCompletionTime = Common.getCurrentTime(Calendar.getInstance());
                                double timeDifference = Common.getTimesDifferenceInDouble(requestTime, requestCompletionTime);
                                ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(timeDifference);
                                if (!mIsCancel) {
                                    // The field and the cache each get their own credentials
                                    // object, built from the same response.
                                    vpnCredentials = new VPNCredentials(model.getVpnUsername(), model.getVpnPassword());
                                    credentialsHashMap.put(uUID, new VPNCredentials(model.getVpnUsername(), model.getVpnPassword()));
                                    try {
                                        // This reads the field rather than the parameter, so it
                                        // uses whatever properties the field holds when the
                                        // callback runs.
                                        proceedConnection(context, model.getVpnUsername(), AtomManager.this.vpnProperties);
                                    } catch (Exception e) {
                                        // AtomExceptions are passed on unchanged. Any other
                                        // exception is wrapped as 5016 so the listener always
                                        // receives an AtomException.
                                        if (e instanceof AtomException) {
                                            AtomException atomException = (AtomException) e;
                                            onDialError(atomException, connectionDetails);
                                        } else {
                                            onDialError(new AtomException(5016, Errors.getErrorMessage(5016), e), connectionDetails);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // Checked here too, so a cancel made before this point stops the dial.
                    if (!mIsCancel) {
                        proceedConnection(context, vpnCredentials.getUsername(), this.vpnProperties);
                    }
                }

            } catch (Exception e) {
                if (e instanceof AtomException) {
                    AtomException atomException = (AtomException) e;
                    onDialError(atomException, connectionDetails);
                } else {
                    onDialError(new AtomException(5016, Errors.getErrorMessage(5016), e), connectionDetails);
                }
            }
        } else {
            // Without a VPN profile nothing is dialed. The error is reported to the listener and
            // posted as 5016.
            onDialError(new AtomException(5016, Errors.getErrorMessage(5016)), connectionDetails);
            if (atomRepository != null) {
                atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5016), 5016);
            }
        }
    }

    private void loadRemoteCities(CollectionCallback collectionCallback) {
        getRemoteCities(collectionCallback);
    }

    /**
     * Returns an empty string on any decryption failure instead of throwing, so callers must treat
     * "" as a failed decrypt.
     */
    private String dcMPKey(String mpKey, String secretKey) {

        try {
            return CryptoHelper.decrypt(mpKey, secretKey);
        } catch (Exception ex) {
            return "";
        }

    }

    /**
     * Builds a single dedicated IKEV server with a fixed linux server type and an empty
     * configuration version. Dedicated-IP properties are set up before the VPN profile is
     * configured from the server.
     */
    private void dialIkevVPN(Context context, VPNProperties vpnProperties) {
        Server server = new Server();
        server.setHost(vpnProperties.getDedicatedHostName());
        server.setProtocol(vpnProperties.getProtocol().getProtocol());
        server.setServerType("linux");
        server.setSpeedTestMethod("DedicatedIP");
        server.setConfigurationVersion("");
        setupPropertiesForDedicatedIp();
        setupPropertiesToVpnProfile(context, server);
    }

    /**
     * Connects to vpnProperties' dedicated host name, using IKEV or OpenVPN depending on the
     * protocol. Null properties only emit the state change.
     */
    private void connectDedicatedHost(final Context context, final VPNProperties vpnProperties) {
        onStateChange("Connecting dedicated hostname");
        if (vpnProperties != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.getDedicatedHostName());
            ConnectionDetails.getConnectionDetails().setServerType(vpnProperties.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            // With a null protocol name, neither branch runs, so nothing is dialed and no error is
            // reported.
            if (vpnProperties.getProtocol().getProtocol() != null) {
                if (vpnProperties.getProtocol().getProtocol().equals("IKEV")) {
                    ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                    ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                    // The connect analytics event fires before host verification, so it is sent
                    // even when verification later rejects the host.
                    eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
                    // A host already present in local IKEV data is dialed directly, with no remote
                    // verification.
                    if (offlineInventoryProvider.isIkevDNSExistInLocalData(vpnProperties.dedicatedHostName, vpnProperties.getProtocol())) {
                        dialIkevVPN(context, vpnProperties);
                    } else {
                        final String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                        remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                            @Override
                            public void onError(AtomException error) {
                                String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                if (error != null) {
                                    // Code 5085, or a code from 70301 to 70400 inclusive, counts
                                    // as a definite rejection of the host. Any other failure still
                                    // dials IKEV, so an unreachable verify service does not block
                                    // the connection. A null error does nothing.
                                    if (error.getCode() == 5085 || (error.getCode() >= 70301 && error.getCode() <= 70400)) {
                                        onDialError(error, ConnectionDetails.getConnectionDetails());
                                    } else {
                                        dialIkevVPN(context, vpnProperties);
                                    }
                                }
                            }

                            @Override
                            public void onNetworkError(AtomException error) {
                                String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                if (error != null) {
                                    if (error.getCode() == 5085 || (error.getCode() >= 70301 && error.getCode() <= 70400)) {
                                        onDialError(error, ConnectionDetails.getConnectionDetails());
                                    } else {
                                        dialIkevVPN(context, vpnProperties);
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(VerifyHost host) {
                                String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                // A successful call with a null host body counts as a rejected
                                // host (5085).
                                if (host != null) {
                                    dialIkevVPN(context, vpnProperties);
                                } else {
                                    onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails());
                                }
                            }
                        });
                    }
                } else {
                    // OpenVPN path. The caller's own configuration takes precedence over local
                    // inventory lookups.
                    Server server = new Server();
                    // A caller-supplied configuration is accepted only if it contains the trimmed
                    // dedicated host name. Otherwise the attempt fails with 5086.
                    if (!TextUtils.isEmpty(vpnProperties.getConfiguration())) {
                        String hostName = vpnProperties.getDedicatedHostName().trim();
                        if (vpnProperties.getConfiguration().contains(hostName)) {
                            server.setConfiguration(vpnProperties.getConfiguration());
                            server.setConfigurationVersion("");
                            server.setHost(vpnProperties.getDedicatedHostName());
                            server.setProtocol(vpnProperties.getProtocol().getProtocol());
                            server.setSpeedTestMethod("DedicatedIP");
                            // The port is the protocol's default, converted to a string.
                            server.setPortNumber(vpnProperties.getProtocol().getDefaultPortNumber() + "");
                            setupPropertiesForDedicatedIp();
                            eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
                            setupPropertiesToVpnProfile(context, server);
                        } else {
                            onDialError(new AtomValidationException(5086, Errors.getErrorMessage(5086), new IllegalArgumentException(Errors.getErrorMessage(5086))), ConnectionDetails.getConnectionDetails());
                        }
                    } else {
                        // Look up a local OpenVPN configuration: smart connect first, then country, city and channel DNS
                        String ovpnVersion = offlineInventoryProvider.getConfigurationVersionFromSmartConnect(mSmartConnectInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        // Each lookup overwrites the configuration version even when it finds no
                        // content. The version left on the server is therefore the one from the
                        // last source tried.
                        server.setConfigurationVersion(ovpnVersion);
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setHost(vpnProperties.getDedicatedHostName());
                        server.setProtocol(vpnProperties.getProtocol().getProtocol());
                        String ovpnContent = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, ovpnVersion, vpnProperties.getProtocol());
                        server.setConfiguration(ovpnContent);
                        // Lookup order is smart connect, country DNS, city DNS, then channel DNS.
                        // Each later source is tried only while the content is still empty.
                        if (TextUtils.isEmpty(ovpnContent)) {
                            ovpnVersion = offlineInventoryProvider.getConfigurationVersionFromCountryDNS(mCountryInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                            server.setConfigurationVersion(ovpnVersion);
                            ovpnContent = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, ovpnVersion, vpnProperties.getProtocol());
                            if (!TextUtils.isEmpty(ovpnContent)) {
                                server.setConfiguration(ovpnContent);
                            }
                        }
                        if (TextUtils.isEmpty(ovpnContent)) {
                            ovpnVersion = offlineInventoryProvider.getConfigurationVersionFromCityDNS(mCityInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                            server.setConfigurationVersion(ovpnVersion);
                            ovpnContent = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, ovpnVersion, vpnProperties.getProtocol());
                            if (!TextUtils.isEmpty(ovpnContent)) {
                                server.setConfiguration(ovpnContent);
                            }
                        }
                        if (TextUtils.isEmpty(ovpnContent)) {
                            ovpnVersion = offlineInventoryProvider.getConfigurationVersionFromChannelDNS(mChannelInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                            server.setConfigurationVersion(ovpnVersion);
                            ovpnContent = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, ovpnVersion, vpnProperties.getProtocol());
                            if (!TextUtils.isEmpty(ovpnContent)) {
                                server.setConfiguration(ovpnContent);
                            }
                        }
                        // A queue is built from local data only when one of the lookups produced a
                        // configuration.
                        if (!TextUtils.isEmpty(server.getConfiguration())) {
                            mServerQueue = buildDedicatedServerQueue(server);
                        }
                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                            dialOVPNFromQueue(context, mServerQueue);
                        } else {
                            // No usable local queue, so the host is checked remotely before
                            // dialing.
                            final String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                            remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                                @Override
                                public void onError(AtomException error) {
                                    String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                    double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                    timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                    if (error != null) {
                                        // The same rejection codes as the IKEV path end the
                                        // attempt. Other failures fall back to a queue built
                                        // locally for the host, and the original error is reported
                                        // only if that queue is empty.
                                        if (error.getCode() == 5085 || (error.getCode() >= 70301 && error.getCode() <= 70400)) {
                                            onDialError(error, ConnectionDetails.getConnectionDetails());
                                        } else {
                                            mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                                                dialOVPNFromQueue(context, mServerQueue);
                                            } else {
                                                onDialError(error, ConnectionDetails.getConnectionDetails());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onNetworkError(AtomException error) {
                                    String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                    double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                    timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                    if (error != null) {
                                        if (error.getCode() == 5085 || (error.getCode() >= 70301 && error.getCode() <= 70400)) {
                                            onDialError(error, ConnectionDetails.getConnectionDetails());
                                        } else {
                                            mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                                                dialOVPNFromQueue(context, mServerQueue);
                                            } else {
                                                onDialError(error, ConnectionDetails.getConnectionDetails());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(VerifyHost host) {
                                    String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                    double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                    timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                    if (host != null) {
                                        mServerQueue = new LinkedList<>();
                                        // The queue comes from the verify response. An empty or
                                        // null result is reported as 5014. A null host leads to
                                        // neither a dial nor an error.
                                        mServerQueue = buildServerQueueFromDedicatedHostApi(host, vpnProperties);
                                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        } else {
                                            onDialError(new AtomException(5014, Errors.getErrorMessage(5014)), ConnectionDetails.getConnectionDetails());
                                        }
                                    }
                                }
                            });
                        }

                    }
                }
            }
        }
    }

}
