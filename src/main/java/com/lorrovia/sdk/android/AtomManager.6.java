package com.lorrovia.sdk.android;
import android.content.Context;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

/**
 * Bridges IKEv2 state changes and internet availability to the SDK listeners, and decides how
 * servers are chosen for each connect request.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {
    private static String PROFILE_NAME = "Atom";
    static String atomState;
    private static AtomManager sInstance;
    private Context mContext;
    private String lastSuccessfulPingTime;
    private PingManager mPingManager;

    public String vpnState;
    private VPNProperties vpnProperties;
    private boolean isPingOptimizationSuccessful;

    Queue<Server> mServerQueue;
    OfflineInventoryProvider offlineInventoryProvider;
    private TimeTaken timeTaken;
    private boolean isConnectingCalled;
    private boolean mIsCancel;
    private ApiUrls mApiUrls;

    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<Channel> mChannelList;
    List<InventoryCity> mCityInventoryList;
    List<City> mCityList;
    List<InventoryCountry> mCountryInventoryList;
    List<Country> mCountryList;
    List<DataCenter> mDataCenterList;
    private VpnProfileDataSource mDataSource;
    private VpnProfile mIkev2Profile;
    List<InventoryDataCenter> mInventoryDataCenterList;
    private Protocol mLastDialedProtocol;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    List<Protocol> mProtocolList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private VpnType mVpnType;

    private static EventListener eventListener;
    /**
     * Listener lists are static, so they are shared by every AtomManager instance and outlive
     * sInstance.
     */
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<>();
    private static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();

    private static void onConnected() {

        for (final VPNStateListener vpnStateListener : mVpnStateListeners) {

            try {
                // vpnState is only overwritten when it already holds a value, so a null state
                // stays null here.
                if (sInstance != null && sInstance.vpnState != null) {
                    sInstance.vpnState = "CONNECTED";
                }

                // The connected analytics event is only sent when onConnecting ran first, and
                // onConnecting only sets this flag while at least one state listener is
                // registered.
                if (sInstance != null && sInstance.isConnectingCalled) {
                    eventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null,
                            ConnectionDetails.getConnectionDetails());

                }



            } catch (Exception e) {}
            // These two notifications sit outside the try, so an exception here is not swallowed
            // and stops the remaining listeners.
            vpnStateListener.onConnected(ConnectionDetails.getConnectionDetails());
            vpnStateListener.onConnected();


            // Everything below runs once per registered state listener. With two state listeners
            // and three location listeners, two browsing checks and six location lookups are
            // scheduled.
            if (AtomManager
                    .getInstance() != null) {
                // region UTB Check
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check starts 5000 ms after connecting and is given a 4000 ms
                        // timeout.
                        Common.internetConnectivityAvailable(
                                AtomManager.getAppInstance()
                                        .getApplicationContext(), 4000,
                                AtomManager
                                        .getInstance().mApiUrls,
                                new Common.ConnectivityInterface() {
                                    @Override
                                    public void isBrowsing(boolean isBrowsing) {

                                        if (!isBrowsing) {

                                            ConnectionDetails
                                                    .getConnectionDetails()
                                                    .setLastConnectionWasUTB(true);

                                            AtomException atomException =
                                                    new AtomException(5097,
                                                            Errors.getErrorMessage(5097));


                                            // The state may have changed during the delay, so the
                                            // unable-to-browse event and callback only fire if the
                                            // VPN still reports CONNECTED.
                                            if (sInstance != null &&
                                                    sInstance.
                                                            getCurrentVpnStatus(getAppInstance())
                                                            .equalsIgnoreCase("CONNECTED")) {
                                                eventListener
                                                        .onAnalyticsEvent(
                                                                "AnalyticsUnableToBrowseEvent",
                                                                atomException,
                                                                ConnectionDetails
                                                                        .getConnectionDetails());

                                                vpnStateListener
                                                        .onUnableToAccessInternet(
                                                                atomException,
                                                                ConnectionDetails
                                                                        .getConnectionDetails());
                                            }
                                        } else {
                                            ConnectionDetails
                                                    .getConnectionDetails()
                                                    .setLastConnectionWasUTB(false);
                                        }
                                    }
                                });
                    }
                }, 5000);
                // endregion


                for (final ConnectedLocationListener connectedLocationListener : mConnectedLocationListener) {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final AtomManager instance = AtomManager.getInstance();

                                if (instance != null) {

                                    instance.getConnectedLocation(new Callback<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            if (instance != null) {

                                                // The lookup finishes later, so the result is
                                                // dropped unless the VPN is still CONNECTED. A
                                                // code-0 AtomException with an empty message goes
                                                // with a found location, and 5110 goes with a
                                                // missing one.
                                                if (instance.getCurrentVpnStatus(sInstance.getContext()).equalsIgnoreCase("CONNECTED")) {
                                                    if (location != null) {
                                                        connectedLocationListener.onConnectedLocation(location, new AtomException(0, ""));
                                                    } else {
                                                        connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                                    }

                                                }
                                            }
                                        }


                                        @Override
                                        public void onError(AtomException atomException) {
                                            // Errors and network errors are both turned into a
                                            // 5110 result, again only while still CONNECTED.
                                            if (AtomManager.getInstance() != null) {
                                                if (AtomManager
                                                        .getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                                    connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                                }
                                            }
                                        }


                                        @Override
                                        public void onNetworkError(AtomException atomException) {
                                            if (AtomManager.getInstance() != null) {
                                                if (AtomManager
                                                        .getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                                    connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    private void onConnecting() {

        for (final VPNStateListener vpnStateListener : mVpnStateListeners) {
            // Set inside the loop, so with no state listeners the flag stays false and onConnected
            // skips its analytics event.
            isConnectingCalled = true;
            vpnStateListener.onConnecting();
        }
    }

    private void onDialError(AtomException exception, ConnectionDetails connectionDetails) {
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            vpnState = "Disconnected";

            // API errors and plain dial failures go to different events. AtomValidationException
            // sends no analytics event at all, but the listener is still notified.
            if(exception.getApiError())
            {
                eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", exception, ConnectionDetails.getConnectionDetails());
            }
            else if(!(exception instanceof AtomValidationException ))
            {
                eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", exception, ConnectionDetails.getConnectionDetails());
            }

            vpnStateListener.onDialError(exception, connectionDetails);

        }
    }

    private void onDisconnected(boolean cancelled) {

        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            vpnState = "DISCONNECTED";
            if (cancelled) {
                eventListener.onAnalyticsEvent("AnalyticsCancelledEvent", null, ConnectionDetails.getConnectionDetails());
            } else {
                // The disconnected event is gated on the saved "disconnect_event_sent" flag.
                // Cancellations always send the cancelled event instead.
                if (!Common.getSavedBoolean(mContext, "disconnect_event_sent")) {
                    eventListener.onAnalyticsEvent("AnalyticsDisconnectedEvent", null, ConnectionDetails.getConnectionDetails());
                    Common.saveBoolean(mContext, "disconnect_event_sent", false);
                }
            }
            // Set before notifying, so listeners reading ConnectionDetails see the cancelled value
            // that matches this call.
            ConnectionDetails.getConnectionDetails().setCancelled(cancelled);
            vpnStateListener.onDisconnected(ConnectionDetails.getConnectionDetails());
            vpnStateListener.onDisconnected(cancelled);

            if (sInstance != null) {
                // Reset so the next onConnected only sends its analytics event after a new
                // onConnecting.
                sInstance.isConnectingCalled = false;
            }

        }
    }

    private void onRedialing(AtomException exception, ConnectionDetails connectionDetails) {
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            eventListener.onAnalyticsEvent("AnalyticsVPNAttemptFailed", exception, ConnectionDetails.getConnectionDetails());
            vpnStateListener.onRedialing(exception, connectionDetails);
        }
    }

    private void onStateChange(String currentState) {

        // vpnState is updated even with no listeners, but atomState and the "isReconnectingCalled"
        // flag below are only written when at least one listener exists.
        vpnState = currentState;

        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            if (currentState.equalsIgnoreCase("Reconnecting")) {
                Common.saveBoolean(mContext, "isReconnectingCalled", true);
            }
            atomState = currentState;
            vpnStateListener.onStateChange(currentState);
        }

        // Connection details are saved on every state change, with or without listeners.
        ConnectionDetails.saveConnectionDetails();
    }

    private String parsedIpFromLogIKev() {
        try {
            String appFolderExternal = getAppInstance().getFilesDir().getAbsolutePath();

            String logString = Common.getStringFromFile(appFolderExternal+ File.separator+"charon.log");

            if (!TextUtils.isEmpty(logString)) {
                // Text after the first "installing new virtual IP" marker lands in lines[1]. If
                // the marker never appears, split returns a single element, so lines[1] throws and
                // the catch below returns "".
                String[] lines = logString.split("installing new virtual IP");
                if(lines.length>0)
                {
                    Pattern ip_address_pattern = Pattern
                            .compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                    Matcher matcher = ip_address_pattern.matcher(lines[1]);
                    if (matcher.find()) {
                        return matcher.group();
                    }
                    // When the segment after the marker holds no IPv4 address, this falls back to
                    // the device address from Common.getIPAddress(true).
                    return Common.getIPAddress(true);
                }

               }
        } catch (Exception ignore) {

        }
        return "";

    }

    private void pingAllDataCenters() {

        // Does nothing until data centers have been loaded into mInventoryDataCenterList.
        if (mInventoryDataCenterList != null) {
            final String startTime = Common.getCurrentTime(Calendar.getInstance());

            if (mPingManager == null) {
                mPingManager = new PingManager();
            }
            mPingManager.doPingOnAllDataCenters(getDataCentersHashMap(mInventoryDataCenterList), new PingContract.AllDataCentersPing() {
                @Override
                public void onSuccess(HashMap<Integer, InventoryDataCenter> inventoryDataCenterHashMap) {
                    // Optimization time is recorded on both success and error, measured from
                    // startTime. timeTaken must already be set.
                    timeTaken.setTimeTakenToOptimize(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));
                    if (inventoryDataCenterHashMap != null) {
                        // The list is rebuilt from the map's values, so its order follows the
                        // HashMap and not the previous list. A null map leaves the list, the
                        // success flag and the ping time unchanged.
                        mInventoryDataCenterList = new ArrayList<>();
                        mInventoryDataCenterList.addAll(inventoryDataCenterHashMap.values());
                        isPingOptimizationSuccessful = true;
                        lastSuccessfulPingTime = Common.getCurrentTime(Calendar.getInstance());
                    }
                }

                @Override
                public void onPingError(String errorMessage) {
                    timeTaken.setTimeTakenToOptimize(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));
                }
            });
        }
    }

    private void populateConfigurations() {

        getAllConfigurations(new CollectionCallback<InventoryOvpnConfiguration>() {
            @Override
            public void onSuccess(List<InventoryOvpnConfiguration> inventoryOvpnConfigurations) {
                // Assigned asynchronously when the request returns. Errors are ignored and leave
                // the list null, so it is requested again later.
                mOvpnConfigurationList = inventoryOvpnConfigurations;
            }

            @Override
            public void onError(AtomException atomException) {

            }

            @Override
            public void onNetworkError(AtomException networkError) {

            }

        });
    }

    private void populateInventoryFromAPI() {
        // Each list is only requested while still null. Failed requests leave it null, so a later
        // call retries only what is missing.
        if (mProtocolList == null) {
            populateProtocols();
        }

        if (mDataCenterList == null) {
            populateDataCenters();
        }

        if (mCountryList == null) {
            populateCountries();
        }

        if (mOvpnConfigurationList == null) {
            populateConfigurations();
        }

        if (mCityList == null) {
            populateCities();
        }

        if (mChannelList == null) {
            populateChannels();
        }

        if (mSmartConnectInventoryList==null)
        {
            populateSmartConnect();
        }

        if (mAcknowledgementServerInventoryList == null) {
            populateAcknowledgmentServers();
        }
    }

    private void populateProtocols() {
        getProtocols(new CollectionCallback<Protocol>() {
            @Override
            public void onSuccess(List<Protocol> protocols) {
                // Same rule as the configurations: set on success only, left null on any error.
                mProtocolList = protocols;
            }

            @Override
            public void onError(AtomException atomException) {

            }

            @Override
            public void onNetworkError(AtomException networkError) {

            }

        });
    }

    private void proceedConnection(Context context, String logicalAlgorithm, VPNProperties vpnProperties) throws Exception {

        try {
            ConnectionDetails.getConnectionDetails().setUsername(logicalAlgorithm);
            ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);

            // Smart connect needs smart connect to be available for the chosen protocol and tags.
            // Otherwise this fails at once with error 5096 and nothing is dialed.
            if (vpnProperties.isSmartConnectEnabled()) {
                if (isSmartConnectAvailableOnProtocolAndTags(vpnProperties.getProtocol(), vpnProperties.getSmartConnectTags())) {
                    // Handle smart connect
                    ConnectionDetails.getConnectionDetails().setConnectionMethod("SmartConnect");
                    ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
                    ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                    ConnectionDetails.getConnectionDetails().setRecommendedProtocol(null);
                    mLastDialedProtocol = vpnProperties.getProtocol();
                    offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                    buildMultiPortFromProtocolSwitch(vpnProperties);
                    mServerQueue = new LinkedList<>();

                    String startTime = Common.getCurrentTime(Calendar.getInstance());
                    offlineInventoryProvider.populateServersFromLocalSmartConnect(vpnProperties.getSmartConnectTags(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                    timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));

                    // An empty smart-connect queue dials nothing and has no fallback, unlike the
                    // smart-dialing branch below.
                    if (mServerQueue != null && !mServerQueue.isEmpty()) {
                        if (!mIsCancel) {
                            // Dials with mContext from profileInitialization, not the context
                            // passed in.
                            dialVpnUsingServers(mContext, mServerQueue);
                        }
                    }
                } else {
                    throw new AtomException(5096, Errors.getErrorMessage(5096));
                }
            } else {
                if (!TextUtils.isEmpty(vpnProperties.dedicatedHostName)) {
                    ConnectionDetails.getConnectionDetails().setConnectionMethod("Manual");
                    ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
                    ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                    ConnectionDetails.getConnectionDetails().setRecommendedProtocol(null);
                    mLastDialedProtocol = vpnProperties.getProtocol();

                    ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.dedicatedHostName);
                    // The dedicated host is dialed before the server IP is known. A literal IPv4
                    // address is stored straight away, and a host name is resolved in the
                    // background into the details later.
                    connectDedicatedHost(context, vpnProperties);
                    if (Common.validateIPv4Address(vpnProperties.dedicatedHostName)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(vpnProperties.dedicatedHostName);
                    } else {
                        // resolve the host name to an IP in the background
                        new GetIPTask.GetIPTaskAsyncTask(ConnectionDetails.getConnectionDetails().getServerAddress(),
                                s -> applyServerIp(s)).execute(new String[0]);
                    }
                } else {
                    if (vpnProperties.useSmartDialing) {

                        ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
                        setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
                        ConnectionDetails.getConnectionDetails().setSmartDialingEnabled(true);
                        offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                        buildMultiPortFromProtocolSwitch(vpnProperties);
                        mServerQueue = new LinkedList<>();
                        String startTime = Common.getCurrentTime(Calendar.getInstance());
                        offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties.getCountry(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));

                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                            if (!mIsCancel) {
                                dialVpnUsingServers(mContext, mServerQueue);
                            }
                        }else {
                            // When the local country inventory yields no servers, selection falls
                            // back to getBestServers.
                            getBestServers();
                        }
                    } else {
                        // Optimization is only used without a preshared key. With a key set, the
                        // last branch dials through getBestServers without sorting data centers.
                        if (vpnProperties.isUseOptimization() && TextUtils.isEmpty(vpnProperties.mPSK)) {
                            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
                            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
                            ConnectionDetails.getConnectionDetails().setOptimizationEnabled(true);
                            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                            buildMultiPortFromProtocolSwitch(vpnProperties);
                            mServerQueue = new LinkedList<>();

                            boolean isDataCenterOptimized = false;
                            // A selected city takes precedence over the country. Data centers are
                            // only sorted by PingManager when offlineInventoryProvider accepts
                            // them as valid.
                            if (vpnProperties.getCity() != null) {
                                if (vpnProperties.getCity().getDataCenters() != null) {
                                    isDataCenterOptimized = offlineInventoryProvider.isValidDataCenters(vpnProperties.getCity().getDataCenters());
                                    if (isDataCenterOptimized) {
                                        if (mPingManager == null) {
                                            mPingManager = new PingManager();
                                        }
                                        vpnProperties.sDataCenters = mPingManager.getSortedDataCenters(vpnProperties.getCity().getDataCenters());
                                    }
                                }
                            } else {
                                if (vpnProperties.getCountry() != null && vpnProperties.getCountry().getDataCenters() != null) {
                                    isDataCenterOptimized = offlineInventoryProvider.isValidDataCenters(vpnProperties.getCountry().getDataCenters());
                                    if (isDataCenterOptimized) {
                                        if (mPingManager == null) {
                                            mPingManager = new PingManager();
                                        }
                                        vpnProperties.sDataCenters = mPingManager.getSortedDataCenters(vpnProperties.getCountry().getDataCenters());
                                    }
                                }
                            }

                            List<InventoryDataCenter> inventoryDataCenterList = null;

                            // This only runs when the sort above did not happen. Because of the
                            // else-if, a set city with no inventory match leaves the list null and
                            // the country is never tried.
                            if (!isDataCenterOptimized && vpnProperties.getCity() != null) {
                                InventoryCity inventoryCity = Linq.stream(mCityInventoryList)
                                        .where(city -> matchesInventoryCity(vpnProperties, city)).firstOrNull();

                                if (inventoryCity != null) {
                                    inventoryDataCenterList = offlineInventoryProvider.getDataCentersByCityId(inventoryCity.getId());
                                }
                            } else if (!isDataCenterOptimized && vpnProperties.getCountry() != null) {

                                InventoryCountry inventoryCountry = Linq.stream(mCountryInventoryList)
                                        .where(country -> matchesInventoryCountry(vpnProperties, country)).firstOrNull();

                                if (inventoryCountry != null) {
                                    inventoryDataCenterList = offlineInventoryProvider.getDataCentersByCountrySlug(inventoryCountry.getCountry());
                                }
                            }


                            if (inventoryDataCenterList != null) {
                                if (mPingManager == null) {
                                    mPingManager = new PingManager();
                                }
                                // When no data centers were found, sDataCenters is left as it was
                                // before getBestServers runs.
                                vpnProperties.sDataCenters = mPingManager.getSortedDataCentersFromInventory(inventoryDataCenterList);
                            }

                            getBestServers();
                        } else {
                            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                            buildMultiPortFromProtocolSwitch(vpnProperties);
                            getBestServers();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged, so callers see the original AtomException, for example 5096.
            throw e;
        }
    }

    private void processSplitTunnelingApplications(Context context) {

        ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(true);
        // applicationPackages must not be null here, because its length is read unconditionally.
        String[] additionalApplications = vpnProperties.applicationPackages;

        // One extra slot is reserved for this app's own package, so it always goes through the
        // VPN. Two configured packages give an array of three, with the app's package at index 2.
        String[] packages = new String[additionalApplications.length + 1];

        System.arraycopy(additionalApplications, 0, packages, 0, additionalApplications.length);

        packages[packages.length - 1] = context.getPackageName();


        ovpnProfile.mAllowedAppsVpn = allowedVPNApps(packages);
    }

    private void profileInitialization(Context context) {
        mContext = context;
        ovpnProfile = getVpnProfileManger(context).getProfileByName(PROFILE_NAME);

        // open the IKEv2 profile database
        mDataSource = new VpnProfileDataSource(context);

        try {
            // A failure to open the profile database is ignored, and the lookup below still runs.
            mDataSource.open();
        } catch (SQLException ex) {

        }
        // The IKEv2 profile is always looked up under id 1.
        mIkev2Profile = mDataSource.getVpnProfile(1L);

        if (ovpnProfile == null) {
            isProfileWriteSuccess(context);

        }



        // When no stored profile exists, a default one is built with a random UUID, the shared
        // PROFILE_NAME, the current mVpnType and an empty gateway.
        if (mIkev2Profile == null) {
            mIkev2Profile = new VpnProfile();
            mIkev2Profile.setUUID(UUID.randomUUID());
            mIkev2Profile.setName(PROFILE_NAME);
            mIkev2Profile.setVpnType(mVpnType);
            mIkev2Profile.setCertificateAlias(null);
            mIkev2Profile.setRemoteId("remote-id.example");
            mIkev2Profile.setGateway("");
            mIkev2Profile.setMTU(null);
            mIkev2Profile.setPort(null);
            mIkev2Profile.setSplitTunneling(0);

            try {
                // An insert failure is ignored, and the new profile is still kept in mIkev2Profile
                // for this session.
                mDataSource.insertProfile(mIkev2Profile);
            } catch (Exception e) {

            }
        }
    }




}
