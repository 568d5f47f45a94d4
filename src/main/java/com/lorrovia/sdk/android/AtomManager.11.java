package com.lorrovia.sdk.android;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    private static AtomManager sInstance;
    Queue<Server> mServerQueue;
    private static Application appInstance;
    private static EventListener eventListener;
    /**
     * This list is static, so listeners are shared by every instance and outlive any single one.
     */
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<>();
    private VpnStateService mIkevStateService;
    private boolean mIsCancel;
    private VPNProperties vpnProperties;
    private Context mContext;
    private boolean isPingOptimizationSuccessful;
    List<InventoryDataCenter> mInventoryDataCenterList;
    List<Protocol> mProtocolList;
    private Protocol tertiaryProtocol;
    private String isMultiPortEnabledFromProtocol;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    OfflineInventoryProvider offlineInventoryProvider;
    private boolean isConnectingCalled;
    private int resellerId;
    private String uUID;
    private Protocol secondaryProtocol;
    private String mLastConnectedTime;
    private boolean isLastConnectionWasUTB;
    private TimeTaken timeTaken;
    private String internetCheckTime;
    @Inject
    AtomRepository atomRepository;
    //Ovpn profile
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private ApiUrls mApiUrls;
    private String mSecretKey;
    private String lastSuccessfulPingTime;
    private VPNCredentials vpnCredentials;

    private final ServiceConnection mIkevServiceConnection;

    private static boolean isCountryMatchingProperties(VPNProperties properties, Country country) {
        boolean isMatch = false;
        // Returns false when either side lacks a country; properties and its city are assumed to
        // be non-null.
        if (country == null || properties.getCity().getCountry() == null) {
            return isMatch;
        }
        isMatch = country.getCountry().equals(properties.getCity().getCountry());
        return isMatch;
    }

    private static boolean matchesServerProtocol2(Server server, Protocol protocol) {
        // The protocol names are compared without regard to case.
        return protocol.getProtocol().equalsIgnoreCase(server.getProtocol());
    }

    private static boolean isIkevProtocol(Protocol protocol) {
        // Matches the protocol name IKEV in any case.
        return protocol.getProtocol().equalsIgnoreCase("IKEV");
    }

    /**
     * Pings all data centers when the network comes back while disconnected and optimization applies.
     *
     * @param isConnected
     */
    @Override
    public void onInternetConnectivityChanged(final boolean isConnected) {
        boolean useOptimization = false;
        double optimizationIntervalTime = -1;
        // Remote config is read defensively: any failure leaves optimization off and the interval
        // at -1.
        if (isConnected) {
            try {
                if (offlineInventoryProvider.getRemoteConfigData().getBody().getRemoteConfig().isOptimizationOnNetworkChangeEnable() == 1) {
                    useOptimization = true;
                }
            } catch (Exception ignored) {
            }
            // The interval only counts when optimization on network change is enabled
            if (useOptimization) {
                try {
                    optimizationIntervalTime = offlineInventoryProvider.getRemoteConfigData().getBody().getRemoteConfig().getOptimizationTimeIntervalInSeconds();
                } catch (Exception ignored) {
                }
            }
            double timeTaken = Common.getTimesDifferenceInDouble(lastSuccessfulPingTime, Common.getCurrentTime(Calendar.getInstance()));
            // The interval branch fires only for a positive interval that has fully elapsed since
            // the last successful ping, and only while the VPN is disconnected.
            if (optimizationIntervalTime > 0 && timeTaken >= optimizationIntervalTime && getCurrentVpnStatus(appInstance).equalsIgnoreCase("DISCONNECTED")) {
                pingAllDataCenters();
            } else if (getCurrentVpnStatus(appInstance).equalsIgnoreCase("DISCONNECTED")) {
                if (vpnProperties != null)
                    if (vpnProperties.isUseOptimization()) {
                        if (useOptimization) {
                            pingAllDataCenters();
                        }
                    }
            }
        }
    }

    void populateDataCenters() {
        getDataCenters(new CollectionCallback<InventoryDataCenter>() {
            @Override
            public void onSuccess(List<InventoryDataCenter> collection) {
                // A successful fetch replaces the cached list; errors leave the previous list in
                // place.
                mInventoryDataCenterList = collection;
                // Pings only if an earlier ping optimization has not already succeeded.
                if (!isPingOptimizationSuccessful) {
                    pingAllDataCenters();
                }
            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    void populateSmartConnect() {
        getSmartConnect(new CollectionCallback<InventorySmartConnect>() {
            @Override
            public void onSuccess(List<InventorySmartConnect> objects) {

            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    void populateCountries() {
        getCountries(new CollectionCallback<Country>() {
            @Override
            public void onSuccess(List<Country> objects) {

            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    void populateCities() {
        getCities(new CollectionCallback<City>() {
            @Override
            public void onSuccess(List<City> objects) {

            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    void populateAcknowledgmentServers() {
        getAcknowledgementServers(new CollectionCallback<InventoryAcknowledgementServer>() {
            @Override
            public void onSuccess(List<InventoryAcknowledgementServer> objects) {

            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    void populateChannels() {
        getChannels(new CollectionCallback<Channel>() {
            @Override
            public void onSuccess(List<Channel> objects) {

            }

            @Override
            public void onError(AtomException e) {

            }

            @Override
            public void onNetworkError(AtomException e) {

            }
        });
    }

    public void reconnect(final Context context) {
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);
        // A last connection of the UTB kind that is still up is torn down and redialed. When
        // servers remain in the queue the next one is tried; otherwise the same properties are
        // dialed again.
        if (getConnectionDetails().isLastConnectionWasUTB() && isVPNAlreadyConnected(context)) {
            isLastConnectionWasUTB = true;
            if (mServerQueue != null && !mServerQueue.isEmpty()) {

                disconnectVPN(mContext);
                // The 5000 ms wait gives the disconnect time to finish before dialing again.
                // mIsCancel is read when the delay ends, so a cancel made during the wait still
                // stops the redial.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsCancel) {
                            tryRedialing(mContext, new AtomException(5097, Errors.getErrorMessage(5097)), ConnectionDetails.getConnectionDetails());
                        }
                    }
                }, 5000);
            } else {
                disconnectVPN(mContext);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The direct reconnect needs a PSK; an empty one reports 5014 instead of
                        // dialing.
                        if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                            onDialError(new AtomException(5014, Errors.getErrorMessage(5014)), ConnectionDetails.getConnectionDetails());
                        } else {
                            if (!mIsCancel)
                                connectVPN(context, vpnProperties);
                        }
                    }
                }, 5000);
            }
        } else {

            if (!isVPNAlreadyConnected(context)) {
                // Clears any earlier cancel so that this reconnect can proceed.
                mIsCancel = false;
                if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN") && vpnProperties != null) {

                    try {

                        // Validation failures are reported through onDialError as dial errors and
                        // are not thrown to the caller.
                        validate();
                        if (vpnProperties.doCheckInternetConnectivity) {

                            if (!mIsCancel) {
                                onStateChange("Waiting for usable network");
                                internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                // The 4000 ms check runs asynchronously; the dial continues in
                                // onInternetChecked only if the check passes.
                                Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isConnected1 -> onInternetChecked(isConnected1));
                            }
                        } else {

                            if (!mIsCancel) {
                                connectVPN(mContext, vpnProperties);
                            }
                        }
                    } catch (AtomValidationException e) {
                        onDialError(e, ConnectionDetails.getConnectionDetails());
                    }
                } else if (getCurrentVPNType().equalsIgnoreCase("OPEN_VPN") && vpnProperties != null) {

                    try {
                        validate();
                        if (!TextUtils.isEmpty(vpnProperties.getPSK())) {

                            if (vpnProperties.doCheckInternetConnectivity) {

                                if (!mIsCancel) {
                                    onStateChange("Waiting for usable network");
                                    internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                    // Same check as the STRONG_SWAN path, but the result is
                                    // handled by onInternetChecked2.
                                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isConnected1 -> onInternetChecked2(isConnected1));
                                }
                            } else {
                                if (!mIsCancel)
                                    connectVPN(mContext, vpnProperties);
                            }
                        } else {
                            // Without a PSK, the OpenVPN path falls back to the last connected
                            // profile, which must name a server.
                            if (!TextUtils.isEmpty(ovpnProfile.mServerName)) {
                                if (!mIsCancel) {
                                    reconnectVPNFromLastConnectedProfile(mContext);
                                } else {
                                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                    onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062), new NullPointerException()), connectionDetails);
                                    if (atomRepository != null) {
                                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(),
                                                mApiUrls.getAuthAccessToken(),
                                                mSecretKey, vpnCredentials,
                                                Errors.getErrorMessage(5062), 5062);
                                    }
                                }
                            }
                        }
                    } catch (AtomValidationException e) {
                        onDialError(e, ConnectionDetails.getConnectionDetails());
                    }
                } else {
                    // Any other VPN type can only reconnect from a stored last connected profile;
                    // without one, error 5062 goes to listeners and, when a repository is
                    // injected, to the server.
                    if (ProfileManager.getLastConnectedProfile(context) != null) {
                        internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                        if (!mIsCancel)
                            reconnectVPN(mContext);
                    } else {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062), new NullPointerException()), connectionDetails);
                        if (atomRepository != null) {
                            atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(),
                                    mApiUrls.getAuthAccessToken(),
                                    mSecretKey, vpnCredentials,
                                    Errors.getErrorMessage(5062), 5062);
                        }
                    }
                }
            } else {
                // Reconnecting while already connected is rejected with 5043.
                onDialError(new AtomValidationException(5043, Errors.getErrorMessage(5043), new IllegalStateException(Errors.getErrorMessage(5043))), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    private void redialAfterError(final Context context, AtomException e, ConnectionDetails details) {
        tryRedialing(context, e, details);
    }

    void setIsMultiPortEnabledFromProtocol(String isMultiPortEnabled) {
        this.isMultiPortEnabledFromProtocol = isMultiPortEnabled;
    }

    void setLocalSecondaryProtocol(Protocol protocol) {
        this.secondaryProtocol = protocol;
    }

    void setLocalTertiaryProtocol(Protocol protocol) {
        this.tertiaryProtocol = protocol;
    }

    void setVpnProperties(VPNProperties vpnProperties) {
        this.vpnProperties = vpnProperties;
    }

    void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    /**
     * The UUID and the VPN credentials exclude each other: setting one clears the other. Both
     * setters return this so calls can be chained.
     */
    public AtomManager setUUID(String uUID) {
        this.uUID = uUID;
        this.vpnCredentials = null;
        return this;
    }

    public AtomManager setVPNCredentials(VPNCredentials vpnCredentials) {
        this.vpnCredentials = vpnCredentials;
        this.uUID = null;
        return this;
    }

    private boolean filterCountryProtocols(Country country) {
        if (country.getProtocols() != null)
            country.setProtocols(Linq.stream(country.getProtocols()).where(item -> isAndroidSupported(item)).toList());
        // Returns false when the country has no protocols left, including when the list was null.
        return country.getProtocols() != null && !country.getProtocols().isEmpty();
    }

    @Override
    public void stateChanged(VpnStateService.State state) {
        // With no registered listeners, state changes are ignored entirely, including error states
        // that would otherwise trigger a redial.
        if (mVpnStateListeners != null && !mVpnStateListeners.isEmpty()) {
            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
            VpnStateService.State status = mIkevStateService.getState();
            VpnStateService.ErrorState errorState = mIkevStateService.getErrorState();

            switch (status) {
                case DISABLED:
                    StatusListener.mLastConnectedTime = "";
                    onDisconnected(mIsCancel);
                    break;
                case CONNECTING:
                    if (!isConnectingCalled) {
                        onConnecting();
                        StatusListener.mLastConnectedTime = "";
                        onStateChange("Connecting");
                    }
                    break;
                case CONNECTED:
                    SharedPreferences prefs = Preferences.getDefaultSharedPreferences(mContext);
                    // A new timestamp is stored only when this manager started the connect; the US
                    // locale keeps the digits ASCII whatever the device locale.
                    if (isConnectingCalled) {
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        mLastConnectedTime = format.format(now.getTime());
                        prefs.edit().putString("lastConnectedTime", mLastConnectedTime).apply();
                    }
                    // Without a fresh connect, the stored time is read back, so reattaching to a
                    // tunnel that was already up keeps its original connect time instead of
                    // restarting the clock.
                    mLastConnectedTime = prefs.getString("lastConnectedTime", mLastConnectedTime);
                    StatusListener.mLastConnectedTime = mLastConnectedTime;
                    onConnected();
                    break;
                default:
                    break;
            }
            // Every error state clears the shared connected time before redialing. LOOKUP_FAILED
            // and UNREACHABLE share code 5064; the inner exception keeps the raw state name so the
            // two can still be told apart.
            switch (errorState) {
                case AUTH_FAILED:
                    StatusListener.mLastConnectedTime = "";
                    tryRedialing(mContext, new AtomException(5038, Errors.getErrorMessage(5038), new AtomException(0, "AUTH_FAILED")), connectionDetails);
                    break;
                case GENERIC_ERROR:
                    StatusListener.mLastConnectedTime = "";
                    tryRedialing(mContext, new AtomException(5063, Errors.getErrorMessage(5063), new AtomException(0, "GENERIC_ERROR")), connectionDetails);
                    break;
                case LOOKUP_FAILED:
                    StatusListener.mLastConnectedTime = "";
                    tryRedialing(mContext, new AtomException(5064, Errors.getErrorMessage(5064), new AtomException(0, "LOOKUP_FAILED")), connectionDetails);
                    break;
                case UNREACHABLE:
                    StatusListener.mLastConnectedTime = "";
                    tryRedialing(mContext, new AtomException(5064, Errors.getErrorMessage(5064), new AtomException(0, "UNREACHABLE")), connectionDetails);
                    break;
                case PEER_AUTH_FAILED:
                    StatusListener.mLastConnectedTime = "";
                    tryRedialing(mContext, new AtomException(5065, Errors.getErrorMessage(5065), new AtomException(0, "PEER_AUTH_FAILED")), connectionDetails);
                    break;
                default:
                    break;
            }
        }
    }

    public void unBindIKEVStateService(Context context) {
        // Unbinds only when a service connection exists.
        if (mIkevServiceConnection != null)
            context.unbindService(mIkevServiceConnection);
    }

    public static synchronized void initialize(Application application, String secretKey, InitializeCallback callback)
            throws AtomValidationException {
        Preconditions.Conditions.checkNotNull(application, "application", 5073);
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();

        // Repeat calls are idempotent: the existing instance is handed to the callback, and the
        // new secret key is not applied. Arguments are still checked and the native library is
        // loaded on every call.
        if (sInstance != null) {
            if (callback != null) {
                callback.onInitialized(sInstance);
            }
            return;
        }

        AtomConfiguration configuration = new AtomConfiguration.Builder(secretKey).build();
        new AtomManager(application, configuration, callback);
    }

    public boolean isSmartConnectAvailableOnProtocolAndTags(Protocol protocol, List<SmartConnectTag> smartConnectTagList) throws AtomException {
        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
        Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
        // Before initialization this returns false instead of throwing.
        if (sInstance == null) {
            return false;
        } else {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, protocol);
            // Any failure here, including an empty smart connect inventory, is reported as 5096,
            // so the caller cannot tell the causes apart.
            try {
                // The provider is created on first use.
                if (offlineInventoryProvider == null) {
                    offlineInventoryProvider = new OfflineInventoryProvider(sInstance);
                }
                if (mSmartConnectInventoryList == null || mSmartConnectInventoryList.isEmpty()) {
                    throw new AtomException(5096, Errors.getErrorMessage(5096));
                }
                return offlineInventoryProvider.isSmartConnectServerExist(protocol, smartConnectTagList);
            } catch (Exception e) {
                throw new AtomException(5096, Errors.getErrorMessage(5096));
            }
        }
    }

    /**
     * A result that arrives after a cancel is dropped without recording the time or reporting
     * anything.
     */
    private void onInternetChecked(boolean isInternetConnected) {
        if (!mIsCancel) {
            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
            if (isInternetConnected) {
                if (!mIsCancel) {
                    connectVPN(mContext, vpnProperties);
                }
            } else {
                timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    private void onDialError(AtomException e, ConnectionDetails connectionDetails, boolean isOnDialErrorNeedToCall) {
        // Analytics are sent once for each listener, so nothing is logged when no listener is
        // registered. With isOnDialErrorNeedToCall false, only analytics are sent and listeners
        // are not told.
        for (VPNStateListener listener : mVpnStateListeners) {
            // API errors and connect failures are logged under different analytics event names.
            if (e.getApiError()) {
                eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", e, ConnectionDetails.getConnectionDetails());
            } else {
                eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", e, ConnectionDetails.getConnectionDetails());
            }
            if (isOnDialErrorNeedToCall)
                listener.onDialError(e, connectionDetails);
        }
    }

    private void fetchRemoteConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {
        getRemoteConfigurations(callback);
    }

    public interface InitializeCallback {
        void onInitialized(AtomManager configuration);
    }
}
