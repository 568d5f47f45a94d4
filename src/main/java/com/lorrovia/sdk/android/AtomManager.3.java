package com.lorrovia.sdk.android;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.StatusListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    @Inject
    AtomRepository atomRepository;

    /**
     * Keyed by uUID, filled by generateUserFromUUID.
     */
    private HashMap<String, VPNCredentials> credentialsHashMap;
    private VPNCredentials vpnCredentials;

    private String uUID;
    private boolean isUserGenerationNeeded;
    private Context mContext;
    private boolean mIsCancel;
    private String vpnType;
    /**
     * Compared against the literal "Disconnected" by the disconnect logic.
     */
    public String vpnState;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private VPNProperties vpnProperties;
    private VpnStateService mIkevStateService;
    private IOpenVPNServiceInternal mOVpnService;
    private PingManager mPingManager;
    private int resellerId;
    List<String> mpEventsList;


    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<InventoryCountry> mCountryInventoryList;
    OfflineInventoryProvider offlineInventoryProvider;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    /**
     * Static, so the configuration, listener and application are shared by every AtomManager
     * instance.
     */
    private static AtomConfiguration mAtomConfiguration;
    private static EventListener eventListener;
    private String lastMPKey;
    private static Application appInstance;
    private String mSecretKey;
    private ApiUrls mApiUrls;


    //Dialing from the queue

    private void dialOVPNFromQueue(Context context, Queue<Server> serverQueue) {
        Server server = serverQueue.poll();

        if (server == null) {
            return;
        }

        setupPropertiesForDedicatedIp();
        if (!TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"))
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(true);
        else
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(false);

        eventListener.onAnalyticsEvent("AnalyticsConnectEvent",
                null,
                ConnectionDetails.getConnectionDetails());

        // Cancellation is checked after the connect analytics event is sent, so a cancelled dial
        // still reports that event.
        if (mIsCancel) {
            return;
        }
        // The multi-port profile is used only when multiPort equals 1 and the protocol is OpenVPN;
        // the port comes from the automatic/manual setting in vpnProperties.
        if ((server.getMultiPort() == 1) && isOVPNProtocol(server)) {
            setupPropertiesToVpnProfileWithMultiPort(context,
                    server,
                    ovpnProfile,
                    vpnProperties.isAutomaticPortEnabled,
                    vpnProperties.manualPortNumber);
        } else {
            setupPropertiesToVpnProfile(context, server);
        }
    }

    private void dialVpnUsingServers(Context context, Queue<Server> serverList) {

        if (serverList == null || serverList.isEmpty()) {
            onDialError(new AtomException(5014, Errors.getErrorMessage(5014)),
                    ConnectionDetails.getConnectionDetails());
            return;
        }

        // The first three servers are copied into a separate queue before the IKEV "FO" entries
        // are filtered out below, so the fastest-server slots reflect the list as received,
        // including entries that are never dialed.
        Queue<Server> oldServers = new LinkedList<>();
        for (Server server : serverList) {
            if (server != null)
                oldServers.add(new Server(server));
        }

        Server oldServer = oldServers.poll();
        // Each slot is tied to a queue position: an "LFO" entry at position one leaves
        // FastestServer1 unset, and the second server still goes to FastestServer2, not up a slot.
        if (oldServer != null && !oldServer.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer1(Common.objectToStringForServer(oldServer));
        }
        oldServer = oldServers.poll();
        if (oldServer != null && !oldServer.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer2(Common.objectToStringForServer(oldServer));
        }
        oldServer = oldServers.poll();
        if (oldServer != null && !oldServer.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer3(Common.objectToStringForServer(oldServer));
        }
        // Removal goes through the iterator, because calling serverList.remove inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<Server> iterator = serverList.iterator();
        while (iterator.hasNext()) {
            Server server = iterator.next();
            if (server != null && server.getProtocol() != null) {
                // The protocol must equal "IKEV" exactly, while the speed test method is matched
                // ignoring case.
                if (server.getProtocol().equals("IKEV") && server.getSpeedTestMethod().equalsIgnoreCase("FO")) {
                    iterator.remove();
                }
            }
        }

        // Only the head of the filtered queue is dialed here, and the remaining servers stay in
        // serverList.
        Server server = serverList.poll();

        if (server != null) {
            setConnectionDetails(server, vpnProperties);
            // Smart dialing is recorded only when it is enabled in vpnProperties and the server
            // was picked by "LFO"; dialOVPNFromQueue checks the method alone.
            if (vpnProperties.useSmartDialing && !TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"))
                ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(true);
            else
                ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(false);
            // A literal IPv4 host is used directly; any other host is resolved by GetIPTask, and
            // the profile is applied only when that asynchronous result arrives.
            if (Common.validateIPv4Address(server.getHost())) {
                ConnectionDetails.getConnectionDetails().setServerIP(server.getHost());
                setServerOnVpnProfile(context, server);
            } else {
                (new GetIPTask.GetIPTaskAsyncTask(server, ip -> applyServerIpAndProfile(context, server, ip))).execute();
            }
        } else {
            onDialError(new AtomException(
                            5014,
                            Errors.getErrorMessage(5014)),
                    ConnectionDetails.getConnectionDetails());
        }
    }

    private void disconnectAndStopRetry(Context context, AtomException e, ConnectionDetails connectionDetails) {
        // With an error, the error is reported first, then only IKEV is torn down or the
        // notification cleared; without an error, the full disconnect for the current vpnType
        // runs.
        if (e != null) {
            onDialError(e, connectionDetails);
            if (connectionDetails.getProtocol() != null && connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("IKEV")) {
                disconnectIKEV(context);
            } else {
                clearNotificationIfExist(mContext);
            }
        } else
            disconnectVPN(context);
        // This flag is cleared on both paths, after the error has been reported and the tunnel
        // torn down.
        StatusListener.shouldCallDisconnect = false;
    }


    private void disconnectIKEV(Context context) {
        try {
            if (vpnType == null)
                return;
            if (vpnType.equals("STRONG_SWAN")) {
                if (mIkevStateService != null)
                    mIkevStateService.disconnect();
            }
        } catch (Exception e) {
        }
    }

    private void disconnectVPN(Context context) {
        try {
            if (vpnType == null)
                return;

            if (vpnType.equals("STRONG_SWAN")) {
                if (mIkevStateService != null) {
                    mIkevStateService.disconnect();
                    // vpnState changes only when the strongSwan service exists; with a null
                    // service the state is left as it was.
                    vpnState = "Disconnected";
                }
            } else if (vpnType.equals("OPEN_VPN")) {
                // OpenVPN stop retries are spaced on the calling thread's Looper: one retry after
                // 200 ms, then up to three more starting 100 ms later, so at most five stopVPN
                // calls. Every step exits early once vpnState is already "Disconnected".
                if (!mOVpnService.stopVPN(false)) {
                    // new Handler() binds to the current thread's Looper and throws on a thread
                    // without one, which the outer catch swallows.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (vpnState.equals("Disconnected"))
                                return;
                            try {
                                if (!mOVpnService.stopVPN(false)) {
                                    new Handler().postDelayed(() -> retryStopVpn(), 100);
                                } else
                                    vpnState = "Disconnected";

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        private void retryStopVpn() {
                            if (vpnState.equals("Disconnected"))
                                return;
                            boolean disconnected = false;
                            try {
                                for (int i = 0; i < 3; i++) {
                                    if (vpnState.equals("Disconnected"))
                                        return;
                                    if (disconnected) {
                                        vpnState = "Disconnected";
                                        return;
                                    } else {
                                        disconnected = mOVpnService.stopVPN(false);
                                    }
                                }
                                // After the three loop attempts the state is marked "Disconnected"
                                // whatever the last stopVPN call returned.
                                vpnState = "Disconnected";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);
                } else
                    vpnState = "Disconnected";
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            e.getMessage();
        }
    }


    private void doPingProcess(List<InventoryCountry> inventoryCountryList, CollectionCallback<Country> callback) {
        // Data centers are keyed by id, so one shared by several countries is pinged once; the
        // last country listed wins the entry.
        HashMap<Integer, InventoryDataCenter> inventoryDataList = new HashMap<>();
        for (InventoryCountry iCountry : inventoryCountryList) {
            List<InventoryDataCenter> dataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(iCountry.getCountry());
            if (dataCenters != null) {
                for (InventoryDataCenter iDataCenter : dataCenters) {
                    inventoryDataList.put(iDataCenter.getId(), iDataCenter);
                }
            }

        }
        // The ping targets come from the parameter, but the country list passed to the ping is
        // mCountryInventoryList; when that field is null the call fails with 5069 even though data
        // centers were collected.
        if (mCountryInventoryList != null) {
            // A new PingManager is created on every call, unlike getAllDataCentersWithPing, which
            // reuses one.
            mPingManager = new PingManager();
            mPingManager.doPingOnAllDataCenters(this, inventoryDataList, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<Country> countryList) {
                    List<Country> pingCountries = Linq.stream(countryList).where(country -> filterCountryProtocols(country)).toList();

                    callback.onSuccess(new ArrayList<>(pingCountries));
                }

                // This replaces the country's protocol list with only the Android-supported ones,
                // and drops the country when none remain.
                private boolean filterCountryProtocols(Country country) {
                    List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isProtocolSupported(protocol)).toList();
                    if (protocols != null)
                        country.setProtocols(protocols);
                    return country.getProtocols() != null && !country.getProtocols().isEmpty();
                }

                private boolean isProtocolSupported(Protocol protocol) {
                    return isAndroidSupportedProtocol(protocol.getProtocol());
                }

                @Override
                public void onPingError(String errorMessage) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }

    private void loadRemoteCountries(CollectionCallback callback) {
        getRemoteCountries(callback);
    }

    private void loadCountries(CollectionCallback callback) {
        getCountries(callback);
    }

    private void loadRemoteProtocols(CollectionCallback callback) {
        getRemoteProtocols(callback);
    }

    private void generateUserFromUUID() {
        // The flag is cleared only on success, so after an error or network error the next call
        // generates the user again.
        if (isUserGenerationNeeded) {
            final String requestTime = Common.getCurrentTime(Calendar.getInstance());
            atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), mSecretKey, uUID, new Callback<VpnUserModel>() {
                @Override
                public void onError(AtomException atomError) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(atomError, connectionDetails, false);
                    if (atomRepository != null) {
                        // Both failure paths report code 5034 to the server, whatever error the
                        // callback carried.
                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(),
                                mApiUrls.getAuthAccessToken(),
                                mSecretKey,
                                vpnCredentials,
                                Errors.getErrorMessage(5034),
                                5034);
                    }
                }

                @Override
                public void onNetworkError(AtomException e) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(e, connectionDetails, false);
                    if (atomRepository != null) {
                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(),
                                mApiUrls.getAuthAccessToken(),
                                mSecretKey,
                                vpnCredentials,
                                Errors.getErrorMessage(5034),
                                5034);
                    }
                }

                @Override
                public void onSuccess(VpnUserModel vpnUserModel) {
                    String currentTime = Common.getCurrentTime(Calendar.getInstance());
                    // Time taken runs from just before the request to the success callback;
                    // failures record no duration.
                    ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(Common.getTimesDifferenceInDouble(requestTime, currentTime));
                    // Credentials are keyed by uUID, and a later success for the same uUID
                    // replaces the earlier entry.
                    credentialsHashMap.put(uUID, new VPNCredentials(vpnUserModel.getVpnUsername(), vpnUserModel.getVpnPassword()));
                    isUserGenerationNeeded = false;
                }
            });
        }
    }

    private void getAccessToken(String secretKey) {
        atomRepository.getAccessToken(mApiUrls.getAuthAccessToken(), secretKey, new Callback<AccessToken>() {
            // Token failures do not stop setup; inventory is still populated from the API.
            @Override
            public void onError(AtomException e) {
                populateInventoryFromAPI();
            }

            @Override
            public void onNetworkError(AtomException e) {
                populateInventoryFromAPI();
            }

            @Override
            public void onSuccess(AccessToken accessToken) {
                // A reseller id that fails Integer.parseInt skips both S3 fetches silently, but
                // the MP event list below is still requested.
                if (accessToken.getResellerId() != null) {
                    try {
                        resellerId = Integer.parseInt(accessToken.getResellerId());
                        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
                        getLocalDataFromS3Url();
                        getRemoteConfigFromS3();
                    } catch (Exception ignore) {

                    }
                }
                getMPEvents(new CollectionCallback<String>() {
                    @Override
                    public void onSuccess(List<String> events) {
                        // A null event list keeps the previous mpEventsList; events are saved
                        // before MPValidator.build reads them.
                        if (events != null) {
                            mpEventsList = events;
                            MPValidator.saveMPEvents(mContext, mpEventsList);
                            MPValidator.build(mContext);
                        }
                    }

                    @Override
                    public void onError(AtomException atomError) {

                    }

                    @Override
                    public void onNetworkError(AtomException e) {

                    }
                });
            }
        });
    }

    private void getAcknowledgementServers(CollectionCallback<InventoryAcknowledgementServer> callback) {
        // A cached list is returned without a network call. If atomRepository has not been
        // injected yet, one retry is scheduled after 2000 ms.
        if (mAcknowledgementServerInventoryList == null) {
            if (atomRepository != null) {
                getRemoteAcknowledgmentServers(callback);
            } else {
                try {
                    // If no Looper is available the Handler cannot be created, the exception is
                    // swallowed, and the callback is never called.
                    new Handler().postDelayed(() -> fetchAcknowledgmentServers(callback), 2000);
                } catch (Exception e) {

                }
            }
        } else
            callback.onSuccess(mAcknowledgementServerInventoryList);
    }


    private void getAllConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {

        // Same pattern as getAcknowledgementServers: cached list first, then the repository, else
        // one delayed retry after 2000 ms.
        if (mOvpnConfigurationList == null) {
            if (atomRepository != null) {
                getRemoteConfigurations(callback);
            } else {
                try {
                    new Handler().postDelayed(() -> fetchRemoteConfigurations(callback), 2000);
                } catch (Exception e) {

                }
            }
        } else
            callback.onSuccess(mOvpnConfigurationList);
    }

    private void getAllDataCentersWithPing(List<InventoryCountry> inventoryCountryList, CollectionCallback<Country> callback) {
        HashMap<Integer, InventoryDataCenter> inventoryDataList = new HashMap<>();
        for (InventoryCountry iCountry : inventoryCountryList) {
            List<InventoryDataCenter> dataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(iCountry.getCountry());
            if (dataCenters != null) {
                for (InventoryDataCenter iDataCenter : dataCenters) {
                    inventoryDataList.put(iDataCenter.getId(), iDataCenter);
                }
            }

        }
        if (mCountryInventoryList != null) {
            if (mPingManager == null)
                mPingManager = new PingManager();
            mPingManager.doPingOnAllDataCenters(this, inventoryDataList, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<Country> countryList) {
                    List<Country> pingCountries = Linq.stream(countryList).where(country -> filterCountryProtocols(country)).toList();
                    callback.onSuccess(new ArrayList<>(pingCountries));
                }

                private boolean filterCountryProtocols(Country country) {

                    List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isProtocolSupported(protocol)).toList();
                    if (protocols != null)
                        country.setProtocols(protocols);
                    return country.getProtocols() != null && !country.getProtocols().isEmpty();
                }

                private boolean isProtocolSupported(Protocol protocol) {
                    return isAndroidSupportedProtocol(protocol.getProtocol());
                }

                @Override
                public void onPingError(String errorMessage) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }


    private void getApiUrlsFromS3Url(Application application) {
        if (atomRepository != null) {
            atomRepository.getApiUrls("https://sdk-assets.example/android/3.3.0/api_urls.json",
                    new Callback<ApiUrls>() {
                        @Override
                        public void onError(AtomException e) {
                            // On failure, an access token is requested only if no
                            // "last_success_url" has been saved.
                            if (TextUtils.isEmpty(Common.getSaveData(application, "last_success_url"))) {
                                getAccessToken(mAtomConfiguration.getSecretKey());
                            }
                        }

                        @Override
                        public void onNetworkError(AtomException e) {
                            if (TextUtils.isEmpty(Common.getSaveData(application, "last_success_url"))) {
                                getAccessToken(mAtomConfiguration.getSecretKey());
                            }
                        }

                        @Override
                        public void onSuccess(ApiUrls apiUrls) {
                            if (apiUrls != null) {
                                ApiUrls.setInstance(application, apiUrls);
                                mApiUrls = apiUrls;
                                setAtomConfiguration(mAtomConfiguration, mApiUrls);
                                // Mixpanel is re-created only when the key changes, ignoring case;
                                // the null lastMPKey makes the first success always create it.
                                if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                    lastMPKey = getMPKey();
                                    MPAnalyticsManager.setInstance(
                                            MixpanelAPI.getInstance(
                                                    mContext, lastMPKey));
                                }
                                // Same "last_success_url" condition as the failure paths, so the
                                // token is fetched at most along one of them per response.
                                if (TextUtils.isEmpty(Common.getSaveData(application, "last_success_url"))) {
                                    getAccessToken(mAtomConfiguration.getSecretKey());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns null until appInstance has been assigned.
     */
    public static Application getAppInstance() {
        return appInstance;
    }


}
