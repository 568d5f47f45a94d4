package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    private static EventListener eventListener;
    private static AtomConfiguration mAtomConfiguration;
    @Inject
    AtomRepository atomRepository;
    OfflineInventoryProvider offlineInventoryProvider;
    List<InventoryProtocol> mProtocolInventoryList;
    List<Country> mCountryList;
    List<City> mCityList;
    List<Channel> mChannelList;
    List<Protocol> mProtocolList;
    Queue<Server> mServerQueue;
    private boolean isLastConnectionWasUTB;
    private String internetCheckTime;
    private boolean mIsCancel;
    private AtomController atomController;
    public String vpnState;
    private String lastSessionId;
    private long lastTimeInMs;
    private boolean isUserGenerationNeeded;
    private TimeTaken timeTaken;
    private String uUID;
    private VPNProperties vpnProperties;
    private VPNCredentials vpnCredentials;
    private String mSecretKey;
    private String vpnType;
    private Context mContext;
    private Intent vpnStateServiceIntent;
    private VpnStateService mIkevStateService;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private IOpenVPNServiceInternal mOVpnService;
    private ApiUrls mApiUrls;
    private final ServiceConnection mIkevServiceConnection;

    private void tryDialingUsingDefaultCredentials(final VPNCredentials defaultCredentials, VPNProperties vpnProperties) {
        if (defaultCredentials != null) {
            isUserGenerationNeeded = true;
            vpnCredentials = defaultCredentials;
            connectVPN(mContext, vpnProperties);
        }
    }

    /**
     * Try re-dialing if dial fails using available servers queue
     */
    private void tryRedialing(Context context, AtomException atomException, ConnectionDetails connectionDetails) {

        // no re-dialing without an error or on error code 5039
        if (atomException == null || atomException.getCode() == 5039) {
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        } else if (mServerQueue != null && !mServerQueue.isEmpty()) {
            // onRedialing is not reported when the previous dial was marked UTB, but the next
            // server is still tried.
            if (!connectionDetails.isLastConnectionWasUTB()) {
                onRedialing(atomException, connectionDetails);
            }
            // Each redial removes one server from the queue, so retries end once it is empty and
            // the last branch disconnects.
            Server server = mServerQueue.poll();
            if (server != null) {
                // The attempt counter stops rising at 6, so after six or more redials it stays at
                // 6 rather than counting every server tried.
                if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() < 6) {
                    ConnectionDetails.getConnectionDetails().setConnectionAttempts(ConnectionDetails.getConnectionDetails().getConnectionAttempts() + 1);
                }
                setConnectionDetails(server, vpnProperties);
                //setSmartDialing
                if (!TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
                    ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(true);
                } else {
                    ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(false);
                }
                // A literal IPv4 host is used directly. Other hosts are resolved in the
                // background, and the profile is set in the callback with the resolved address.
                if (Common.validateIPv4Address(server.getHost())) {
                    ConnectionDetails.getConnectionDetails().setServerIP(server.getHost());
                    setServerOnVpnProfile(context, server);
                } else {
                    AsyncTask<String, String, String> getIPTaskAsyncTask = new GetIPTask.GetIPTaskAsyncTask(server, ip -> setServerIpAndProfile(context, server, ip));
                    // After a cancel the lookup never runs, so no further dial happens even though
                    // a server was already taken from the queue.
                    if (!mIsCancel) {
                        getIPTaskAsyncTask.execute();
                    }
                }
            }
        } else {
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        }
    }

    /**
     * Fallback when the inventory API fails. Servers are rebuilt from the bundled localdata.json
     * file in the app files directory. atomException must not be null, because its code is read
     * for reporting.
     */
    private void tryRedialingIfAPIFails(AtomException atomException) {
        if (vpnProperties.getProtocol() != null) {
            File localFile = new File(mContext.getFilesDir(), "localdata.json");
            if (offlineInventoryProvider.isLocalFileExistInApp(localFile)) {
                // A new queue replaces any servers left from an earlier dial.
                mServerQueue = new LinkedList<>();

                // Only dials without a pre-shared key are retried from the local file.
                if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                    String timeBeforeBuildServerQueue = Common.getCurrentTime(Calendar.getInstance());
                    // With failover disabled the queue stays empty and is dialed as is. Channel
                    // takes priority over city, and city over country.
                    if (vpnProperties.isUseFailoverEnabled) {
                        if (vpnProperties.getChannel() != null) {
                            offlineInventoryProvider.populateServersFromLocalChannel(vpnProperties.getChannel(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (vpnProperties.getCity() != null) {
                            offlineInventoryProvider.populateServersFromLocalCity(vpnProperties.getCity(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (vpnProperties.getCountry() != null) {
                            offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties.getCountry(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        }
                        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBeforeBuildServerQueue, Common.getCurrentTime(Calendar.getInstance())));
                    }
                    dialVpnUsingServers(mContext, mServerQueue);
                }
            } else {
                // With no local file the error goes to the listener, and it is also posted to the
                // server when the repository has been injected.
                onDialError(atomException, ConnectionDetails.getConnectionDetails());
                if (atomRepository != null) {
                    atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(atomException.getCode()), atomException.getCode());
                }
            }
        } else {
            onDialError(atomException, ConnectionDetails.getConnectionDetails());
            if (atomRepository != null) {
                atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(atomException.getCode()), atomException.getCode());
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure is thrown. A credentials failure other
     * than 5006 is tolerated only if a uUID is present; otherwise 5008 is thrown.
     */
    private void validate() throws AtomValidationException {
        // first check required fields for vpn credentials
        try {
            Preconditions.Conditions.checkNotNull(vpnCredentials, "vpnCredentials", 5008);
            vpnCredentials.validate();
        } catch (AtomValidationException e) {
            if (e.getCode() == 5006) {
                throw e;
            }
            // then check uuid
            Preconditions.Conditions.checkNotNull(uUID, "uUID", 5008);
        }

        // then check vpn properties
        Preconditions.Conditions.checkNotNull(vpnProperties, "vpnProperties", 5010);
        // a pre-shared key skips all remaining checks
        if (!TextUtils.isEmpty(vpnProperties.mPSK)) {
            return;
        }

        Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getProtocol());

        // Check protocol support if secondary/tertiary protocol has been provided.
        if (vpnProperties.getSecondaryProtocol() != null) {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getSecondaryProtocol());
        }
        if (vpnProperties.getTertiaryProtocol() != null) {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getTertiaryProtocol());
        }


        // a dedicated host name skips the location checks
        if (!TextUtils.isEmpty(vpnProperties.dedicatedHostName)) {
            return;
        }
        // if user wants to dial using channel
        if (vpnProperties.getChannel() != null) {
            Preconditions.Conditions.checkChannelSupport(mChannelList, vpnProperties.getChannel());
        }
        // if user wants to dial using city
        else if (vpnProperties.getCity() != null) {
            Preconditions.Conditions.checkCitySupport(mCityList, vpnProperties.getCity());
        }
        // if user wants to dial using country
        else if (vpnProperties.getCountry() != null) {
            Preconditions.Conditions.checkCountrySupport(mCountryList, vpnProperties.getCountry());
        }
        if (vpnProperties.getServerFilter() != null) {
            Preconditions.Conditions.checkValidServerFilter(vpnProperties.serverFilter);
        }

        /* check whether selected protocol supports multi-port */
        if (vpnProperties.getProtocol().getProtocol().equalsIgnoreCase("UDP") || vpnProperties.getProtocol().getProtocol().equalsIgnoreCase("TCP")) {
            if (vpnProperties.isMultiPortEnabled && !vpnProperties.isAutomaticPortEnabled && vpnProperties.manualPortNumber > 0) {
                // Only UDP and TCP with multi-port on, automatic port off and a positive manual
                // port are checked. A protocol that is not in the inventory is passed on as null.
                InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList).where(protocol -> isVpnPropertiesProtocol(protocol)).firstOrNull();
                Preconditions.Conditions.checkMultiPortProtocolSupport(inventoryProtocol, vpnProperties.manualPortNumber);
            }
        }

        try {
            saveVPNProperties(atomConfig);
        } catch (Exception exception) {
        }

    }

    /**
     * initial vpn profile setup
     */
    private void vpnProfileSetup(Context context, String pMName, Server server) {
        // A server that brings its own configuration replaces any stored profile of the same name.
        // Otherwise the stored profile is reused as is.
        if (!TextUtils.isEmpty(server.getConfiguration())) {
            de.blinkt.openvpn.VpnProfile mProfileVpn = ProfileManager.getInstance(context).getProfileByName(pMName);
            if (mProfileVpn != null) {
                ProfileManager.getInstance(context).removeProfile(context, mProfileVpn);
            }
            configureProfile(context, pMName, server);
        } else {
            ovpnProfile = getVpnProfileManger(context).getProfileByName(pMName);
        }
    }

    public void bindIKEVStateService(final Context context) {
        // The intent is created on first bind and reused afterwards.
        if (vpnStateServiceIntent != null)
            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);
        else {
            vpnStateServiceIntent = new Intent(context, VpnStateService.class);
            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Initiate the vpn connection cancellation.
     *
     * @param context application context
     */
    public void cancel(final Context context) {
        // The session id is read before any state changes, so it can be compared with the last
        // cancelled session below.
        String connectionId = ConnectionDetails.getConnectionDetails().getSessionId();
        mIsCancel = true;
        // Only early connecting stages, matched by the OpenVPN log line or by vpnState, are torn
        // down. In later stages only the cancel flag is set.
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            if (atomController != null && atomController.mStatus != null) {
                atomController.mStatus.setIsCancel(mIsCancel);
            }
            String log = getCurrentVpnLog(context);
            if (log != null && (log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_auth)) || log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.building_configration)) || log.equalsIgnoreCase("Waiting for server reply"))) {
                disconnectVPN(context);
                onDisconnected(true);
            } else if (vpnState != null && (vpnState.equalsIgnoreCase("Waiting for usable network") || vpnState.equalsIgnoreCase("Getting fastest server") || vpnState.equalsIgnoreCase("Optimizing connection") || vpnState.equalsIgnoreCase("Generating new user") || vpnState.equalsIgnoreCase("Validating") || vpnState.equalsIgnoreCase("Connecting dedicated hostname") || vpnState.equalsIgnoreCase("Server replied"))) {
                disconnectVPN(context);
                onDisconnected(true);
            }
            // Records when the last cancel during connecting happened, for the failed-cancel check
            // below.
            lastTimeInMs = System.currentTimeMillis();
        } else if (!getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            // A cancel that arrives when neither connecting nor connected is reported as failed
            // once per session, and only if more than 800 ms have passed since the last cancel
            // during connecting. Example: a cancel 500 ms after the previous one is not reported.
            long diffrence = System.currentTimeMillis() - lastTimeInMs;
            if (!connectionId.equals(lastSessionId) && diffrence > 800) {
                eventListener.onAnalyticsEvent("AnalyticsCancelFailedEvent", null, ConnectionDetails.getConnectionDetails());
            }
            lastSessionId = connectionId;
        }
    }

    /**
     * Initiate a vpn connection.
     *
     * @param context application context
     */
    public void connect(final Context context, final VPNProperties vpnProperties) {
        // Dialing is refused with 5043 while connected and with 5104 while connecting. The error
        // goes to the listener instead of being thrown.
        if (isVPNAlreadyConnected(context)) {
            Throwable cause = new IllegalStateException(Errors.getErrorMessage(5043));
            AtomValidationException vpnAlreadyConnected = new AtomValidationException(5043, Errors.getErrorMessage(5043), cause);
            onDialError(vpnAlreadyConnected, ConnectionDetails.getConnectionDetails());
        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            Throwable cause = new IllegalStateException(Errors.getErrorMessage(5104));
            AtomValidationException vpnAlreadyConnected = new AtomValidationException(5104, Errors.getErrorMessage(5104), cause);
            onDialError(vpnAlreadyConnected, ConnectionDetails.getConnectionDetails());
        } else {
            try {
                // A null or unknown protocol falls back to OPEN_VPN.
                vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
            } catch (Exception exception) {
                vpnType = "OPEN_VPN";
            }
            Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
            Common.saveBoolean(mContext, "isReconnectingCalled", false);
            isLastConnectionWasUTB = false;
            // Cleared before dialing so a cancel from an earlier attempt does not block this one.
            mIsCancel = false;
            internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
            if (vpnProperties.doCheckInternetConnectivity) {
                if (!mIsCancel) {
                    onStateChange(mContext.getString(de.blinkt.openvpn.R.string.state_nonetwork));
                    // The state shows no network while the check runs, which has a 4000 ms
                    // timeout. Dialing continues in onInternetChecked.
                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isAvailable -> onInternetChecked(vpnProperties, isAvailable));
                }
            } else {
                // A skipped check is recorded as zero time.
                timeTaken.setTimeTakenToCheckInternet(0);
                if (!mIsCancel) {
                    connectVPN(mContext, vpnProperties);
                }
            }
        }
    }

    /**
     * Disconnect vpn connection.
     */
    public void disconnect(final Context context) {
        // Only a connected VPN is torn down. In any other state this method changes nothing.
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            mIsCancel = false;
            if (atomController != null && atomController.mStatus != null) {
                atomController.mStatus.setIsCancel(mIsCancel);
            }
            try {
                // With no VPN type, this returns before vpnState is set to Disconnected.
                if (vpnType == null)
                    return;
                if (vpnType.equals("STRONG_SWAN")) {
                    if (mIkevStateService != null) {
                        // The cancelled flag is false, so this disconnect is recorded as manual
                        // rather than as a cancelled dial.
                        ConnectionDetails.getConnectionDetails().setCancelled(mIsCancel);
                        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                        ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(mIsCancel);
                        mIkevStateService.disconnect();
                    }
                } else if (vpnType.equals("OPEN_VPN")) {
                    ConnectionDetails.getConnectionDetails().setCancelled(mIsCancel);
                    ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                    ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(mIsCancel);
                    mOVpnService.stopVPN(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String exceptionMsg = ex.getLocalizedMessage();
                String exceptionMsg2 = ex.getMessage();
            }
            vpnState = "Disconnected";
            String strLine = "disconnect() called with: context = [" + context + "]";
        } else {
            getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING");
        }
    }

    /**
     * Get current configuration information.
     *
     * @return {@link AtomConfiguration} atomConfiguration
     */
    public com.lorrovia.core.models.AtomConfiguration getAtomConfiguration() {
        // Built once from the secret key and then kept in a static field, so every instance shares
        // the same configuration.
        return (mAtomConfiguration != null)
                ? mAtomConfiguration
                : (mAtomConfiguration = new AtomConfiguration.Builder(mSecretKey).build());
    }

    /**
     * Get list of server channels.
     *
     * @param collectionCallback {@link CollectionCallback} callback
     */
    public void getChannels(final CollectionCallback<Channel> collectionCallback) {
        // A cached list is handed out as a copy, so callers cannot change the cache.
        if (mChannelList == null) {
            if (atomRepository != null) {
                getRemoteChannels(collectionCallback);
            } else {
                try {
                    // If the repository has not been injected yet, loading is retried once after
                    // 2000 ms. A Handler needs a thread with a Looper, and any failure to create
                    // one is ignored.
                    new Handler().postDelayed(() -> loadRemoteChannels(collectionCallback), 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            collectionCallback.onSuccess(new ArrayList<>(mChannelList));
        }
    }

    /**
     * Returns the live list itself, which is null until the channels are loaded.
     */
    List<Channel> getChannelsList() {
        return mChannelList;
    }

    /**
     * Get list of cities.
     *
     * @param collectionCallback {@link CollectionCallback} callback
     */
    public void getCities(final CollectionCallback<City> collectionCallback) {
        if (mCityList == null) {
            if (atomRepository != null) {
                getRemoteCities(collectionCallback);
            } else {
                try {
                    new Handler().postDelayed(() -> loadRemoteCities(collectionCallback), 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            collectionCallback.onSuccess(new ArrayList<>(mCityList));
        }
    }

    List<City> getCitiesList() {
        return mCityList;
    }

    /**
     * Picks the non-virtual country in the list nearest to the target, measured in metres between
     * coordinates. A non-virtual target that is in the list is at distance 0, so it is returned
     * itself.
     */
    Country getClosestCountry(Country target) {
        HashMap<String, Float> hashMap = new HashMap<>();
        float distanceInMeter;
        android.location.Location locTarget = new android.location.Location(target.getIsoCode());
        locTarget.setLatitude(target.getLatitude());
        locTarget.setLongitude(target.getLongitude());
        if (mCountryList != null && !mCountryList.isEmpty()) {
            for (int i = 0; i < mCountryList.size(); i++) {
                Country country = mCountryList.get(i);
                if (country != null && !country.isVirtual()) {
                    android.location.Location location = new android.location.Location(country.getIsoCode());
                    location.setLatitude(country.getLatitude());
                    location.setLongitude(country.getLongitude());
                    distanceInMeter = locTarget.distanceTo(location);
                    // add distance and country name in hashMap
                    hashMap.put(country.getCountry(), distanceInMeter);
                }
            }

        }
        // sorted it in ascending order
        Map<String, Float> finalMap = Common.sortHasMapByValue(hashMap);
        // get the first country with least distance away from current country
        Map.Entry<String, Float> countryEntry = finalMap.entrySet().iterator().next();
        // get the matching country
        return Linq.stream(mCountryList).where(c -> matchesCountryEntry(countryEntry, c)).firstOrNull();
    }

    /**
     * Returns current connected IP address.
     *
     * @return String ip address
     */
    public String getConnectedIp() {
        // An empty string means the IP is unknown, not an error.
        if (vpnType == null)
            return "";

        if (vpnType.equals("STRONG_SWAN") && mIkevStateService != null) {
            VpnStateService.State mState = mIkevStateService.getState();
            if (mState == VpnStateService.State.CONNECTED) {
                // For IKEv2 an IP is read only in the CONNECTED state.
                return parsedIpFromLogIKev();
            }
        } else if (vpnType.equals("OPEN_VPN")) {
            String log = VpnStatus.getLastCleanLogMessage(mContext);
            if (log != null && !TextUtils.isEmpty(log)) {
                String[] ips = log.split(":");
                if (ips.length > 1) {
                    String[] subIps = ips[1].split(",");
                    if (subIps.length > 1) {
                        String connectedIp = subIps[1];
                        return connectedIp;
                    } else {
                        return Common.getIPAddress(true);
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns current connected information including {@link Location} city, {@link Country}, ip address etc.
     *
     * @param callback {@link Callback<Location>}for network api hit
     */
    public void getConnectedLocation(final Callback<Location> callback) {

        // Location is requested only while connected. Otherwise the callback gets 5102.
        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTED")) {
            if (atomRepository != null) {
                atomRepository.getConnectedLocation(mApiUrls.getIpmanagement_getIPlocation(), mApiUrls.getAuthAccessToken(), mSecretKey, new Callback<LocationResponse>() {
                    @Override
                    public void onSuccess(final LocationResponse locationResponse) {
                        if (locationResponse != null && mCountryList != null) {
                            Location location = new Location();
                            if (locationResponse.getClientIP() != null) {
                                location.setIp(locationResponse.getClientIP().getClientIP());
                            }
                            if (locationResponse.getCountry() != null) {
                                Country country = Linq.stream(mCountryList).where(c -> isMatchingCountry(locationResponse, c)).firstOrNull();

                                if (country != null) {
                                    location.setCountry(country);
                                }
                            }

                            if (locationResponse.getCity() != null) {
                                City city = Linq.stream(mCityList).where(c -> isMatchingCity(locationResponse, c)).firstOrNull();

                                if (city != null) {
                                    location.setCity(city);
                                }
                            }
                            callback.onSuccess(location);
                        }
                    }

                    private static boolean isMatchingCountry(LocationResponse locationResponse, Country c) {
                        // Countries are matched by name, ignoring case. Cities are matched by id.
                        return c.getCountry().equalsIgnoreCase(locationResponse.getCountry().getCountry());
                    }

                    private static boolean isMatchingCity(LocationResponse locationResponse, City c) {
                        return c.getId() == locationResponse.getCity().getId();
                    }

                    @Override
                    public void onError(AtomException atomException) {
                        callback.onError(atomException);
                    }

                    @Override
                    public void onNetworkError(AtomException atomException) {
                        callback.onNetworkError(atomException);
                    }
                });
            }
        } else {
            Throwable mCause = new IllegalStateException(Errors.getErrorMessage(5102));
            AtomValidationException vpnValidationException = new AtomValidationException(5102, Errors.getErrorMessage(5102), mCause);
            callback.onError(vpnValidationException);
        }
    }

}
