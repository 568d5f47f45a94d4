package com.lorrovia.sdk.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.verifyhost.Configuration;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    private static AtomManager sInstance;
    private static final String TAG = "AtomManager";
    private static final String apiUrl =
            "https://assets.vpnsdk.example/android/3.3.0/api_urls.json";
    private static final String S3BaseUrl =
            "https://assets.vpnsdk.example/android/3.3.0/";
    private static final String SECRET_KEY = "secretKey";
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<VPNStateListener>();
    private static List<String> mVpnStateListenerObjectNames = new ArrayList<>();
    private static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private static List<String> mConnectedLocationListenerObjectNames = new ArrayList<>();
    public static boolean isSDKPermissionGranted = false;
    private static AtomConfiguration mAtomConfiguration;
    static String atomState;
    private static EventListener eventListener;
    private static boolean isConnectEventSent = false;
    private static Application appInstance;
    private AtomController atomController;
    private static ConnectedLocationListener connectionListener;

    @Inject
    AtomRepository atomRepository;
    private Context mContext;
    private VPNProperties vpnProperties;


    private IOpenVPNServiceInternal mOVpnService;
    private VpnStateService mIkevStateService;
    private VpnProfile mIkev2Profile;
    private Intent vpnStateServiceIntent;
    private VPNCredentials vpnCredentials;
    private int resellerId;
    private VpnProfileDataSource mDataSource;
    private boolean mIsCancel;
    private String mSecretKey;
    private String vpnType;
    private Protocol mLastDialedProtocol;
    private String mLastDialedHost;
    private String mLastDialedHostMethod;
    private String mLastDialedHostServerType;
    List<String> mpEventsList;

    InternetAvailabilityChecker mInternetAvailabilityChecker;

    private String getServerRequestTime, internetCheckTime;
    private String lastMPKey;
    private Protocol tertiaryProtocol, secondaryProtocol;
    private boolean isConnectingCalled;
    private boolean isLastConnectionWasUTB;
    private boolean isPingOptimizationSuccessful;
    private String lastSuccessfulPingTime;
    private String uUID;
    public static boolean isConnectedEventSent = false;

    private ApiUrls mApiUrls;

    List<Channel> mChannelList;
    List<InventoryChannel> mChannelInventoryList;
    List<City> mCityList;
    List<InventoryCity> mCityInventoryList;
    List<Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    Queue<Server> mServerQueue;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    private List<Country> mCountriesForSmartDialingList;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;

    final String LOCAL_DATA_FILENAME = "localdata.json";
    private String lastSessionId = "";
    private long lastTimeInMs = 0;
    private VpnType mVpnType = VpnType.IKEV2_EAP;
    final String REMOTE_CONFIG_FILENAME = "remoteconfig.json";
    private String mLastConnectedTime;
    private String connectedTime = "";
    private int updScannedPort = 53;
    OfflineInventoryProvider offlineInventoryProvider;
    private PingManager mPingManager;
    private String isMultiPortEnabledFromProtocol = "0";

    private HashMap<String, VPNCredentials> credentialsHashMap = new HashMap<>();
    private TimeTaken timeTaken;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be created on a thread that has one.
     */
    private Handler mHandler = new Handler();
    private boolean isUserGenerationNeeded = false;

    // Binding to the OpenVPN service
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mOVpnService = IOpenVPNServiceInternal.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is cleared on disconnect, so users of mOVpnService must handle null.
            mOVpnService = null;
        }
    };

    // Binding to the IKEv2 state service; reports an already connected state right away
    private final ServiceConnection mIkevServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mIkevStateService = ((VpnStateService.LocalBinder) binder).getService();
            // The listener is registered before the state is read, so no later transition is
            // missed.
            mIkevStateService.registerListener(AtomManager.this);
            VpnStateService.State state = mIkevStateService.getState();
            switch (state) {
                // A tunnel already up when binding produces no new transition, so the connected
                // state is reported here directly.
                case CONNECTED:
                    onConnected();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIkevStateService = null;
        }
    };

    // Treats a cancelled VPN permission dialog as a disconnect
    private BroadcastReceiver mCancelPermissionDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissing the system VPN permission dialog is reported like any other disconnect.
            onDisconnected(true);
        }
    };

    private static String PROFILE_NAME = "VpnTunnel";

    public String vpnState;

    AtomManager() {
    }

    private void handleAnalyticsEvent(String eventName, AtomException atomException, ConnectionDetails connectionDetails) {
        // The match ignores case. User generation is deferred by 3000 ms on this manager's
        // Handler, while the event itself is forwarded at once below.
        if (eventName.equalsIgnoreCase("AnalyticsConnectedEvent")) {
            Runnable r = () -> {
                generateUserFromUUID();
            };
            mHandler.postDelayed(r, 3000);
        }
        onAnalyticsEventListened(eventName, atomException, connectionDetails,
                timeTaken, vpnProperties);
    }

    public static void addConnectedLocationListener(ConnectedLocationListener connectedLocationListener) {
        if (connectedLocationListener != null) {
            String className = connectedLocationListener.getClass().getName();
            // Same class-name rule as for state listeners: only the first instance of each
            // listener class is kept.
            if (!mConnectedLocationListenerObjectNames.contains(className)) {
                mConnectedLocationListenerObjectNames.add(className);
                mConnectedLocationListener.add(connectedLocationListener);
            }
        }
    }

    public static void addVPNStateListener(VPNStateListener VPNStateListener) {
        if (VPNStateListener != null) {
            String className = VPNStateListener.getClass().getName();
            // Duplicates are detected by class name, not by instance: a second listener of an
            // already registered class is silently ignored. The lists are static, so registrations
            // outlive any single manager instance.
            if (!mVpnStateListenerObjectNames.contains(className)) {
                mVpnStateListenerObjectNames.add(className);
                mVpnStateListeners.add(VPNStateListener);
            }

            // check is vpn is already active and update it's state in UI
            if (VpnStatus.isVPNActive() && VpnStateService.getCurrentVPNState().equals(VpnStateService.State.CONNECTED)) {
                onConnected();
            }

        }
    }

    private HashSet<String> allowedVPNApps(String[] packageNames) {
        HashSet<String> packages = new HashSet<>();
        // Duplicate package names collapse into one entry. A null array throws.
        Collections.addAll(packages, packageNames);
        return packages;
    }

    //Callback when client calls initialize method
    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }


    //When client calls the method initialize, we set our configurations
    private void applyAtomConfiguration(AtomConfiguration atomConfiguration) {
        // A null configuration or an empty interface name keeps the current static PROFILE_NAME,
        // which is "VpnTunnel" unless an earlier call changed it.
        if (atomConfiguration != null && !TextUtils.isEmpty(atomConfiguration.getVpnInterfaceName())) {
            PROFILE_NAME = atomConfiguration.getVpnInterfaceName();
        }
    }

    //Client calls initialize to our sdk
    private void atomInit(Application app, InitializeCallback callBack) {
        initializeMP(app);
        applyAtomConfiguration(mAtomConfiguration);
        profileInitialization(app.getBaseContext());
        // sInstance already points at this manager when the callback runs.
        sInstance = this;
        if (callBack != null) {
            callBack.onInitialized(this);
        }
    }

    private void onInternetChecked2(boolean isConnected) {
        // Requires internetCheckTime to be set before the check starts. The difference is measured
        // up to now.
        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                Common.getCurrentTime(Calendar.getInstance())));
        // When offline, this method neither dials nor reports an error.
        if (isConnected) {
            // A cancel requested during the internet check turns the result into dial error 5041
            // instead of a connection.
            if (!mIsCancel) {
                connectVPN(mContext, vpnProperties);
            } else {
                onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041),
                        new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails());
            }
        }

    }

    // Builds a queue holding only the given server
    private Queue<Server> buildDedicatedServerQueue(Server server) {
        // Replaces the shared mServerQueue on every call. A null server yields an empty queue.
        mServerQueue = new LinkedList<>();
        if (server != null) {
            server.setProtocol(server.getProtocol());
            server.setHost(server.getHost());
            server.setServerType(server.getServerType());
            server.setMultiPort(server.getMultiPort());
            mServerQueue.add(server);
        }
        return mServerQueue;
    }

    private void buildMultiPortFromProtocolSwitch(VPNProperties vpnProperties) {
        if (mProtocolInventoryList != null) {
            Linq.stream(mProtocolInventoryList)
                    .where(protocol -> checkMultiPortProtocol(vpnProperties, protocol)).toList();
        }
    }

    private Queue<Server> buildServerQueueForDedicatedHost(String serverAddress, Protocol protocol) {

        String startTime = Common.getCurrentTime(Calendar.getInstance());

        Queue<Server> serverQueue = new LinkedList<>();
        // A null configuration list yields an empty queue. Each configuration entry adds at most
        // one server: the first protocol match.
        if (mOvpnConfigurationList != null) {
            for (int i = 0; i < mOvpnConfigurationList.size(); i++) {

                InventoryProtocolConfiguration inventoryProtocolConfiguration = Linq.stream(mOvpnConfigurationList.get(i).getProtocol())
                        .where(p -> matchesConfigurationProtocol(protocol, p))
                        .firstOrNull();
                if (inventoryProtocolConfiguration != null) {
                    // Matches without configuration text are skipped.
                    if (!TextUtils.isEmpty(inventoryProtocolConfiguration.getConfiguration())) {
                        final Server server = new Server();
                        server.setConfigurationVersion(mOvpnConfigurationList.get(i).getConfigurationVersion());
                        server.setConfiguration(inventoryProtocolConfiguration.getConfiguration());
                        server.setHost(serverAddress);
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setProtocol(protocol.getProtocol());
                        // The default port becomes a string; for example, 443 becomes "443".
                        server.setPortNumber("" + protocol.getDefaultPortNumber());
                        serverQueue.add(server);
                    }
                }
            }

        }

        String endTime = Common.getCurrentTime(Calendar.getInstance());
        // Overwrites any earlier build time, so only the latest queue build is recorded.
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, endTime));

        return serverQueue;
    }

    private Queue<Server> buildServerQueueFromDedicatedHostApi(VerifyHost verifyHost, VPNProperties vpnProperties) {
        String startTime = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> serverQueue = new LinkedList<>();
        // A null host or configuration list yields an empty queue. Otherwise every configuration
        // is queued, even one with empty text.
        if (verifyHost != null && verifyHost.getConfigurations() != null) {
            for (int i = 0; i < verifyHost.getConfigurations().size(); i++) {
                final Server server = new Server();
                Configuration configuration = verifyHost.getConfigurations().get(i);
                server.setConfigurationVersion(configuration.getConfigurationVersion());
                server.setConfiguration(configuration.getConfiguration());
                server.setHost(vpnProperties.getDedicatedHostName());
                server.setSpeedTestMethod("DedicatedIP");
                // vpnProperties and its protocol must be non-null here, or this throws.
                server.setProtocol(vpnProperties.getProtocol().getProtocol());
                server.setPortNumber("" + vpnProperties.getProtocol().getDefaultPortNumber());
                serverQueue.add(server);
            }
        }
        String endTime = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, endTime));
        return serverQueue;
    }


    private void loadRemoteChannels(CollectionCallback collectionCallback) {
        getRemoteChannels(collectionCallback);

    }

    //clears notification if such notification exist
    private void clearNotificationIfExist(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            try {
                // Every failure in this lookup chain is swallowed, including a missing
                // configuration or notification.
                notifManager.cancel(AtomManager.getInstance().getAtomConfiguration().getAtomNotification().getNotificationId());
            } catch (Exception exception) {
                // no notification configured, nothing to clear
            }
        }
    }

    private void configureProfile(Context context) throws Exception {
        InputStream inputStream = Common.getStringFromAssetsFile(context, "profile.conf");
        ConfigParser configParser = new ConfigParser();
        InputStreamReader isr;
        // A missing asset passes a null reader to the parser.
        isr = inputStream != null ? new InputStreamReader(inputStream) : null;
        configParser.parseConfig(isr);
        ovpnProfile = configParser.convertProfile();
        // Set after conversion, so the configured interface name overrides any name in
        // profile.conf.
        ovpnProfile.mName = PROFILE_NAME;
        ProfileManager vpl = getVpnProfileManger(context);
        // The profile is added and saved before the list is saved, so the stored list refers to a
        // stored profile.
        vpl.addProfile(ovpnProfile);
        vpl.saveProfile(context, ovpnProfile);
        vpl.saveProfileList(context);
    }
}
