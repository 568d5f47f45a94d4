package com.lorrovia.sdk.android;

import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.zbra.androidlinq.Linq;
import com.google.gson.internal.LinkedHashTreeMap;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.Configuration;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import org.json.JSONException;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

/**
 * Starts VPN connections from VPNProperties and listens to both VPN state and internet
 * connectivity. It keeps the offline inventories, the server queue used for OpenVPN dialing, and a
 * per-uUID cache of generated credentials.
 *
 * Bridges IKEv2 state changes and internet availability to the SDK listeners, and decides how
 * servers are chosen for each connect request.
 *
 * Exposes VPN state for both the OpenVPN and strongSwan stacks and caches the inventory lists
 * (countries, data centers, protocols) fetched through the repository. The state strings it
 * returns are "CONNECTED", "CONNECTING" and "DISCONNECTED".
 */
@SuppressWarnings({"WeakerAccess", "unchecked"})
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    // Assigned in atomInit while the private constructor runs, before the init callback fires. The
    // newer initialize overloads hand this instance back instead of building another one, and
    // static code such as onConnected and onAnalyticsEventListened reaches instance state only
    // through it, so it stays null until the first initialize.
    private static AtomManager sInstance;
    private static final String TAG = "AtomManager";
    private static final String apiUrl =
            "https://assets.vpnsdk.example/android/3.3.0/api_urls.json";
    private static final String S3BaseUrl =
            "https://assets.vpnsdk.example/android/3.3.0/";
    private static final String SECRET_KEY = "secretKey";
    // These two values are what reconnectVPN writes into vpnType. getVPNType, getCurrentVpnStatus,
    // disconnect and setupPropertiesToVpnProfile compare against the same text as plain literals,
    // so the constants and the literals must stay identical.
    private static final String KEY_OPEN_VPN = "OPEN_VPN";
    private static final String KEY_STRONGSWAN = "STRONG_SWAN";
    // Static, so registrations are shared by every manager instance. initAtomControllerListener
    // passes this list to AtomController.mStatus. The parallel name list below holds one class
    // name per registered listener class and is kept in step by addVPNStateListener and
    // removeVPNStateListener.
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<VPNStateListener>();
    private static List<String> mVpnStateListenerObjectNames = new ArrayList<>();
    // Same scheme as the state listener lists. Entries are only called from onConnected, after a
    // fixed delay following each connected event.
    private static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private static List<String> mConnectedLocationListenerObjectNames = new ArrayList<>();
    public static boolean isSDKPermissionGranted = false;
    // Set by the private constructor. getAtomConfiguration builds a default from mSecretKey when
    // this is still null.
    private static AtomConfiguration mAtomConfiguration;
    // Last state text passed to onStateChange. It is updated only inside the listener loop, so it
    // does not change while no VPNStateListener is registered. The cancelled and cancel-failed
    // analytics events report it.
    static String atomState;
    // Installed once by the first constructor, as a lambda that routes to handleAnalyticsEvent.
    // Dial steps call it directly without a null check, so a manager must have been constructed
    // before any dial.
    private static EventListener eventListener;
    // Set when a connect analytics event is tracked and cleared after connected or cancelled
    // tracking. Unable-to-connect and cancelled events are tracked only while it is true, so they
    // always follow a connect event.
    private static boolean isConnectEventSent = false;
    private static Application appInstance;
    private AtomController atomController;
    private static ConnectedLocationListener connectionListener;

    // Filled by AtomController's injectAtom in initAtomController and null before that. This is
    // why the inventory getters check it and retry once after 2000 ms.
    @Inject
    AtomRepository atomRepository;
    // Base context of the Application, stored by profileInitialization. Most preference reads and
    // writes go through it.
    private Context mContext;
    // Properties of the current or last connect request, stored by connectVPN and read by every
    // later dial step. getVPNProperties can restore it from preferences when VPN details are
    // persisted.
    private VPNProperties vpnProperties;


    // Set only while the OpenVPN service bound in the constructor is connected. disconnect and
    // disconnectVPN call stopVPN on it.
    private IOpenVPNServiceInternal mOVpnService;
    // Set by mIkevServiceConnection after bindIKEVStateService and cleared again on service loss.
    // getCurrentVpnStatus reads its state for the strongSwan stack.
    private VpnStateService mIkevStateService;
    // Row 1 of the strongSwan profile database. setupPropertiesToVpnProfile writes credentials and
    // gateway into this row before launching the IKEv2 activity.
    private VpnProfile mIkev2Profile;
    private Intent vpnStateServiceIntent;
    // Account used for dialing. It comes from setVPNCredentials, from a user generated for uUID,
    // or from the offline default account. setUUID clears it, and setVPNCredentials clears uUID,
    // so only one of the two identities is active at a time.
    private VPNCredentials vpnCredentials;
    // Zero until the access token supplies a reseller id. The reseller-specific local data and
    // remote config URLs are built only when it is above zero.
    private int resellerId;
    private VpnProfileDataSource mDataSource;
    // Set to true by cancel and to false by connect, reconnect and disconnect. Every asynchronous
    // step of the dial chain checks it before continuing, which is how a cancel stops callbacks
    // that are already in flight.
    private boolean mIsCancel;
    private String mSecretKey;
    // Either "OPEN_VPN", "STRONG_SWAN" or null. It selects which stack is asked for status,
    // disconnect and connected IP. Once set, it stays set across connects until another protocol
    // changes it.
    private String vpnType;
    // The four last-dialed fields are written by setupPropertiesForDedicatedIp,
    // setupPropertiesToVpnProfile and setConnectionDetails, and are exposed through the deprecated
    // getters.
    private Protocol mLastDialedProtocol;
    private String mLastDialedHost;
    private String mLastDialedHostMethod;
    private String mLastDialedHostServerType;
    // Analytics event names fetched from the repository. They are saved into MPValidator, which is
    // rebuilt whenever the list or the local data changes.
    List<String> mpEventsList;

    InternetAvailabilityChecker mInternetAvailabilityChecker;

    // Start timestamps taken from Common.getCurrentTime. They are turned into durations later with
    // Common.getTimesDifferenceInDouble.
    private String serverRequestTime, internetCheckTime;
    private String lastMPKey;
    // Fallback protocols set from outside through setLocalSecondaryProtocol and
    // setLocalTertiaryProtocol. Every offline populateServersFrom* call passes them along with the
    // primary protocol.
    private Protocol tertiaryProtocol, secondaryProtocol;
    // Set by onConnecting and cleared by onDisconnected and resetConnectionDetails. onConnected
    // sends the connected analytics event only when it is set, and stateChanged stores a fresh
    // connected time only when it is set.
    private boolean isConnectingCalled;
    // Set by reconnect when the previous session could not browse. resetConnectionDetails copies
    // it into the reconnecting flag of the new session, and connect clears it.
    private boolean isLastConnectionWasUTB;
    // Becomes true after the first successful data-center ping. From then on, populateDataCenters
    // and the local-data load skip further pings; only network changes can trigger more.
    private boolean isPingOptimizationSuccessful;
    private String lastSuccessfulPingTime;
    // Identifier used to generate VPN users. Generated credentials are cached per value in
    // credentialsHashMap.
    private String uUID;
    public static boolean isConnectedEventSent = false;

    // Endpoint set used by every repository call. It starts from the cached ApiUrls instance and
    // is replaced when getApiUrlsFromS3Url succeeds.
    private ApiUrls mApiUrls;

    // Inventory caches come as pairs of model lists and inventory lists. A null field means "not
    // loaded", which is exactly what populateInventoryFromAPI and the public getters test before
    // fetching again.
    List<Channel> mChannelList;
    List<InventoryChannel> mChannelInventoryList;
    List<City> mCityList;
    List<InventoryCity> mCityInventoryList;
    List<Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    // Candidate servers for the current connect. Each dial polls one entry and tryRedialing polls
    // the next after a failure, so the entries left over are the remaining retries.
    Queue<Server> mServerQueue;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    // Smart-dialing countries. getRemoteCountries fills it unfiltered, while
    // getCountriesForSmartDialing refills it keeping only countries with an OpenVPN protocol.
    private List<Country> mCountriesForSmartDialingList;
    // The OpenVPN profile named PROFILE_NAME. It is either loaded by name or rebuilt from a server
    // configuration, and startDialing launches it by UUID.
    private de.blinkt.openvpn.VpnProfile ovpnProfile;

    final String LOCAL_DATA_FILENAME = "localdata.json";
    // Used by cancel to send at most one cancel-failed event per session, and none within 800 ms
    // of a cancel made while connecting.
    private String lastSessionId = "";
    private long lastTimeInMs = 0;
    private VpnType mVpnType = VpnType.IKEV2_EAP;
    final String REMOTE_CONFIG_FILENAME = "remoteconfig.json";
    private String mLastConnectedTime;
    // Formatted connected time set by the connected analytics event. The disconnected event
    // measures session length from it.
    private String connectedTime = "";
    // Port found by the background UDP scan in getLocalDataFromS3Url. While above zero, UDP
    // multi-port servers dial this port directly in setServerOnVpnProfile and skip their own scan.
    private int udpScannedPort;
    OfflineInventoryProvider offlineInventoryProvider;
    // Created lazily by whichever path first needs pinging or data-center sorting, then reused.
    // doPingProcess is the exception and always makes a new one.
    private PingManager mPingManager;
    // checkMultiPortProtocol writes "1" here when a requested protocol is multi-port, and
    // resetConnectionDetails writes "0" back at the start of each connect.
    private String isMultiPortEnabledFromProtocol = "0"; // use to detect that given protocol is multi port protocol

    // Keyed by uUID, so connectVPN generates a user only once per uUID for the lifetime of this
    // manager. Later connects reuse the cached account.
    private HashMap<String, VPNCredentials> credentialsHashMap = new HashMap<>();
    // Single instance per manager that collects phase durations. Only some of its fields are
    // zeroed per connect, in resetConnectionDetails.
    private TimeTaken timeTaken;
    // Built when the field is initialized, so it posts to the Looper of the thread that
    // constructed the manager. That thread must have a Looper.
    private Handler mHandler = new Handler();
    // Set when a dial falls back to the default account. After the next connected event,
    // generateUserFromUUID creates the real user and clears it again.
    private boolean isUserGenerationNeeded = false;

    // Binding to the OpenVPN service
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the binder in the AIDL proxy so stopVPN calls reach the OpenVPN service
            // process.
            mOVpnService = IOpenVPNServiceInternal.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOVpnService = null;
        }
    };

    // Binding to the IKEv2 state service; reports an already connected state right away
    private final ServiceConnection mIkevServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mIkevStateService = ((VpnStateService.LocalBinder) binder).getService();
            // Registering here sends later IKEv2 state changes to stateChanged. The CONNECTED
            // check just below makes sure a tunnel that was already up when the binding finished
            // is reported once.
            mIkevStateService.registerListener(AtomManager.this);
            VpnStateService.State state = mIkevStateService.getState();
            switch (state) {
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
            // A VPN permission dialog that was dismissed counts as a user cancel, so listeners get
            // onDisconnected with cancelled set to true.
            onDisconnected(true);
        }
    };

    // Static and replaced by applyAtomConfiguration when the configuration names an interface.
    // Both profile lookups (isProfileSet, profileInitialization, vpnProfileSetup) search by this
    // name, so it must be set before profileInitialization runs.
    private static String PROFILE_NAME = "VpnTunnel";

    // Free-form progress text written by onStateChange and overwritten with "CONNECTED",
    // "Disconnected" or "DISCONNECTED" by the event paths. getCurrentVpnStatus and cancel compare
    // it, ignoring case, against fixed lists of in-progress texts.
    public String vpnState;

    // Leaves every field at its default. All of the setup (timers, inventory provider, bindings)
    // happens in the private constructor that initialize uses.
    AtomManager() {
    }

    // Target of the static eventListener. A connected event also schedules generateUserFromUUID
    // 3000 ms later on mHandler, which does something only after a default-account dial. Every
    // event, including that one, is then passed to onAnalyticsEventListened together with this
    // manager's timeTaken and vpnProperties.
    private void handleAnalyticsEvent(String eventName, AtomException atomException, ConnectionDetails connectionDetails) {
        if (eventName.equalsIgnoreCase("AnalyticsConnectedEvent")) {
            Runnable generateUserTask = () -> {
                generateUserFromUUID();
            };
            mHandler.postDelayed(generateUserTask, 3000);
        }
        onAnalyticsEventListened(eventName, atomException, connectionDetails,
                timeTaken, vpnProperties);
    }

    // Null is ignored. Unlike addVPNStateListener, nothing is called back right away. Location
    // listeners are only invoked from onConnected, 3000 ms after each connected event.
    public static void addConnectedLocationListener(ConnectedLocationListener connectedLocationListener) {
        if (connectedLocationListener != null) {
            String className = connectedLocationListener.getClass().getName();
            // Same class-name rule as for state listeners: only the latest instance of each
            // listener class is kept.
            if (!mConnectedLocationListenerObjectNames.contains(className)) {
                mConnectedLocationListenerObjectNames.add(className);
            } else {
                mConnectedLocationListener.removeIf(listener -> listener.getClass().getName().equals(className));
            }
            mConnectedLocationListener.add(connectedLocationListener);
        }
    }

    // Null is ignored. When the OpenVPN status reports an active VPN and the strongSwan static
    // state is CONNECTED, onConnected runs at once. That notifies every registered listener, not
    // only the one just added.
    public static void addVPNStateListener(VPNStateListener VPNStateListener) {
        if (VPNStateListener != null) {
            String className = VPNStateListener.getClass().getName();
            // Duplicates are detected by class name, not by instance: a second listener of an
            // already registered class (a recreated screen) replaces the first. The lists are
            // static, so registrations outlive any single manager instance.
            if (!mVpnStateListenerObjectNames.contains(className)) {
                mVpnStateListenerObjectNames.add(className);
            } else {
                mVpnStateListeners.removeIf(listener -> listener.getClass().getName().equals(className));
            }
            mVpnStateListeners.add(VPNStateListener);

            // check is vpn is already active and update it's state in UI
            if (VpnStatus.isVPNActive() && VpnStateService.getCurrentVPNState().equals(VpnStateService.State.CONNECTED)) {
                onConnected();
            }

        }
    }

    // Duplicate package names collapse in the set. For example, ["a", "a", "b"] becomes {"a",
    // "b"}.
    private HashSet<String> allowedVPNApps(String[] packageNames) {
        HashSet<String> packages = new HashSet<>();
        Collections.addAll(packages, packageNames);
        return packages;
    }

    //Callback when client calls initialize method
    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }


    //When client calls the method initialize, we set our configurations
    private void applyAtomConfiguration(AtomConfiguration atomConfiguration) {
        // Only a non-empty interface name replaces PROFILE_NAME. Because the field is static, the
        // name stays for every later manager in the process.
        if (atomConfiguration != null && !TextUtils.isEmpty(atomConfiguration.getVpnInterfaceName())) {
            PROFILE_NAME = atomConfiguration.getVpnInterfaceName();
        }
    }

    //Client calls initialize to our sdk
    private void atomInit(Application app, InitializeCallback callBack) {
        initializeMP(app);
        applyAtomConfiguration(mAtomConfiguration);
        profileInitialization(app.getBaseContext());
        sInstance = this;
        if (callBack != null) {
            callBack.onInitialized(this);
        }
    }

    // Internet-check result for a PSK reconnect over OpenVPN. The check duration is recorded
    // first. Only a connected result continues, into connectVPN, or into error 5041 when the user
    // cancelled meanwhile.
    private void onInternetCheckedForPskReconnect(boolean isConnected) {
        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                Common.getCurrentTime(Calendar.getInstance())));
        if (isConnected) {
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

    // Runs checkMultiPortProtocol over every inventory protocol for its side effect only. toList
    // forces the filter to evaluate, and any requested protocol that is multi-port sets
    // isMultiPortEnabledFromProtocol to "1".
    private void buildMultiPortFromProtocolSwitch(VPNProperties vpnProperties) {
        if (mProtocolInventoryList != null) {
            Linq.stream(mProtocolInventoryList)
                    .where(protocol -> checkMultiPortProtocol(vpnProperties, protocol)).toList();
        }
    }

    // Builds one queue entry per stored configuration version that has a non-empty configuration
    // for the requested protocol. All entries share the host, the "DedicatedIP" method and the
    // protocol's default port. For example, three versions of which two carry UDP text give two
    // servers. The build time goes into timeTaken.
    private Queue<Server> buildServerQueueForDedicatedHost(String serverAddress, Protocol protocol) {

        String startTime = Common.getCurrentTime(Calendar.getInstance());

        Queue<Server> serverQueue = new LinkedList<>();
        if (mOvpnConfigurationList != null) {
            for (int i = 0; i < mOvpnConfigurationList.size(); i++) {

                InventoryProtocolConfiguration inventoryProtocolConfiguration = Linq.stream(mOvpnConfigurationList.get(i).getProtocol())
                        .where(p -> matchesConfiguredInventoryProtocol(protocol, p))
                        .firstOrNull();
                if (inventoryProtocolConfiguration != null) {
                    if (!TextUtils.isEmpty(inventoryProtocolConfiguration.getConfiguration())) {
                        final Server server = new Server();
                        server.setConfigurationVersion(mOvpnConfigurationList.get(i).getConfigurationVersion());
                        server.setConfiguration(inventoryProtocolConfiguration.getConfiguration());
                        server.setHost(serverAddress);
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setProtocol(protocol.getProtocol());
                        server.setPortNumber("" + protocol.getDefaultPortNumber());
                        serverQueue.add(server);
                    }
                }
            }

        }

        String endTime = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, endTime));

        return serverQueue;
    }

    // One server per configuration returned by host verification. Each gets the dedicated host,
    // the requested protocol and its default port. A null response or null configuration list
    // yields an empty queue, and the build time is still recorded.
    private Queue<Server> buildServerQueueFromDedicatedHostApi(VerifyHost verifyHost, VPNProperties vpnProperties) {
        String startTime = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> serverQueue = new LinkedList<>();
        if (verifyHost != null && verifyHost.getConfigurations() != null) {
            for (int i = 0; i < verifyHost.getConfigurations().size(); i++) {
                final Server server = new Server();
                Configuration configuration = verifyHost.getConfigurations().get(i);
                server.setConfigurationVersion(configuration.getConfigurationVersion());
                server.setConfiguration(configuration.getConfiguration());
                server.setHost(vpnProperties.getDedicatedHostName());
                server.setSpeedTestMethod("DedicatedIP");
                server.setProtocol(vpnProperties.getProtocol().getProtocol());
                server.setPortNumber("" + vpnProperties.getProtocol().getDefaultPortNumber());
                serverQueue.add(server);
            }
        }
        String endTime = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(startTime, endTime));
        return serverQueue;
    }


    // Delayed-retry target used by getChannels when the repository was not injected yet.
    private void loadRemoteChannels(CollectionCallback collectionCallback) {
        getRemoteChannels(collectionCallback);

    }

    //clears notification if such notification exist
    private void clearNotificationIfExist(Context context) {
        // getSystemService can return null, and then nothing is cancelled.
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            try {
                // The notification id comes from the singleton's configuration. A missing instance
                // or missing notification setting throws, and the catch below absorbs it.
                notifManager.cancel(AtomManager.getInstance().getAtomConfiguration().getAtomNotification().getNotificationId());
            } catch (Exception exception) {
                // no notification configured, nothing to clear
            }
        }
    }

    // Builds the base OpenVPN profile from the bundled profile.conf asset, names it PROFILE_NAME,
    // registers it and persists both the profile and the profile list. Parse errors are thrown, so
    // writeProfileWithRetries can count failures.
    private void configureProfile(Context context) throws Exception {
        InputStream inputStream = Common.getStringFromAssetsFile(context, "profile.conf");
        ConfigParser configParser = new ConfigParser();
        InputStreamReader isr;
        isr = inputStream != null ? new InputStreamReader(inputStream) : null;
        try {
            configParser.parseConfig(isr);
        } finally {
            // Closed in finally so the asset stream is released even when parsing throws.
            if (isr != null) isr.close();
        }
        ovpnProfile = configParser.convertProfile();
        ovpnProfile.mName = PROFILE_NAME;
        ProfileManager profileManager = getVpnProfileManger(context);
        profileManager.addProfile(ovpnProfile);
        profileManager.saveProfile(context, ovpnProfile);
        profileManager.saveProfileList(context);
    }

    // Main dial entry after the optional internet check. Validation runs before
    // resetConnectionDetails, so a validation error is reported against the previous session's
    // details. A passing request gets a new session id, saved under "session_id", an empty server
    // queue and one connection attempt before credentials are resolved.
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
        resetConnectionDetails(vpnProperties);
        Common.saveData(context, "session_id", ConnectionDetails.getConnectionDetails().getSessionId());
        resetServerQueue();
        final ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        connectionDetails.setConnectionAttempts(1);
        // The OpenVPN profile named PROFILE_NAME must exist, even for IKEv2 dials; otherwise the
        // request fails with 5016.
        if (isProfileSet(context)) {
            try {
                // A uUID that already produced credentials in this process reuses them, so no
                // generate call is made.
                if (!TextUtils.isEmpty(uUID) && credentialsHashMap.get(uUID) != null) {
                    vpnCredentials = credentialsHashMap.get(uUID);
                }
                // Reached only with a uUID and no credentials yet. The user is generated
                // asynchronously and the dial continues in onSuccess. A provided account skips
                // straight to the else branch.
                if (!TextUtils.isEmpty(uUID) && vpnCredentials == null) {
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
                                if (!mIsCancel) {
                                    VPNCredentials defaults = offlineInventoryProvider.getDefaultAccount();
                                    // For any error code outside these nine, a stored default
                                    // account is tried through tryDialingUsingDefaultCredentials.
                                    // For the listed codes, or when no default account exists,
                                    // 5034 is reported and posted.
                                    if (defaults != null && error.getCode() != 100016 && error.getCode() != 100019 && error.getCode() != 100023 && error.getCode() != 100027 && error.getCode() != 100028 && error.getCode() != 100029 && error.getCode() != 60001 && error.getCode() != 60002 && error.getCode() != 60003) {
                                        tryDialingUsingDefaultCredentials(defaults, AtomManager.this.vpnProperties);
                                    } else {
                                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                        onDialError(new AtomException(5034, Errors.getErrorMessage(5034), error), connectionDetails);
                                        if (atomRepository != null) {
                                            atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, defaults, Errors.getErrorMessage(5034), 5034);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNetworkError(AtomException error) {
                                String requestCompletionTime = Common.getCurrentTime(Calendar.getInstance());
                                double timeDifference = Common.getTimesDifferenceInDouble(requestTime, requestCompletionTime);
                                ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(timeDifference);
                                if (!mIsCancel) {
                                    VPNCredentials defaults = offlineInventoryProvider.getDefaultAccount();
                                    // A network failure falls back to the default account whenever
                                    // one exists, whatever the code.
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
                                    vpnCredentials = new VPNCredentials(model.getVpnUsername(), model.getVpnPassword());
                                    // The account is stored twice: in the field for this dial and
                                    // in the per-uUID cache for later connects.
                                    credentialsHashMap.put(uUID, new VPNCredentials(model.getVpnUsername(), model.getVpnPassword()));
                                    try {
                                        proceedConnection(context, model.getVpnUsername(), AtomManager.this.vpnProperties);
                                    } catch (Exception e) {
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
                    if (!mIsCancel) {
                        // Credentials were provided or cached; the dial continues synchronously on
                        // this thread.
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
            onDialError(new AtomException(5016, Errors.getErrorMessage(5016)), connectionDetails);
            if (atomRepository != null) {
                atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5016), 5016);
            }
        }
    }

    private void loadRemoteCities(CollectionCallback collectionCallback) {
        getRemoteCities(collectionCallback);
    }

    private String dcMPKey(String mpKey, String secretKey) {

        try {
            return CryptoHelper.decrypt(mpKey, secretKey);
        } catch (Exception ex) {
            return "";
        }

    }

    // IKEv2 to a dedicated host. The server type is forced to "linux" so
    // setupPropertiesToVpnProfile dials it directly instead of searching the queue for a linux
    // server.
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

    // Dedicated-host dialing. IKEV dials at once when the local data knows the host, and otherwise
    // verifies it remotely. OpenVPN uses the caller's configuration text, then local
    // configurations, then remote verification. vpnProperties.getProtocol() is dereferenced
    // without a null check, so validate's protocol check must have passed.
    private void connectDedicatedHost(final Context context, final VPNProperties vpnProperties) {
        onStateChange("Connecting dedicated hostname");
        if (vpnProperties != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.getDedicatedHostName());
            ConnectionDetails.getConnectionDetails().setServerType(vpnProperties.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            if (vpnProperties.getProtocol().getProtocol() != null) {
                if (vpnProperties.getProtocol().getProtocol().equals("IKEV")) {
                    ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                    ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                    eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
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
                                    // Code 5085 or any code from 70301 to 70400 ends the attempt.
                                    // Any other failure still dials. For example, 70350 stops
                                    // here, while 5002 proceeds to dialIkevVPN.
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
                                if (host != null) {
                                    dialIkevVPN(context, vpnProperties);
                                } else {
                                    onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails());
                                }
                            }
                        });
                    }
                } else {
                    Server server = new Server();
                    if (!TextUtils.isEmpty(vpnProperties.getConfiguration())) {
                        String hostName = vpnProperties.getDedicatedHostName().trim();
                        // The host name must appear somewhere inside the supplied configuration
                        // text. For example, "host1.example" is accepted only if that substring
                        // occurs in it. Only the trimmed name is tested; the untrimmed one is
                        // stored on the server.
                        if (vpnProperties.getConfiguration().contains(hostName)) {
                            server.setConfiguration(vpnProperties.getConfiguration());
                            server.setConfigurationVersion("");
                            server.setHost(vpnProperties.getDedicatedHostName());
                            server.setProtocol(vpnProperties.getProtocol().getProtocol());
                            server.setSpeedTestMethod("DedicatedIP");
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
                        server.setConfigurationVersion(ovpnVersion);
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setHost(vpnProperties.getDedicatedHostName());
                        server.setProtocol(vpnProperties.getProtocol().getProtocol());
                        String ovpnContent = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, ovpnVersion, vpnProperties.getProtocol());
                        server.setConfiguration(ovpnContent);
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
                        // Only a found configuration replaces the queue. Otherwise mServerQueue is
                        // still the empty queue set by connectVPN, and the branch below asks the
                        // API.
                        if (!TextUtils.isEmpty(server.getConfiguration())) {
                            mServerQueue = buildDedicatedServerQueue(server);
                        }
                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                            dialOVPNFromQueue(context, mServerQueue);
                        } else {
                            final String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                            remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                                @Override
                                public void onError(AtomException error) {
                                    String verifyEndTime = Common.getCurrentTime(Calendar.getInstance());
                                    double requestCompletionTime = Common.getTimesDifferenceInDouble(verifyStartTime, verifyEndTime);
                                    timeTaken.setTimeTakenToValidateHost(requestCompletionTime);
                                    if (error != null) {
                                        if (error.getCode() == 5085 || (error.getCode() >= 70301 && error.getCode() <= 70400)) {
                                            onDialError(error, ConnectionDetails.getConnectionDetails());
                                        } else {
                                            // When verification fails with a non-fatal code, the
                                            // queue is rebuilt from every stored configuration
                                            // version that has this protocol.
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
                                        // null result is reported as 5014, and a null host body as
                                        // a rejected host (5085), as on the IKEV path.
                                        mServerQueue = buildServerQueueFromDedicatedHostApi(host, vpnProperties);
                                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        } else {
                                            onDialError(new AtomException(5014, Errors.getErrorMessage(5014)), ConnectionDetails.getConnectionDetails());
                                        }
                                    } else {
                                        onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails());
                                    }
                                }
                            });
                        }

                    }
                }
            }
        }
    }


    //Dialing from the queue

    private void dialOVPNFromQueue(Context context, Queue<Server> serverQueue) {
        // The caller passes mServerQueue, so the servers left in it after this poll are the
        // retries tryRedialing uses. An empty queue returns silently.
        Server server = serverQueue.poll();

        if (server == null) {
            return;
        }

        setupPropertiesForDedicatedIp();
        if (!TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"))
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(true);
        else
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(false);

        // The connect event is sent before the cancel check, so a cancel that arrives here still
        // has a matching connect event for the cancelled analytics.
        eventListener.onAnalyticsEvent("AnalyticsConnectEvent",
                null,
                ConnectionDetails.getConnectionDetails());

        if (mIsCancel) {
            return;
        }
        // Multi-port OpenVPN servers first go through manual or scanned port selection, which
        // calls setupPropertiesToVpnProfile itself.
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

    // Dials the head of the queue after recording up to three candidates for analytics. The
    // snapshot is taken before IKEV failover entries are removed. For example, [A DC, B LFO, C
    // FO-IKEV, D]: server 1 is A, slot 2 stays empty because B is LFO, server 3 is C. Then C is
    // removed, A is dialed, and [B, D] stay for retries.
    private void dialVpnUsingServers(Context context, Queue<Server> serverList) {

        if (serverList == null || serverList.isEmpty()) {
            onDialError(new AtomException(5014, Errors.getErrorMessage(5014)),
                    ConnectionDetails.getConnectionDetails());
            return;
        }

        Queue<Server> oldServers = new LinkedList<>();
        for (Server server : serverList) {
            if (server != null)
                oldServers.add(new Server(server));
        }

        Server oldServer = oldServers.poll();
        if (oldServer != null && !"LFO".equalsIgnoreCase(oldServer.getSpeedTestMethod())) {
            ConnectionDetails.getConnectionDetails().setFastestServer1(Common.objectToStringForServer(oldServer));
        }
        oldServer = oldServers.poll();
        if (oldServer != null && !"LFO".equalsIgnoreCase(oldServer.getSpeedTestMethod())) {
            ConnectionDetails.getConnectionDetails().setFastestServer2(Common.objectToStringForServer(oldServer));
        }
        oldServer = oldServers.poll();
        if (oldServer != null && !"LFO".equalsIgnoreCase(oldServer.getSpeedTestMethod())) {
            ConnectionDetails.getConnectionDetails().setFastestServer3(Common.objectToStringForServer(oldServer));
        }
        Iterator<Server> iterator = serverList.iterator();
        while (iterator.hasNext()) {
            Server server = iterator.next();
            if (server != null && server.getProtocol() != null) {
                if (server.getProtocol().equals("IKEV") && "FO".equalsIgnoreCase(server.getSpeedTestMethod())) {
                    iterator.remove();
                }
            }
        }

        Server server = serverList.poll();

        if (server != null) {
            setConnectionDetails(server, vpnProperties);
            // Marked as smart-dialed only when the request enabled smart dialing and the server
            // came from the LFO method.
            if (vpnProperties.useSmartDialing && !TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"))
                ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(true);
            else
                ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(false);
            // An IPv4 literal is used as the server IP directly. A host name is resolved in the
            // background first, and the dial continues in applyServerIpAndProfile.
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

    // With an error, listeners get onDialError, then only the IKEv2 tunnel is stopped or the
    // OpenVPN notification removed. Without an error, the full disconnectVPN runs. In both cases
    // StatusListener.shouldCallDisconnect is cleared afterwards.
    private void disconnectAndStopRetry(Context context, AtomException e, ConnectionDetails connectionDetails) {
        if (e != null) {
            onDialError(e, connectionDetails);
            if (connectionDetails.getProtocol() != null && connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("IKEV")) {
                disconnectIKEV(context);
            } else {
                clearNotificationIfExist(mContext);
            }
        } else
            disconnectVPN(context);
        StatusListener.shouldCallDisconnect = false;
    }


    // Acts only when the active stack is strongSwan and the state service is bound. Exceptions are
    // dropped.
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

    // Stops whichever stack vpnType names. If OpenVPN's first stopVPN returns false, it retries
    // once after 200 ms and then up to three more times after another 100 ms, each time stopping
    // early once vpnState reads "Disconnected". Example: false, false, then true on the first
    // retry loop pass; the next pass sees disconnected and sets the state.
    private void disconnectVPN(Context context) {
        try {
            if (vpnType == null)
                return;

            if (vpnType.equals("STRONG_SWAN")) {
                if (mIkevStateService != null) {
                    mIkevStateService.disconnect();
                    vpnState = "Disconnected";
                }
            } else if (vpnType.equals("OPEN_VPN")) {
                if (!mOVpnService.stopVPN(false)) {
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


    // Gathers the data centers of every inventory country into one map keyed by id, so a center
    // listed under two countries is pinged once. The ping result keeps only countries with at
    // least one UDP or TCP protocol, trimmed in place. Any ping error maps to 5069.
    private void doPingProcess(List<InventoryCountry> inventoryCountryList, CollectionCallback<Country> callback) {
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
                    callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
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

    // Follow-up to a dial made with the default account, run 3000 ms after connected. Success
    // caches the real account under uUID and clears the flag. Failures are sent as analytics
    // through onDialError without calling listeners, since the tunnel is already up.
    private void generateUserFromUUID() {
        if (isUserGenerationNeeded) {
            final String requestTime = Common.getCurrentTime(Calendar.getInstance());
            atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), mSecretKey, uUID, new Callback<VpnUserModel>() {
                @Override
                public void onError(AtomException atomError) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(atomError, connectionDetails, false);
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
                    ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(Common.getTimesDifferenceInDouble(requestTime, currentTime));
                    credentialsHashMap.put(uUID, new VPNCredentials(vpnUserModel.getVpnUsername(), vpnUserModel.getVpnPassword()));
                    isUserGenerationNeeded = false;
                }
            });
        }
    }

    // Any token failure falls back to loading inventories straight from the API. A token that
    // carries a numeric reseller id starts the reseller local data and remote config downloads; a
    // parse failure is dropped. Analytics event names are fetched in every successful case.
    private void getAccessToken(String secretKey) {
        atomRepository.getAccessToken(mApiUrls.getAuthAccessToken(), secretKey, new Callback<AccessToken>() {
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

    // Cached servers are returned immediately. Without an injected repository, one retry runs
    // after 2000 ms. getRemoteAcknowledgmentServers does nothing without a repository, so the
    // callback is answered only once injection has happened.
    private void getAcknowledgementServers(CollectionCallback<InventoryAcknowledgementServer> callback) {
        if (mAcknowledgementServerInventoryList == null) {
            if (atomRepository != null) {
                getRemoteAcknowledgmentServers(callback);
            } else {
                try {
                    new Handler().postDelayed(() -> fetchAcknowledgmentServers(callback), 2000);
                } catch (Exception e) {

                }
            }
        } else
            callback.onSuccess(mAcknowledgementServerInventoryList);
    }


    // Same cache-or-fetch pattern, but the remote path does not cache the result. Only
    // populateConfigurations stores it in mOvpnConfigurationList.
    private void getAllConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {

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

    // Same as doPingProcess, except that an existing PingManager is reused rather than replaced.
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
                    callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }


    // Fetches the endpoint set. On success it is stored globally and locally, the configuration is
    // reapplied, and the analytics instance is recreated only when the decrypted key changed. The
    // token is requested from here only when no "last_success_url" is saved; otherwise
    // initAtomController has already requested it, so exactly one of the two paths asks.
    private void getApiUrlsFromS3Url(Application application) {
        if (atomRepository != null) {
            atomRepository.getApiUrls("https://sdk-assets.example/android/3.3.0/api_urls.json",
                    new Callback<ApiUrls>() {
                        @Override
                        public void onError(AtomException e) {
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
                                if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                    lastMPKey = getMPKey();
                                    MPAnalyticsManager.setInstance(
                                            MixpanelAPI.getInstance(
                                                    mContext, lastMPKey, false));
                                }
                                if (TextUtils.isEmpty(Common.getSaveData(application, "last_success_url"))) {
                                    getAccessToken(mAtomConfiguration.getSecretKey());
                                }
                            }
                        }
                    });
        }
    }

    public static Application getAppInstance() {
        return appInstance;
    }



    // Resolves a host to its IPv4 text. Loopback results, IPv6-only results and resolution
    // failures all give "". For example, "localhost" gives "".
    static String getIpAddress(String dns) {
        try {
            InetAddress inetAddress = InetAddress.getByName(dns);
            if (inetAddress.isLoopbackAddress()) {
                return "";
            }
            if (inetAddress instanceof Inet4Address) {
                return inetAddress.getHostAddress();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    // Asks the speed-test strategy chosen by vpnProperties for servers. The connection method is
    // "PSK" when a pre-shared key is set and "Params" otherwise. Results and failures are handled
    // only if the user has not cancelled meanwhile.
    private void getBestServers() {
        serverRequestTime = Common.getCurrentTime(Calendar.getInstance());
        onStateChange("Getting fastest server");
        SpeedTestStrategy strategy = vpnProperties.strategy();
        if (!TextUtils.isEmpty(vpnProperties.getPSK())) {
            ConnectionDetails.getConnectionDetails().setConnectionMethod("PSK");
            ConnectionDetails.getConnectionDetails().setPSK(vpnProperties.getPSK());
        } else {
            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
        }
        strategy.getServers(mApiUrls, atomRepository, mSecretKey, vpnCredentials, new Callback<SpeedTestBody>() {
            @Override
            public void onError(AtomException error) {
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(serverRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                // These codes, like 5015 and 5014 on network errors, switch to building the queue
                // from the local inventory file. Any other code is final: it is reported and
                // posted.
                if (error.getCode() == 5014
                        || error.getCode() == 5002
                        || error.getCode() == 5003
                        || error.getCode() == 5008
                        || error.getCode() == 5081) {
                    tryRedialingIfAPIFails(error);
                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(error, connectionDetails);
                    if (atomRepository != null) {
                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(error.getCode()), error.getCode());
                    }
                }
            }

            @Override
            public void onNetworkError(AtomException error) {
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(serverRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                if (error.getCode() == 5015
                        || error.getCode() == 5014) {
                    tryRedialingIfAPIFails(error);
                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(error, connectionDetails);
                    if (atomRepository != null) {
                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5015), 5015);
                    }
                }
            }

            @Override
            public void onSuccess(SpeedTestBody result) {
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(serverRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                ConnectionDetails.getConnectionDetails().setFastestServerFindingApiResponse(Common.objectToString(result));
                ConnectionDetails.getConnectionDetails().setFastestServerFindingApiCode(result.getHeader().getCode());
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                // Without failover, FO and LFO entries are dropped. For example, [a DC, b FO, c
                // LFO] becomes [a].
                if (vpnProperties.isUseFailoverEnabled)
                    mServerQueue = result.getServerQueue();
                else {
                    List<Server> toBeDialedServerQueueList = Linq
                            .stream(result.getServerQueue())
                            .where(server -> isNotFailoverServer(server)).toList();
                    mServerQueue = new LinkedList<>(toBeDialedServerQueueList);
                }

                if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                    String failoverServerStartTime = Common.getCurrentTime(Calendar.getInstance());
                    // With failover, local servers for the channel, else the city, else the
                    // country are appended after the API servers. They are tried only after those
                    // servers fail.
                    if (vpnProperties.isUseFailoverEnabled) {
                        if (vpnProperties.getChannel() != null) {
                            offlineInventoryProvider.populateServersFromLocalChannel(vpnProperties.getChannel(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (vpnProperties.getCity() != null) {
                            offlineInventoryProvider.populateServersFromLocalCity(vpnProperties.getCity(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (vpnProperties.getCountry() != null) {
                            offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties.getCountry(), vpnProperties.getProtocol(), getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        }
                        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(failoverServerStartTime, Common.getCurrentTime(Calendar.getInstance())));
                    }
                } else {
                    ConnectionDetails.getConnectionDetails().setDialedWithOptimization(false);
                }
                dialVpnUsingServers(mContext, mServerQueue);
            }

            boolean isNotFailoverServer(Server server) {
                return !server.getSpeedTestMethod().equals("FO") && !server.getSpeedTestMethod().equals("LFO");
            }
        });
    }

    // Falls back to OpenVPN while no dial has chosen a stack yet.
    private String getCurrentVPNType() {
        if(this.vpnType!=null)
            return this.vpnType;
        else
            return "OPEN_VPN";

    }

    // Returns OpenVPN's last log line. For any other stack it returns a fixed text that matches
    // none of the in-progress texts cancel compares against.
    private String getCurrentVpnLog(Context context)
    {
        if("OPEN_VPN".equals(vpnType))
            return VpnStatus.getLastCleanLogMessage(context);
        else
            return "Not Open VPN";
    }

    // Fills both the inventory and the model caches. Only a non-null body is converted and passed
    // to the callback, and a cached list is returned as is, not copied.
    private void getDataCenters(final CollectionCallback<InventoryDataCenter> callback) {
        if (mInventoryDataCenterList == null) {
            if (atomRepository != null) {
                atomRepository.getDataCenters(mApiUrls.getInventory_getAllDatacenters(), mApiUrls.getAuthAccessToken(), mSecretKey, new Callback<InventoryBody>() {
                    @Override
                    public void onError(AtomException error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onNetworkError(AtomException error) {
                        callback.onNetworkError(error);
                    }

                    @Override
                    public void onSuccess(InventoryBody result) {
                        if (result != null) {
                            mInventoryDataCenterList = offlineInventoryProvider.getInventoryDataCentersFromInventory(result);
                            mDataCenterList = offlineInventoryProvider.getDataCentersFromInventoryDataCenters(mInventoryDataCenterList);
                            callback.onSuccess(mInventoryDataCenterList);
                        }
                    }
                });
            }
        } else {
            callback.onSuccess(mInventoryDataCenterList);
        }
    }

    // Maps data centers by id; null entries are skipped and a later duplicate id replaces an
    // earlier one.
    private HashMap<Integer, InventoryDataCenter> getDataCentersHashMap(List<InventoryDataCenter> mInventoryDataCenterList) {
        HashMap<Integer, InventoryDataCenter> dataCenterList = new HashMap<Integer, InventoryDataCenter>();
        for (InventoryDataCenter dataCenters : mInventoryDataCenterList) {
            if (dataCenters != null) {
                dataCenterList.put(dataCenters.getId(), dataCenters);
            }
        }
        return dataCenterList;
    }

    // Uses the inventory default when it is positive, otherwise 80 for TCP and 53 for UDP,
    // otherwise 0. For example, UDP with default 0 gives 53, and TCP with 443 gives 443.
    private int getDefaultPorNumber(InventoryProtocol protocol) {
        int defaultPortNumber = 0;
        if (protocol != null) {
            if (protocol.getDefaultPortNumber() > 0) {
                defaultPortNumber = protocol.getDefaultPortNumber();
            } else if (protocol.getProtocol().equals("TCP")) {
                defaultPortNumber = 80;
            } else if (protocol.getProtocol().equals("UDP")) {
                defaultPortNumber = 53;
            }
        }
        return defaultPortNumber;
    }

    // The result is handed to Common.setDeviceType in the constructor.
    private String getDeviceType(Context context) {
        if (runningOnAndroidTV(context)) {
            return "androidtv";
        } else {
            return "android";
        }

    }

    // Null until the first initialize has run its constructor.
    public static AtomManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else
            return null;
    }

    // Drains mServerQueue until it finds a linux server. Servers skipped on the way are discarded.
    // For example, [windows A, linux B, C] returns B and leaves [C], and a queue without linux
    // servers ends empty with a null result.
    private Server getLinuxServer() {
        if (mServerQueue == null || mServerQueue.isEmpty()) return null;
        Server linuxServer;
        while (!mServerQueue.isEmpty()) {
            linuxServer = mServerQueue.poll();
            if (linuxServer != null && !TextUtils.isEmpty(linuxServer.getServerType())) {
                if (linuxServer.getServerType().equalsIgnoreCase("linux")) {
                    return linuxServer;
                }
            }
        }
        return null;
    }

    // Downloads the reseller inventory. Failure, a bad reseller id or a conversion error falls
    // back to the API. A good file is written to localdata.json in the background and then loaded,
    // followed by pinging, a UDP port scan and an analytics refresh.
    private void getLocalDataFromS3Url() {
        if (atomRepository != null) {
            atomRepository.getLocalData(getLocalDataUrl(), new Callback() {
                @Override
                public void onError(AtomException error) {
                    populateInventoryFromAPI();
                    if (mpEventsList != null) {
                        MPValidator.saveMPEvents(mContext, mpEventsList);
                        MPValidator.build(mContext);
                    }
                }

                @Override
                public void onNetworkError(AtomException error) {
                    populateInventoryFromAPI();
                    if (mpEventsList != null) {
                        MPValidator.saveMPEvents(mContext, mpEventsList);
                        MPValidator.build(mContext);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        try {
                            InventoryResponse response = Common.getObjectFromGSON(Common.getJSON(result, LinkedHashTreeMap.class), InventoryResponse.class);
                            if (isValidResellerId(response)) {
                                AsyncTask.execute(new Task() {
                                    @Override
                                    public Object doInBackground() {
                                        try {
                                            offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "localdata.json");
                                            return "success";
                                        } catch (Exception e) {
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(Object o) {
                                        if (o != null) {
                                            offlineInventoryProvider.populateInventoryFromLocal(offlineInventoryProvider.getLocalFileData());
                                            if (!isPingOptimizationSuccessful) {
                                                pingAllDataCenters();
                                                // The connectivity listener is registered here,
                                                // after the first local load while pinging has not
                                                // yet succeeded, so onInternetConnectivityChanged
                                                // only starts receiving events from this point on.
                                                mInternetAvailabilityChecker.addInternetConnectivityListener(AtomManager.sInstance);
                                            }
                                                /***
                                                 if vpn is not protected, get acknowledgment server and test port for better optimisation
                                                 */
                                            if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
                                                // The port scan runs only while the VPN is
                                                // disconnected, both lists are loaded and an
                                                // acknowledgement server is listed. It uses
                                                // the DNS of the first acknowledgement server and
                                                // the first UDP protocol found.
                                                if (mProtocolInventoryList != null && mAcknowledgementServerInventoryList != null && !mAcknowledgementServerInventoryList.isEmpty()) {
                                                    // The scan uses the DNS name of the first
                                                    // acknowledgement server and the first inventory
                                                    // protocol whose slug is UDP, ignoring case.
                                                    InventoryProtocol protocol = Linq.stream(mProtocolInventoryList).where(candidate -> isUdpProtocol(candidate)).firstOrNull();
                                                    if (protocol != null) {
                                                        new PortManager(mContext, mAcknowledgementServerInventoryList.get(0).getDns(), protocol, new PortSearchInterface() {
                                                            @Override
                                                            public void onScanFail() {
                                                            }

                                                            @Override
                                                            public void onScanSuccess(int port) {
                                                                // The found port is kept for later UDP multi-port
                                                                // dials in setServerOnVpnProfile, and the data
                                                                // centers are pinged again afterwards.
                                                                udpScannedPort = port;
                                                                pingAllDataCenters();
                                                            }

                                                        });
                                                    }
                                                }
                                            }

                                            if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                                lastMPKey = getMPKey();
                                                // Create a MPAnalyticsManager instance
                                                MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, lastMPKey, false));
                                            }
                                            if (mpEventsList != null) {
                                                MPValidator.saveMPEvents(mContext, mpEventsList);
                                                MPValidator.build(mContext);
                                            }
                                        }
                                    }

                                    private boolean isUdpProtocol(InventoryProtocol protocol) {
                                        return protocol.getProtocol().equalsIgnoreCase("UDP");
                                    }
                                }

                                );
                            } else {
                                populateInventoryFromAPI();
                            }
                        } catch (Exception e) {
                            populateInventoryFromAPI();
                        }
                    }
                }
            });
        }
    }

    // Builds the reseller-specific file name from the id, for example an id of 42 gives a name
    // ending in localdata_42.json. Without a reseller id the result is "", which
    // getLocalDataFromS3Url still passes to the repository.
    private String getLocalDataUrl() {
        if (resellerId > 0) {
            return "https://assets.example/android/3.3.0/localdata".concat("_").concat(String.valueOf(resellerId)).concat(".json");
        } else
            return "";
    }

    private Protocol getLocalSecondaryProtocol() {
        return secondaryProtocol;
    }

    private Protocol getLocalTertiaryProtocol() {
        return tertiaryProtocol;
    }

    // Nothing happens, and the callback is never called, while the repository is missing.
    private void getMPEvents(final CollectionCallback<String> mCallback) {
        if (atomRepository != null) {
            getRemoteMPAnalyticsEvents(mCallback);
        }
    }

    // Picks the analytics key source from the staging flag of the local file data. Without local
    // data, or on any error, it uses the telemetry key. dcMPKey turns decryption failures into "".
    private String getMPKey() {
        try {
            if (offlineInventoryProvider != null) {
                if (offlineInventoryProvider.getLocalFileData() != null && offlineInventoryProvider.getLocalFileData().getBody() != null) {
                    return offlineInventoryProvider.getLocalFileData().getBody().isStaging() ?
                            dcMPKey(Xyz.getAS(), Xyz.getDC()) :
                            dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
                }
            }
        } catch (Exception ignore) {
        }
        return dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
    }

    // On success the list is cached, so later getAcknowledgementServers calls answer at once. A
    // null body is not passed on.
    private void getRemoteAcknowledgmentServers(final CollectionCallback<InventoryAcknowledgementServer> callback) {
        if (atomRepository != null) {
            atomRepository.getAcknowledgementServers(mApiUrls.getInventory_getAcknowledgementServer(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new Callback<InventoryBody>() {
                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }

                @Override
                public void onSuccess(InventoryBody result) {
                    if (result != null) {
                        mAcknowledgementServerInventoryList = offlineInventoryProvider.getInventoryAcknowledgmentServersFromInventory(result);
                        callback.onSuccess(mAcknowledgementServerInventoryList);
                    }
                }
            });
        }
    }

    // Caches both inventory and model lists. The callback gets a copy, so a caller changing its
    // list does not change the cache.
    private void getRemoteChannels(final CollectionCallback<Channel> callback) {
        if (atomRepository != null) {
            atomRepository.getChannels(mApiUrls.getInventory_getChannels(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new Callback<InventoryBody>() {
                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }

                @Override
                public void onSuccess(InventoryBody result) {
                    if (result != null) {
                        mChannelInventoryList = offlineInventoryProvider.getInventoryChannelsFromInventory(result);
                        mChannelList = offlineInventoryProvider.getChannelsFromInventory(result);
                        callback.onSuccess(new ArrayList<>(mChannelList));
                    }
                }
            });
        }
    }

    // Same caching and copying as getRemoteChannels, for cities.
    private void getRemoteCities(final CollectionCallback<City> callback) {
        if (atomRepository != null) {
            atomRepository.getCities(mApiUrls.getInventory_getCities(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new Callback<InventoryBody>() {
                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }

                @Override
                public void onSuccess(InventoryBody result) {
                    if (result != null) {
                        mCityInventoryList = offlineInventoryProvider.getInventoryCitiesFromInventory(result);
                        mCityList = offlineInventoryProvider.getCitiesFromInventory(result);
                        callback.onSuccess(new ArrayList<>(mCityList));
                    }
                }
            });
        }
    }

    // Runs only with a reseller id. The downloaded config is saved to remoteconfig.json only if it
    // round-trips through deserialization, and it is loaded into the offline provider only after
    // the background save succeeds. Failures are ignored.
    private void getRemoteConfigFromS3() {
       if (!TextUtils.isEmpty(getRemoteConfigUrl())) {
           if (atomRepository != null) {
               atomRepository.getRemoteConfig(getRemoteConfigUrl(), new Callback() {
                   @Override
                   public void onSuccess(Object object) {
                       if (object != null) {
                           final RemoteConfigResponse response = Common.getObjectFromGSON(Common.getJSON(object, LinkedHashTreeMap.class), RemoteConfigResponse.class);

                           if (!offlineInventoryProvider.isJsonDeSerialized(Common.getJSON(response), "remoteconfig.json")) {
                               return;
                           }

                           AsyncTask.execute(new Task() {
                               @Override
                               public Object doInBackground() {
                                   try {
                                       offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "remoteconfig.json");
                                       return "success";
                                   } catch (Exception e) {
                                       return null;
                                   }
                               }

                               @Override
                               public void onSuccess(Object object) {
                                   if (object != null) {
                                       offlineInventoryProvider.populateRemoteConfig(offlineInventoryProvider.getRemoteConfigData());
                                   }
                               }
                           });
                       }
                   }

                   @Override
                   public void onError(AtomException exception) {
                   }

                   @Override
                   public void onNetworkError(AtomException exception) {
                   }

               });
           }
       }
    }

    // Same naming as getLocalDataUrl, for the remote config, and empty without a reseller id.
    private String getRemoteConfigUrl() {
        return (resellerId > 0) ? "https://config.example/android/3.3.0/remoteconfig".concat("_").concat(String.valueOf(resellerId)).concat(".json") : "";
    }

    /**
     * Get all OpenVPN configurations
     */
    private void getRemoteConfigurations(final CollectionCallback<InventoryOvpnConfiguration> callback) {

        // Unlike the other remote getters, this one does not cache; populateConfigurations stores
        // the result.
        if (atomRepository != null) {
            atomRepository.getAllConfigurations(mApiUrls.getInventory_getConfiguration(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        callback.onSuccess(inventoryBody.getOvpnConfiguration());
                    }
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }




    /**
     * Get countries and the smart dialing list.
     * Countries keep only supported protocols and are dropped when none is left.
     */
    private void getRemoteCountries(final CollectionCallback<Country> callback) {

        if (atomRepository != null) {
            atomRepository.getCountries(mApiUrls.getInventory_getCountries(), mApiUrls.getAuthAccessToken(), mSecretKey, "android",
                    new Callback<InventoryBody>() {
                        @Override
                        public void onSuccess(InventoryBody inventoryBody) {
                            if (inventoryBody != null) {

                                //Get smart countries and general countries
                                mCountryInventoryList = offlineInventoryProvider.getInventoryCountriesFromInventory(inventoryBody);
                                List<Country> countries = offlineInventoryProvider.getCountriesFromInventory(inventoryBody);

                                List<Country> countriesToShow = Linq.stream(countries).where(country -> hasSupportedProtocols(country)).toList();

                                // Built from the full list, so it can hold countries that were
                                // left out of mCountryList. Their protocol lists were already
                                // trimmed in place by hasSupportedProtocols.
                                mCountriesForSmartDialingList = getSmartCountriesListFromCountries(countries);
                                mCountryList = countriesToShow;

                                List<Country> countryList = new ArrayList<>(mCountryList);
                                callback.onSuccess(countryList);
                            }
                        }

                        private static boolean hasSupportedProtocols(Country country) {
                            country.setProtocols(Linq.stream(country.getProtocols()).where(protocol -> isSupportedProtocol(protocol)).toList());
                            if (country.getProtocols() != null) {
                                return !country.getProtocols().isEmpty();
                            }

                            return false;
                        }

                        private static boolean isSupportedProtocol(Protocol protocol) {
                            // Accepts IKEV as well, unlike isAndroidSupportedProtocol, which only
                            // accepts UDP and TCP. Countries offering only IKEV therefore stay in
                            // this list.
                            return protocol.getProtocol().equals("UDP") || protocol.getProtocol().equals("TCP") || protocol.getProtocol().equals("IKEV");
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            callback.onNetworkError(exception);
                        }
                    });
        }
    }

    // A null list gives null, not an empty list.
    private List<Country> getSmartCountriesListFromCountries(List<Country> countries) {
        if (countries != null) {
            return  Linq.stream(countries).where(Country::isSmartDialingSupported).toList();
        }

        return null;
    }

    // Keeps smart-dialing countries that still have a UDP or TCP protocol after
    // filterCountryProtocols trims their lists in place. A null input gives an empty list.
    private List<Country> getSmartCountriesListFromCountryWithDataCenter(List<Country> countries) {
        if (countries != null) {

            List<Country> smartCountries = Linq.stream(countries).where(Country::isSmartDialingSupported).toList();
            return  Linq.stream(smartCountries).where(country -> filterCountryProtocols(country)).toList();
        }

        return new ArrayList<>();
    }

    // "UDP" and "TCP" map to "OPEN_VPN" and "IKEV" maps to "STRONG_SWAN". Null or any other value
    // also maps to "OPEN_VPN".
    private static String getVPNType(String protocol) {
        if(protocol != null) {
            switch (protocol) {
                case "UDP":
                case "TCP":

                    return "OPEN_VPN";
                case "IKEV":

                    return "STRONG_SWAN";
                default:
                    return "OPEN_VPN";
            }
        }else{
            return "OPEN_VPN";
        }


    }

    /**
     * Get smart connect list
     */
    private void getRemoteSmartConnect(final CollectionCallback<InventorySmartConnect> callback) {

        if (atomRepository != null) {

            Map<String, String> params = new HashMap<>();
            params.put("sDeviceType", "android");
            // The reseller id is 0 until the access token has supplied one.
            params.put("iResellerId", String.valueOf(resellerId));

            atomRepository.getSmartConnect(mApiUrls.getInventory_getSmartConnect(), mApiUrls.getAuthAccessToken(), params, mSecretKey, new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {

                        mSmartConnectInventoryList = offlineInventoryProvider.getInventorySmartConnectFromInventory(inventoryBody);
                        List<InventorySmartConnect> smartConnectList = new ArrayList<>(mSmartConnectInventoryList);
                        callback.onSuccess(smartConnectList);
                    }
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }

    }

    /**
     * Get smart connect list from cache, or fetch it remotely
     */
    private void getSmartConnect(final CollectionCallback<InventorySmartConnect> callback) {
        if (mSmartConnectInventoryList == null) {
            if (atomRepository != null) {
                getRemoteSmartConnect(callback);
            } else {
                try {
                    // Repository is not injected yet, try again later
                    new Handler().postDelayed(() -> retrySmartConnect(callback), 2000L);
                } catch (Exception ignored) {

                }
            }
        } else {
            // Returns a copy of the cache, as the other getters do.
            callback.onSuccess(new ArrayList<>(mSmartConnectInventoryList));
        }
    }

    // Delayed-retry target of getSmartConnect. It fetches again even if the repository is still
    // missing, and then nothing is called back.
    private void retrySmartConnect(CollectionCallback callback) {
        getRemoteSmartConnect(callback);
    }

    /**
     * Get all Android supported protocols
     */
    private void getRemoteProtocols(final CollectionCallback<Protocol> callback) {

        if (atomRepository != null) {
            // Only UDP and TCP entries survive, and null entries are dropped. Both protocol caches
            // are replaced on each success.
            atomRepository.getProtocols(mApiUrls.getInventory_getProtocols(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new CollectionCallback<InventoryProtocol>() {
                @Override
                public void onSuccess(List<InventoryProtocol> inventoryProtocolList) {

                    List<InventoryProtocol> filteredList = Linq.stream(inventoryProtocolList)
                            .where(inventoryProtocol -> isSupportedInventoryProtocol(inventoryProtocol)).toList();

                    mProtocolInventoryList = filteredList;
                    mProtocolList = offlineInventoryProvider.getProtocolFromInventory(mProtocolInventoryList);
                    List<Protocol> protocolList = new ArrayList<>(mProtocolList);
                    callback.onSuccess(protocolList);
                }

                private boolean isSupportedInventoryProtocol(InventoryProtocol inventoryProtocol) {
                    return inventoryProtocol != null && isAndroidSupportedProtocol(inventoryProtocol.getProtocol());
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    // Network failures are reported through onError, not onNetworkError.
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * Get the reseller's MixPanel analytics events
     */
    private void getRemoteMPAnalyticsEvents(final CollectionCallback<String> callback) {

        if (atomRepository != null) {
            // Network failures are reported through onError here as well.
            atomRepository.getMPAnalyticsEvents(mApiUrls.getInventory_getResellerMixpanelEvent(), mApiUrls.getAuthAccessToken(), mSecretKey, new Callback<MPBody>() {
                @Override
                public void onSuccess(MPBody inventoryBody) {
                    callback.onSuccess(inventoryBody.getMpEvent());
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    // Creates the controller, hands it the listener lists and the redial hook, then injects the
    // repository. The token is requested here only when a last successful URL is saved; otherwise
    // getApiUrlsFromS3Url does it.
    private void initAtomController(Application application, String secretKey) {
        atomController = new AtomController(application);
        initAtomControllerListener(application.getBaseContext());
        AtomController.getComponent(application).injectAtom(this);
        if (!TextUtils.isEmpty(Common.getSaveData(application, "last_success_url"))) {
            getAccessToken(secretKey);
        }
    }

    private void initAtomControllerListener(Context context) {
        AtomController.mStatus.setVPNStateListeners(mVpnStateListeners);
        AtomController.mStatus.setConnectedLocationListeners(mConnectedLocationListener);
        // Any failure reported through the controller goes to tryRedialing, which moves on to the
        // next queued server or stops.
        AtomController.mStatus.setUnableToConnectListener((e, details) -> redialAfterError(context, e, details));
        AtomController.mStatus.setAnalyticsEventListener(eventListener);
    }

    // Unlike the other two overloads, this one does not return an existing instance. Each call
    // constructs a new manager, and atomInit points sInstance at it.
    @Deprecated
    public static synchronized AtomManager initialize(Application application, String secretKey) throws AtomException {
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();
        return new AtomManager(application, new AtomConfiguration.Builder(secretKey).build(), null);
    }

    /**
     * Initialize MixPanel manager
     */
    private void initializeMP(Application application) {
        try {
            // The key is read before any local data is loaded, so it usually comes from the cached
            // telemetry key.
            lastMPKey = getMPKey();
            MPAnalyticsManager.getInstance(application.getApplicationContext(), lastMPKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ProfileManager getVpnProfileManger(Context context) {
        return ProfileManager.getInstance(context);
    }

    private boolean isOVPNProtocol(Server server) {
        // True for the two OpenVPN transports only.
        return server != null && (server.getProtocol().equals("UDP") || server.getProtocol().equals("TCP"));
    }

    private boolean isVPNAlreadyConnected(Context context) {
        return getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED");
    }

    private boolean isProfileSet(Context context) {
        ProfileManager profileManager = getVpnProfileManger(context);
        de.blinkt.openvpn.VpnProfile vpnProfile = profileManager.getProfileByName(PROFILE_NAME);
        return vpnProfile != null;
    }

    // Makes up to three attempts to build the base profile. For example, two failures followed by
    // a success stop after the third call, while three failures give up with no error reported.
    private void writeProfileWithRetries(Context context) {
        int count = 0;
        boolean isExecuted = false;

        while (count < 3 && !isExecuted) {
            try {
                configureProfile(context);
                isExecuted = true;
            } catch (Exception e) {
                count++;
            }
        }

    }

    // Requires a body with a reseller id above zero.
    private boolean isValidResellerId(InventoryResponse inventoryResponse) {
        return inventoryResponse != null
                && inventoryResponse.getBody() != null
                && inventoryResponse.getBody().getResellerId() != null
                && inventoryResponse.getBody().getResellerId() > 0;
    }

    // Launches a stored profile by UUID with its log window suppressed. Failures to start the
    // activity are ignored.
    private void launchVPN(de.blinkt.openvpn.VpnProfile profile, Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(mContext, LaunchVPN.class);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            mContext.startActivity(intent);
        } catch (Exception ignored) {

        }
    }


    // A missing native library is ignored, so initialize continues either way.
    private static void loadNativeLib() {
        try {
            System.loadLibrary("Xyz");

        } catch (UnsatisfiedLinkError ignored) {

        }
    }

    // Routes analytics events to the matching tracker and persists ConnectionDetails. The static
    // flags isConnectEventSent and isConnectedEventSent pair connect events with the events that
    // follow them.
    private static void onAnalyticsEventListened(@EventListener.AtomAnalyticsEvent String event, AtomException error, ConnectionDetails connectionDetails, TimeTaken timeTaken, VPNProperties vpnProperties){
        switch (event) {

            case "AnalyticsConnectEvent":
                try {

                    // Connect-time fields are zeroed here; they are filled again when the
                    // connected event arrives.
                    ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0.0);
                    ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0.0);
                    isConnectEventSent = true;
                    isConnectedEventSent = false;
                    MPAnalyticsManager.trackVpnConnectEvent(connectionDetails, timeTaken, vpnProperties);

                } catch (JSONException e) {
                }
                ConnectionDetails.saveConnectionDetails();
                break;

            case "AnalyticsDisconnectedEvent":
                try {

                    if (sInstance != null) {

                        // Session length runs from connectedTime to now. It is tracked only when
                        // the "disconnect_event_sent" preference is still false, which
                        // onDisconnected sets right after this event.
                        ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));

                        if (!Common.getSavedBoolean(sInstance.mContext, "disconnect_event_sent")) {
                            MPAnalyticsManager.trackVpnDisconnectedEvent(connectionDetails, timeTaken, vpnProperties);
                        }
                    }


                } catch (JSONException e) {
                }
                break;

            case "AnalyticsConnectedEvent":
                if (sInstance != null) {

                    try {

                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        final String sessionId = Common.getSaveData(sInstance.mContext, "session_id");

                        // end_time is stored when a session id was saved by connectVPN and
                        // isConnectedEventSent is false.
                        if (!TextUtils.isEmpty(sessionId) && !isConnectedEventSent) {

                            Common.saveData(sInstance.mContext, "end_time", Common.getCurrentTime(Calendar.getInstance()));
                            isConnectedEventSent = true;
                        }

                        final String startTime = Common.getSaveData(sInstance.mContext, "start_time");
                        final String endTime = Common.getSaveData(sInstance.mContext, "end_time");

                        if (sInstance.getConnectedTime(sInstance.mContext) != null) {

                            sInstance.connectedTime = dateFormat.format(sInstance.getConnectedTime(sInstance.mContext));

                            // Time to connect to the server runs from
                            // StatusListener.mConnectToServerStartTime to the connected time. The
                            // total runs from the saved start_time to end_time.
                            ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(Common.getTimesDifferenceInDouble(StatusListener.mConnectToServerStartTime, sInstance.connectedTime));
                            ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(Common.getTimesDifferenceInDouble(startTime, endTime));
                        } else {
                            ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0.0);
                            ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0.0);
                        }

                        MPAnalyticsManager.trackVpnConnectedEvent(connectionDetails, timeTaken, vpnProperties);
                        isConnectEventSent = false;
                        isConnectedEventSent = false;

                    } catch (JSONException e) {
                    }


                    ConnectionDetails.saveConnectionDetails();
                }

                break;

            case "AnalyticsUnableToConnectEvent":

                if (error != null) {

                    // Validation errors, 5039 and 5034 are not tracked, and neither is anything
                    // before a connect event was sent.
                    if (!(error instanceof AtomValidationException) &&
                            error.getCode() != 5039 &&
                            error.getCode() != 5034) {
                        try {

                            if (isConnectEventSent) {
                                MPAnalyticsManager.trackVpnUnableToConnectEvent(error, connectionDetails, timeTaken, vpnProperties);
                            }

                        } catch (JSONException e) {
                        }
                    }

                    ConnectionDetails.saveConnectionDetails();
                }
                break;

            case "AnalyticsVPNAttemptFailed":

                // Attempt failures are tracked even without a preceding connect event; only
                // validation errors and 5039 are skipped.
                if (error != null) {

                    if (!(error instanceof AtomValidationException)
                            && error.getCode() != 5039) {
                        try {
                            MPAnalyticsManager.trackVpnAttemptFailedEvent(error, connectionDetails, timeTaken, vpnProperties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    ConnectionDetails.saveConnectionDetails();
                }

                break;

            case "AnalyticsUnableToBrowseEvent":

                if (error != null) {

                    if (!(error instanceof AtomValidationException) &&
                            error.getCode() != 5039 &&
                            error.getCode() != 5034) {

                        try {
                            MPAnalyticsManager.trackVpnUnableToBrowseEvent(error, connectionDetails, timeTaken, vpnProperties);
                        } catch (JSONException e) {
                        }

                    }

                    ConnectionDetails.saveConnectionDetails();
                }

                break;

            case "AnalyticsCancelledEvent":

                try {

                    // Tracked only when a connect event is outstanding. The elapsed time runs from
                    // the saved start_time.
                    if (isConnectEventSent && sInstance != null) {

                        final String startTime = Common.getSaveData(sInstance.mContext, "start_time");
                        ConnectionDetails.getConnectionDetails().setTimeElapsedSinceConnect(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));
                        MPAnalyticsManager.trackVPNConnectionCancelledEvent(connectionDetails, atomState, timeTaken, vpnProperties);
                        isConnectEventSent = false;
                        isConnectedEventSent = false;
                    }

                } catch (JSONException e) {
                }
                ConnectionDetails.saveConnectionDetails();
                break;

            case "AnalyticsCancelFailedEvent":

                try {
                    // Always tracked, and ConnectionDetails is not saved for it.
                    MPAnalyticsManager.trackVpnCancelFailedEvent(connectionDetails, atomState, timeTaken, vpnProperties);
                } catch (JSONException e) {
                }
                break;

            default:
                break;
        }
    }

    // Notifies each state listener and, per listener, schedules an internet check after 5000 ms
    // and a location lookup for every location listener after 3000 ms. For example, two state
    // listeners and one location listener lead to two location callbacks.
    private static void onConnected() {

        for (final VPNStateListener vpnStateListener : mVpnStateListeners) {

            try {
                if (sInstance != null && sInstance.vpnState != null) {
                    sInstance.vpnState = "CONNECTED";
                }

                // Sent once per registered state listener, because it sits inside the listener
                // loop.
                if (sInstance != null && sInstance.isConnectingCalled) {
                    eventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null,
                            ConnectionDetails.getConnectionDetails());

                }



            } catch (Exception e) {}
            vpnStateListener.onConnected(ConnectionDetails.getConnectionDetails());
            vpnStateListener.onConnected();


            if (AtomManager
                    .getInstance() != null) {
                // region UTB Check
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A 4000 ms connectivity probe through the tunnel. A failure while still
                        // connected is reported as 5097 to this listener and marks the session as
                        // unable to browse, which reconnect later checks.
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

                                                // Delivered only while still connected. A null
                                                // location is reported with 5110.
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

    // isConnectingCalled is set only when at least one listener is registered.
    private void onConnecting() {

        for (final VPNStateListener vpnStateListener : mVpnStateListeners) {
            isConnectingCalled = true;
            vpnStateListener.onConnecting();
        }
    }

    // With no listeners registered nothing happens, not even the vpnState change. Otherwise API
    // errors are tracked as API events and non-validation errors as unable-to-connect, once per
    // listener.
    private void onDialError(AtomException exception, ConnectionDetails connectionDetails) {
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            vpnState = "Disconnected";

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

    // A non-cancelled disconnect sends its analytics event at most once per session, guarded by
    // the "disconnect_event_sent" preference that resetConnectionDetails clears. Both
    // onDisconnected overloads are called on each listener.
    private void onDisconnected(boolean cancelled) {

        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            vpnState = "DISCONNECTED";
            if (cancelled) {
                eventListener.onAnalyticsEvent("AnalyticsCancelledEvent", null, ConnectionDetails.getConnectionDetails());
            } else {
                if (!Common.getSavedBoolean(mContext, "disconnect_event_sent")) {
                    eventListener.onAnalyticsEvent("AnalyticsDisconnectedEvent", null, ConnectionDetails.getConnectionDetails());
                    Common.saveBoolean(mContext, "disconnect_event_sent", true);
                }
            }
            ConnectionDetails.getConnectionDetails().setCancelled(cancelled);
            vpnStateListener.onDisconnected(ConnectionDetails.getConnectionDetails());
            vpnStateListener.onDisconnected(cancelled);

            if (sInstance != null) {
                sInstance.isConnectingCalled = false;
            }

        }
    }

    private void onRedialing(AtomException exception, ConnectionDetails connectionDetails) {
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            // The attempt-failed analytics event is sent once per listener, before that listener
            // is told about the redial.
            eventListener.onAnalyticsEvent("AnalyticsVPNAttemptFailed", exception, ConnectionDetails.getConnectionDetails());
            vpnStateListener.onRedialing(exception, connectionDetails);
        }
    }

    private void onStateChange(String currentState) {

        // vpnState changes even without listeners, so getCurrentVpnStatus sees the progress.
        // atomState and the "isReconnectingCalled" preference change only inside the loop.
        vpnState = currentState;

        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            if (currentState.equalsIgnoreCase("Reconnecting")) {
                Common.saveBoolean(mContext, "isReconnectingCalled", true);
            }
            atomState = currentState;
            vpnStateListener.onStateChange(currentState);
        }

        ConnectionDetails.saveConnectionDetails();
    }

    private String parsedIpFromLogIKev() {
        try {
            String appFolderExternal = getAppInstance().getFilesDir().getAbsolutePath();

            String logString = Common.getStringFromFile(appFolderExternal+ File.separator+"charon.log");

            if (!TextUtils.isEmpty(logString)) {
                String[] lines = logString.split("installing new virtual IP");
                if(lines.length>0)
                {
                    Pattern ip_address_pattern = Pattern
                            .compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                    Matcher matcher = ip_address_pattern.matcher(lines[1]);
                    if (matcher.find()) {
                        return matcher.group();
                    }
                    return Common.getIPAddress(true);
                }

               }
        } catch (Exception ignore) {

        }
        return "";

    }

    // Pings only when data centers are loaded. On success the list is replaced by the ping
    // result's values, the optimization flag is set and the time stored. Errors only record the
    // elapsed time.
    private void pingAllDataCenters() {

        if (mInventoryDataCenterList != null) {
            final String startTime = Common.getCurrentTime(Calendar.getInstance());

            if (mPingManager == null) {
                mPingManager = new PingManager();
            }
            mPingManager.doPingOnAllDataCenters(getDataCentersHashMap(mInventoryDataCenterList), new PingContract.AllDataCentersPing() {
                @Override
                public void onSuccess(HashMap<Integer, InventoryDataCenter> inventoryDataCenterHashMap) {
                    timeTaken.setTimeTakenToOptimize(Common.getTimesDifferenceInDouble(startTime, Common.getCurrentTime(Calendar.getInstance())));
                    if (inventoryDataCenterHashMap != null) {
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

    // Stores configurations in the cache; errors leave it null so the next
    // populateInventoryFromAPI retries.
    private void populateConfigurations() {

        getAllConfigurations(new CollectionCallback<InventoryOvpnConfiguration>() {
            @Override
            public void onSuccess(List<InventoryOvpnConfiguration> inventoryOvpnConfigurations) {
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

    // Starts a fetch for each cache that is still null, each independently. A failed fetch leaves
    // its cache null, so the next call retries just that one.
    private void populateInventoryFromAPI() {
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

    // Chooses the dialing path: smart connect, then dedicated host, then smart dialing, then
    // optimization (only without a PSK), otherwise the speed test directly. Each path sets the
    // connection method recorded in ConnectionDetails.
    private void proceedConnection(Context context, String username, VPNProperties vpnProperties) throws Exception {

        try {
            ConnectionDetails.getConnectionDetails().setUsername(username);
            ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);

            if (vpnProperties.isSmartConnectEnabled()) {
                // Unavailable smart connect is thrown as 5096 and reported by connectVPN's catch.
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

                    if (mServerQueue != null && !mServerQueue.isEmpty()) {
                        if (!mIsCancel) {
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
                    // The server IP is recorded after the dial is started. A host name is resolved
                    // in the background, and an empty result leaves it unset.
                    connectDedicatedHost(context, vpnProperties);
                    if (Common.validateIPv4Address(vpnProperties.dedicatedHostName)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(vpnProperties.dedicatedHostName);
                    } else {
                        // resolve the host name to an IP in the background
                        new GetIPTask.GetIPTaskAsyncTask(ConnectionDetails.getConnectionDetails().getServerAddress(),
                                ip -> setServerIpIfNotEmpty(ip)).execute(new String[0]);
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

                        // Local servers for the chosen country are tried first; the API is asked
                        // only when none are found.
                        if (mServerQueue != null && !mServerQueue.isEmpty()) {
                            if (!mIsCancel) {
                                dialVpnUsingServers(mContext, mServerQueue);
                            }
                        }else {
                            getBestServers();
                        }
                    } else {
                        if (vpnProperties.isUseOptimization() && TextUtils.isEmpty(vpnProperties.mPSK)) {
                            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
                            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
                            ConnectionDetails.getConnectionDetails().setOptimizationEnabled(true);
                            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                            buildMultiPortFromProtocolSwitch(vpnProperties);
                            mServerQueue = new LinkedList<>();

                            // The selected city's data centers are used, otherwise the country's.
                            // When they are valid they are ordered by the ping manager and stored
                            // in vpnProperties.sDataCenters for the speed-test strategy.
                            boolean isDataCenterOptimized = false;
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

                            // Without valid data centers, they are looked up in the inventory by
                            // city id or country slug and ordered from that inventory instead.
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
            throw e;
        }
    }

    // Allows only the chosen packages plus this app through the tunnel. For example, ["a.b",
    // "c.d"] becomes ["a.b", "c.d", own package]. Callers set mAllowedAppsVpnAreDisallowed to
    // false first, so the set is read as allowed apps.
    private void processSplitTunnelingApplications(Context context) {

        ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(true);
        String[] additionalApplications = vpnProperties.applicationPackages;

        String[] packages = new String[additionalApplications.length + 1];

        System.arraycopy(additionalApplications, 0, packages, 0, additionalApplications.length);

        packages[packages.length - 1] = context.getPackageName();


        ovpnProfile.mAllowedAppsVpn = allowedVPNApps(packages);
    }

    // Loads or creates both profiles under PROFILE_NAME. A failure to open the IKEv2 database is
    // ignored. A new IKEv2 profile starts with an empty gateway, which setupPropertiesToVpnProfile
    // fills at dial time.
    private void profileInitialization(Context context) {
        mContext = context;
        ovpnProfile = getVpnProfileManger(context).getProfileByName(PROFILE_NAME);

        // open the IKEv2 profile database
        mDataSource = new VpnProfileDataSource(context);

        try {
            mDataSource.open();
        } catch (SQLException ex) {

        }
        mIkev2Profile = mDataSource.getVpnProfile(1L);

        if (ovpnProfile == null) {
            writeProfileWithRetries(context);

        }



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
                mDataSource.insertProfile(mIkev2Profile);
            } catch (Exception e) {

            }
        }
    }





    // Marks the session as a reconnect with zeroed lengths and relaunches IKEv2 with the profile
    // stored in the database.
    private void reconnectIkevVPN(Context context) {
        try {
            ConnectionDetails.getConnectionDetails().setReconnecting(true);
            ConnectionDetails.getConnectionDetails().setSessionDuration(0);
            ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
            Intent intent = new Intent(context, LaunchIkevVpn.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    // Relaunches the current OpenVPN profile; nothing happens when a cancel is pending.
    private void reconnectOVPN(Context context) {
        try {
            startDialing(context);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void reconnectVPN(Context context) {
        try {
            ConnectionDetails.getConnectionDetails().setReconnecting(true);
            ConnectionDetails.getConnectionDetails().setSessionDuration(0);
            ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
            StatusListener.mConnectToServerStartTime = Common.getCurrentTime(Calendar.getInstance());
            if (getCurrentVPNType().equalsIgnoreCase(KEY_STRONGSWAN)) {
                vpnType = KEY_STRONGSWAN;
                reconnectIkevVPN(context);
            } else {
                vpnType = KEY_OPEN_VPN;
                reconnectOVPN(context);
            }
        } catch (Exception ignored) {
        }
    }

    // Relaunches the last connected OpenVPN profile with its user, server and port copied into
    // ConnectionDetails. A profile without a server name fails with 5062.
    private void reconnectVPNFromLastConnectedProfile(Context context) {
        try {
            de.blinkt.openvpn.VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(context);
            if (vpnProfile != null && vpnProfile.mServerName != null) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                setConnectionDetailsFromProfile(vpnProfile);
                if (!mIsCancel)
                    launchVPN(vpnProfile, context);
            } else {
                onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062), new NullPointerException()), ConnectionDetails.getConnectionDetails());
                if (atomRepository != null) {
                    atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5062), 5062);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Register a callback to receive VPN state updates.
     *
     * @param context  Context from the calling activity. Not used.
     * @param callback VPNStateListener implementation.
     * @deprecated
     */
    @Deprecated
    public static void registerConnectionListener(Context context, VPNStateListener callback) {
        // Identity check only. The class name is not recorded, so a later addVPNStateListener of
        // the same class is added next to this one rather than replacing it.
        if (!mVpnStateListeners.contains(callback)) {
            mVpnStateListeners.add(callback);
        }
    }

    // Verifies a dedicated host for the current user, host, protocol and device type.
    // vpnCredentials must be set here, and a null response body is not passed to the callback.
    private void remoteValidationForDedicatedIp(Callback<VerifyHost> callback) {
        if (atomRepository != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sUsername", vpnCredentials.getUsername());
            params.put("sHost", vpnProperties.dedicatedHostName);
            if (vpnProperties.getProtocol() != null)
                params.put("sProtocolSlug", vpnProperties.getProtocol().getProtocol());
            params.put("sDeviceType", "android");
            atomRepository.validateDedicatedIp(mApiUrls.getInventoryValidateDedicatedIp(), mApiUrls.getAuthAccessToken(), mSecretKey, params, new Callback<VerifyHost>() {
                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }

                @Override
                public void onSuccess(VerifyHost verifyHost) {
                    if (verifyHost != null)
                        callback.onSuccess(verifyHost);
                }
            });
        }
    }

    /**
     * Method to remove ConnectedLocationListener
     */
    public static void removeConnectedLocationListener(ConnectedLocationListener connectedLocationListener) {
        // The class name is dropped whenever the class is known, even if this exact instance is
        // not the one held in the list.
        if (connectedLocationListener != null) {
            String objectName = connectedLocationListener.getClass().getName();
            if (mConnectedLocationListenerObjectNames.contains(objectName)) {
                mConnectedLocationListenerObjectNames.remove(objectName);
                mConnectedLocationListener.remove(connectedLocationListener);
            }
        }

    }

    /**
     * Method to remove VPNStateListener
     */
    public static void removeVPNStateListener(VPNStateListener VPNStateListener) {
        if (VPNStateListener != null) {
            String objectName = VPNStateListener.getClass().getName();
            // Listeners added through registerConnectionListener have no entry in the name list,
            // and are removed from the listener list all the same.
            if (mVpnStateListeners.remove(VPNStateListener)) {
                // The name is dropped only when this instance was actually in the list.
                mVpnStateListenerObjectNames.remove(objectName);
            }
        }
    }

    // Starts a fresh session record with a random session id and clears the per-session preference
    // flags. Only three of the five durations are zeroed; the optimize and multi-port scan times
    // carry over from earlier runs.
    private void resetConnectionDetails(VPNProperties vpnProperties) {
        Common.saveBoolean(mContext, "notification_disconnect", false);
        Common.saveBoolean(mContext, "disconnect_event_sent", false);
        ConnectionDetails.setConnectionDetails(new ConnectionDetails());
        ConnectionDetails.getConnectionDetails().setDeviceType("android");
        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
        ConnectionDetails.getConnectionDetails().setReconnecting(false);
        setIsMultiPortEnabledFromProtocol("0");
        ConnectionDetails.getConnectionDetails().setSessionId(UUID.randomUUID().toString());
        if (sInstance != null) sInstance.isConnectingCalled = false;
        mLastDialedHostServerType = "";
        mLastDialedHostMethod = "";
        mLastDialedHost = "";
        // Overrides the false set above when the previous session could not browse, so the new
        // attempt is recorded as a reconnect.
        ConnectionDetails.getConnectionDetails().setReconnecting(isLastConnectionWasUTB);
        if (!vpnProperties.doCheckInternetConnectivity)
            timeTaken.setTimeTakenToCheckInternet(0.0);
        timeTaken.setTimeTakenToBuildServerQueue(0.0);
        timeTaken.setTimeTakenToValidateHost(0.0);
    }

    private void resetServerQueue() {
        mServerQueue = new LinkedList<>();
    }

    private boolean runningOnAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // Writes and saves credentials only when both profile and credentials are present; otherwise
    // the profile is returned untouched.
    private de.blinkt.openvpn.VpnProfile saveUserCredentialsInVPNProfile(Context context, de.blinkt.openvpn.VpnProfile vpnProfile, VPNCredentials vpnCredentials) {
        if (vpnCredentials != null && vpnProfile != null) {
            vpnProfile.mUsername = vpnCredentials.getUsername();
            vpnProfile.mPassword = vpnCredentials.getPassword();
            ProfileManager.getInstance(context).saveProfile(context, vpnProfile);
        }
        return vpnProfile;
    }

    /**
     * Saves VPNProperties when the configuration asks to persist VPN details, otherwise clears any saved copy.
     */
    private void saveVPNProperties(AtomConfiguration atomConfiguration) {
        // Also called from validate, so the properties are saved or cleared on every validated
        // connect.
        if (atomConfiguration.isPersistVPNDetails())
            Common.saveData(mContext, "VPNProperties", Common.getJSONByXStream(vpnProperties));
        else if (Common.getSaveData(mContext, "VPNProperties") != null) {
            Common.saveData(mContext, "VPNProperties", null);
        }
    }

    // Updates the Manager fields activeUrl, atomConfig and apiUrlModel. The saved URL is applied
    // only when non-empty and the other arguments only when non-null, so earlier values survive
    // null input.
    private void setAtomConfiguration(AtomConfiguration atomConfiguration, ApiUrls apiUrlModel) {
        String activeUrl = Common.getSaveData(mContext, "last_success_url");
        if (!TextUtils.isEmpty(activeUrl)) {
            this.activeUrl = activeUrl;
        }
        if (atomConfiguration != null)
            this.atomConfig = atomConfiguration;
        if (apiUrlModel != null)
            this.apiUrlModel = apiUrlModel;
    }

    // Fills protocol and server details for the server about to be dialed. With a protocol list,
    // the case-insensitive match supplies the protocol; when nothing matches, protocol and vpnType
    // stay as they were. Without a list, a minimal Protocol is built from the server's slug.
    private ConnectionDetails setConnectionDetails(Server mServer, VPNProperties vpnProperties) {
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        if (mProtocolList != null && mServer != null) {
            Protocol protocol = Linq.stream(this.mProtocolList).where(x -> matchesServerProtocol(mServer, x)).firstOrNull();
            if (protocol != null) {
                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                setLastDialedProtocol(protocol);
                vpnType = getVPNType(protocol.getProtocol());
            }
        } else {
            Protocol protocol = new Protocol();
            if (mServer != null && mServer.getProtocol() != null) {
                protocol.setProtocol(mServer.getProtocol());
                protocol.setName(Common.getProtocolName(mServer.getProtocol()));
            }
            ConnectionDetails.getConnectionDetails().setProtocol(protocol);
            vpnType = getVPNType(protocol.getProtocol());
            setLastDialedProtocol(protocol);
        }
        if (mServer != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(mServer.getHost());
            ConnectionDetails.getConnectionDetails().setServerType(mServer.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod(mServer.getSpeedTestMethod());
            ConnectionDetails.getConnectionDetails().setNasIdentifier(mServer.getNasIdentifier());
            ConnectionDetails.getConnectionDetails().setFiltered(mServer.isFilterSuccess());

            // Filtering counts as enabled only for a server filter with a non-empty NAS
            // identifier.
            if (vpnProperties.getServerFilter() != null && !vpnProperties.getServerFilter().getNasIdentifier().isEmpty()) {
                ConnectionDetails.getConnectionDetails().setFilterType(vpnProperties.getServerFilter().getFilterType());
                ConnectionDetails.getConnectionDetails().setFilterEnabled(true);
            } else {
                ConnectionDetails.getConnectionDetails().setFilterEnabled(false);
            }
            if (mServer.getSpeedTestMethod() != null && mServer.getSpeedTestMethod().equalsIgnoreCase("DC"))
                ConnectionDetails.getConnectionDetails().setDialedWithOptimization(true);
            else
                ConnectionDetails.getConnectionDetails().setDialedWithOptimization(false);
            if (!TextUtils.isEmpty(mServer.getConfigurationVersion()))
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion(mServer.getConfigurationVersion());
        }

        if (vpnProperties != null) {
            ConnectionDetails.getConnectionDetails().setManualPort(vpnProperties.manualPortNumber);
            ConnectionDetails.getConnectionDetails().setAutomaticPortEnabled(vpnProperties.isAutomaticPortEnabled);
            ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(vpnProperties.isSplitTunnelingEnabled);
            ConnectionDetails.getConnectionDetails().setMultiportEnabled(vpnProperties.isMultiPortEnabled);
            ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);
            ConnectionDetails.getConnectionDetails().setUseFailoverEnabled(vpnProperties.isUseFailoverEnabled);
            ConnectionDetails.getConnectionDetails().setRecommendedProtocolEnabled(vpnProperties.isRecommendedProtocolEnabled);
        }
        return connectionDetails;
    }

    private void setConnectionDetailsFromProfile(de.blinkt.openvpn.VpnProfile vpnProfile) {
        if (vpnProfile != null) {
            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
            if (!TextUtils.isEmpty(vpnProfile.mUsername))
                connectionDetails.setUsername(vpnProfile.mUsername);
            if (!TextUtils.isEmpty(vpnProfile.mServerName))
                connectionDetails.setDialedServer(vpnProfile.mServerName);
            // The port is parsed as an integer; a non-numeric value throws to the caller's catch.
            if (!TextUtils.isEmpty(vpnProfile.mServerPort))
                connectionDetails.setDialedPort(Integer.parseInt(vpnProfile.mServerPort));
        }
    }

    // Country, then city, then channel each overwrite the recommended protocol when their match
    // has one, so the most specific selection wins. For example, a country recommending UDP and a
    // city recommending TCP, with TCP chosen, end as TCP and dialed-with-recommended true.
    private void setCountryCityChannelProtocolNameToConnectionDetails(VPNProperties vpnProperties) {

        if (vpnProperties.getCountry() != null) {
            ConnectionDetails.getConnectionDetails().setCountry(vpnProperties.getCountry().getName());
            Country country = Linq.stream(mCountryList).where(x -> matchesCountry(vpnProperties, x)).firstOrNull();
            if (country != null && country.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(country.getRecommendedProtocol());
                if (country.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(true);
                else
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(false);
            }

        }
        if (vpnProperties.getCity() != null) {
            ConnectionDetails.getConnectionDetails().setCity(vpnProperties.getCity());
            City city = Linq.stream(mCityList).where(x -> matchesCity(vpnProperties, x)).firstOrNull();
            if (city != null && city.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(city.getRecommendedProtocol());
                if (city.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(true);
                else
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(false);
            }
            if (vpnProperties.getCity().getCountry() != null) {
                Country country = Linq.stream(mCountryList).where(x -> isCountryMatchingProperties(vpnProperties, x)).firstOrNull();
                if (country != null && !TextUtils.isEmpty(country.getName()))
                    ConnectionDetails.getConnectionDetails().setCountry(country.getName());
            }

        }
        if (vpnProperties.getChannel() != null) {
            ConnectionDetails.getConnectionDetails().setChannel(vpnProperties.getChannel());
            Channel channel = Linq.stream(mChannelList).where(x -> matchesChannel(vpnProperties, x)).firstOrNull();
            if (channel != null && channel.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(channel.getRecommendedProtocol());
                if (channel.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(true);
                else
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(false);
            }
        }
        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
        }
    }

    private void setLastDialedProtocol(Protocol mLastDialedProtocol) {
        this.mLastDialedProtocol = mLastDialedProtocol;
    }

    // Multi-port OpenVPN uses the scanned UDP port when one is known, otherwise port selection.
    // Other servers dial their own port, with 0 recorded for IKEV. The connect event is sent only
    // on the first attempt, so retries add no extra connect events.
    private void setServerOnVpnProfile(Context context, Server mServer) {
        if (mServer.getMultiPort() == 1 && isOVPNProtocol(mServer)) {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(true);
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
            }
            if (udpScannedPort > 0 && mServer.getProtocol().equalsIgnoreCase("UDP")) {
                mServer.setPortNumber(String.valueOf(udpScannedPort));
                if (!TextUtils.isEmpty(mServer.getPortNumber()))
                    ConnectionDetails.getConnectionDetails().setDialedPort(udpScannedPort);
                setupPropertiesToVpnProfile(context, mServer);
            } else
                setupPropertiesToVpnProfileWithMultiPort(context, mServer, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
        } else {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(false);
            if (!TextUtils.isEmpty(mServer.getPortNumber()))
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(mServer.getPortNumber()));
            if (mServer.getProtocol() != null && mServer.getProtocol().equals("IKEV"))
                ConnectionDetails.getConnectionDetails().setDialedPort(0);
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
            }
            setupPropertiesToVpnProfile(context, mServer);
        }
    }

    // Records protocol, stack and host for a dedicated-host dial, taken from the request rather
    // than from a server.
    private void setupPropertiesForDedicatedIp() {
        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            if (vpnProperties.getProtocol().getProtocol() != null)
                vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
            setLastDialedProtocol(vpnProperties.getProtocol());
        }
        mLastDialedHostServerType = vpnProperties.getServerType();
        mLastDialedHost = vpnProperties.getDedicatedHostName();
        mLastDialedHostMethod = "";
    }


    // Builds and starts the dial for one server. OpenVPN rebuilds the profile from configuration
    // text or edits the last connection of the stored profile. IKEv2 writes the database profile
    // and starts its activity. Any other protocol fails with 5042.
    private void setupPropertiesToVpnProfile(Context context, Server server) {

        //set Connection Start time
        StatusListener.mConnectToServerStartTime = Common.getCurrentTime(Calendar.getInstance());

        ConnectionDetails mConnectionDetails = setConnectionDetails(server, vpnProperties);
        setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
        mLastDialedHostServerType = server.getServerType();
        mLastDialedHostMethod = server.getSpeedTestMethod();
        mLastDialedHost = server.getHost();

        switch (server.getProtocol()) {

            case "TCP":
            case "UDP":

                vpnType = "OPEN_VPN";

                if (server.getHost() != null) {
                    ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
                }

                // With configuration text the profile is rebuilt, ports and host included, by
                // vpnProfileSetup. Without it, the last connection entry of the stored profile is
                // edited in place.
                if (!TextUtils.isEmpty(server.getConfiguration())) {
                    vpnProfileSetup(context, PROFILE_NAME, server);
                } else {
                    Connection connection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
                    connection.mUseUdp = server.getProtocol().equals("UDP");
                    if (!TextUtils.isEmpty(server.getHost())) connection.mServerName = server.getHost();

                    if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {
                        if (!TextUtils.isEmpty(server.getPortNumber())) {
                            try {
                                if (Integer.parseInt(server.getPortNumber()) > 0) {
                                    connection.mServerPort = server.getPortNumber();
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        // Without a usable multi-port number the port falls back to 53 for UDP and
                        // 80 for TCP, and the server records that port too.
                        String defaultPort = (connection.mUseUdp ? "53" : "80");
                        connection.mServerPort = defaultPort;
                        server.setPortNumber(defaultPort);
                    }

                    try {
                        if (!TextUtils.isEmpty(server.getPortNumber())) {
                            int dialedPort = Integer.parseInt(server.getPortNumber());
                            if (dialedPort > 0) {
                                ConnectionDetails.getConnectionDetails().setDialedPort(dialedPort);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The inline CA written into the edited profile depends only on whether the
                    // server type is "linux".
                    if (server.getServerType() != null && server.getServerType().equalsIgnoreCase("linux")) {
                        ovpnProfile.mCaFilename = "[[INLINE]]" + "-----BEGIN CERTIFICATE-----\n" +
                                "MIIE6DCCA9CgAwIBAgIJAMjXFoeo5uSlMA0GCSqGSIb3DQEBCwUAMIGoMQswCQYD\n" +
                                "VQQGEwJISzEQMA4GA1UECBMHQ2VudHJhbDELMAkGA1UEBxMCSEsxGDAWBgNVBAoT\n" +
                                "D1NlY3VyZS1TZXJ2ZXJDQTELMAkGA1UECxMCSVQxGDAWBgNVBAMTD1NlY3VyZS1T\n" +
                                "ZXJ2ZXJDQTEYMBYGA1UEKRMPU2VjdXJlLVNlcnZlckNBMR8wHQYJKoZIhvcNAQkB\n" +
                                "FhBtYWlsQGhvc3QuZG9tYWluMB4XDTE2MDExNTE1MzQwOVoXDTI2MDExMjE1MzQw\n" +
                                "OVowgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdDZW50cmFsMQswCQYDVQQHEwJI\n" +
                                "SzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQswCQYDVQQLEwJJVDEYMBYGA1UE\n" +
                                "AxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9TZWN1cmUtU2VydmVyQ0ExHzAd\n" +
                                "BgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW4wggEiMA0GCSqGSIb3DQEBAQUA\n" +
                                "A4IBDwAwggEKAoIBAQDluufhyLlyvXzPUL16kAWAdivl1roQv3QHbuRshyKacf/1\n" +
                                "Er1JqEbtW3Mx9Fvr/u27qU2W8lQI6DaJhU2BfijPe/KHkib55mvHzIVvoexxya26\n" +
                                "nk79F2c+d9PnuuMdThWQO3El5a/i2AASnM7T7piIBT2WRZW2i8RbfJaTT7G7LP7O\n" +
                                "pMKIV1qyBg/cWoO7cIWQW4jmzqrNryIkF0AzStLN1DxvnQZwgXBGv0CwuAkfQuNS\n" +
                                "Lu0PQgPp0PhdukNZFllv5D29IhPr0Z+kwPtrAgPQo+lHlOBHBMUpDT4XChTPeAvM\n" +
                                "aUSBsqmonAE8UUHEabWrqYN/kWNHCNkYXMkiVmK1AgMBAAGjggERMIIBDTAdBgNV\n" +
                                "HQ4EFgQU456ijsFrYnzHBShLAPpOUqQ+Z2cwgd0GA1UdIwSB1TCB0oAU456ijsFr\n" +
                                "YnzHBShLAPpOUqQ+Z2ehga6kgaswgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdD\n" +
                                "ZW50cmFsMQswCQYDVQQHEwJISzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQsw\n" +
                                "CQYDVQQLEwJJVDEYMBYGA1UEAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9T\n" +
                                "ZWN1cmUtU2VydmVyQ0ExHzAdBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW6C\n" +
                                "CQDI1xaHqObkpTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQCvga2H\n" +
                                "MwOtUxWH/inL2qk24KX2pxLg939JNhqoyNrUpbDHag5xPQYXUmUpKrNJZ0z+o/Zn\n" +
                                "NUPHydTSXE7Z7E45J0GDN5E7g4pakndKnDLSjp03NgGsCGW+cXnz6UBPM5FStFvG\n" +
                                "dDeModeSUyoS9fjk+mYROvmiy5EiVDP91sKGcPLR7Ym0M7zl2aaqV7bb98HmMoBO\n" +
                                "xpeZQinof67nKrCsgz/xjktWFgcmPl4/PQSsmqQD0fTtWxGuRX+FzwvF2OCMCAJg\n" +
                                "p1RqJNlk2g50/kBIoJVPPCfjDFeDU5zGaWGSQ9+z1L6/z7VXdjUiHL0ouOcHwbiS\n" +
                                "4ZjTr9nMn6WdAHU2\n" +
                                "-----END CERTIFICATE-----";
                    } else {
                        ovpnProfile.mCaFilename = "[[INLINE]]" +
                                "-----BEGIN CERTIFICATE-----\n" +
                                "MIIEoTCCA4mgAwIBAgIJANysBdFD6U2oMA0GCSqGSIb3DQEBBQUAMIGRMQswCQYD\n" +
                                "VQQGEwJISzELMAkGA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQK\n" +
                                "EwdQdXJlVlBOMQswCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UE\n" +
                                "KRMHUHVyZVZQTjEfMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjAeFw0x\n" +
                                "NDA0MTAwNzI5NDlaFw0yNDA0MDcwNzI5NDlaMIGRMQswCQYDVQQGEwJISzELMAkG\n" +
                                "A1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQKEwdQdXJlVlBOMQsw\n" +
                                "CQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UEKRMHUHVyZVZQTjEf\n" +
                                "MB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjCCASIwDQYJKoZIhvcNAQEB\n" +
                                "BQADggEPADCCAQoCggEBAJYqtUkQTlf/pHcGXuuII8S3pfI0fwFbs7l/1RP3nX3n\n" +
                                "v1vyuvLi7h0jWsgJU0XM7LJywiRFJ8zsMLH7KZnIg7bscb50GY75WIq7C2NnWnnS\n" +
                                "7zzyCCm2XD/2xZPym2lVRytpnWJbpemSS6Hdz7xI3q2FmixuBa1t5FeKsXfeaGGg\n" +
                                "+ohwLvamnGHJYUYu3Nu0EWVzzy5wgT0c2C5jleGxl3kxRimD8FpnlAVdqyt0ib/f\n" +
                                "f9XanaotSopIHUZmpYjT+udRC2+harlNKvOXYgDRl1mpimCvlzEWpZAo8dyBCxWl\n" +
                                "xlBIT8OA8rimGi1XviknuOlWu2cGi13Ug8mCG0MjOQ0CAwEAAaOB+TCB9jAdBgNV\n" +
                                "HQ4EFgQUt+1vJ2X2ho12PUDhdo2CsSHYXbYwgcYGA1UdIwSBvjCBu4AUt+1vJ2X2\n" +
                                "ho12PUDhdo2CsSHYXbahgZekgZQwgZExCzAJBgNVBAYTAkhLMQswCQYDVQQIEwJI\n" +
                                "SzERMA8GA1UEBxMISG9uZ0tvbmcxEDAOBgNVBAoTB1B1cmVWUE4xCzAJBgNVBAsT\n" +
                                "AklUMRAwDgYDVQQDEwdQdXJlVlBOMRAwDgYDVQQpEwdQdXJlVlBOMR8wHQYJKoZI\n" +
                                "hvcNAQkBFhBtYWlsQGhvc3QuZG9tYWluggkA3KwF0UPpTagwDAYDVR0TBAUwAwEB\n" +
                                "/zANBgkqhkiG9w0BAQUFAAOCAQEAAhLQQmkKWJdyGqgMSKOWXSKN2WXTDjIdb9bK\n" +
                                "Q8uHeq0LYCcPoRh8VYJg2X4UWR/KO9pKaG+iZJw4Jqz4GQJjjJLKHfsWwj790ay0\n" +
                                "7U5KT08qmxFaxZUYn663H9b0+Zud1spTsTJjVe1eoRk6IDbbB4OMUzN9zyWEn6er\n" +
                                "xi6llIAjQX1qtlBQasmTAbRtbSsCsZAxL2kXysULIdLrQP0iTgMQqqkv5zvpdEKN\n" +
                                "3ciKCd8OHEhHOlAwA0/DNy3dg3Et0F2hNMDJhqMpxXsbKtGJ/rzGXQF2geEVzLZA\n" +
                                "o42I1wBOSZLTX1fO1gl3gAGS9aYg5o31rrpBKzQewitJgIuc+Q==\n" +
                                "-----END CERTIFICATE-----";
                    }

                }
                try {
                    // Username and password must both be non-empty; otherwise the dial fails with
                    // 5034 before anything is saved.
                    if (vpnCredentials != null && !TextUtils.isEmpty(vpnCredentials.getUsername()) && !TextUtils.isEmpty(vpnCredentials.getPassword())) {
                        ovpnProfile.mUsername = vpnCredentials.getUsername();
                        ovpnProfile.mPassword = vpnCredentials.getPassword();

                        ovpnProfile.mAllowedAppsVpnAreDisallowed = !vpnProperties.isSplitTunnelingEnabled;

                        if (vpnProperties.isSplitTunnelingEnabled) processSplitTunnelingApplications(context);
                        else ovpnProfile.mAllowedAppsVpn.clear();

                        if (server.getConfigurationVersion() != null && server.getConfigurationVersion().equalsIgnoreCase("1.0")) {
                            ovpnProfile.mUseCustomConfig = true;
                            ovpnProfile.mCustomConfigOptions = "tls-cipher DEFAULT:@SECLEVEL=0";
                        }

                        ovpnProfile.mServerName = server.getHost();
                        ovpnProfile.mServerPort = server.getPortNumber();

                        if (mProtocolList != null) {
                            Protocol protocol = Linq.stream(mProtocolList).where(p -> matchesServerProtocol(server, p)).firstOrNull();
                            if (protocol != null) {
                                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                            }
                        }

                        getVpnProfileManger(context).saveProfile(context, ovpnProfile);

                        // Connectivity is checked again just before launch. Offline gives 5041
                        // instead of starting the activity.
                        if (Common.isConnected(mContext)) startDialing(context);
                        else
                            onDialError(new AtomException(5041, Errors.getErrorMessage(5041)), mConnectionDetails);

                    } else {
                        onDialError(new AtomException(5034, Errors.getErrorMessage(5034)), mConnectionDetails);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure while applying or saving the profile is reported as 5040 with
                    // cause 5087.
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5087, Errors.getErrorMessage(5087))), mConnectionDetails);
                }
                break;

            case "IKEV":

                vpnType = "STRONG_SWAN";
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                ConnectionDetails.getConnectionDetails().setDialedPort(0);

                // LFO servers are dialed as linux servers.
                if ("LFO".equalsIgnoreCase(server.getSpeedTestMethod())) {
                    server.setServerType("linux");
                }

                if (server.getHost() != null) {
                    ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
                }

                if (server.getServerType() != null && server.getServerType().equalsIgnoreCase("linux")) {

                    try {
                        if (server.getHost() != null) {
                            ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
                        }
                        if (mProtocolList != null) {
                            Protocol protocol = Linq.stream(mProtocolList).where(p -> isIkevProtocol(p)).firstOrNull();
                            if (protocol != null) {
                                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                            }
                        }

                        // The IKEv2 launch activity is started right after the credentials and
                        // gateway are written to the database profile.
                        mIkev2Profile.setUsername(vpnCredentials.getUsername());
                        mIkev2Profile.setPassword(vpnCredentials.getPassword());
                        mIkev2Profile.setGateway(server.getHost());
                        mDataSource.updateVpnProfile(mIkev2Profile);

                        Intent intent = new Intent(context, LaunchIkevVpn.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        onDialError(new AtomException(5057, Errors.getErrorMessage(5057)), mConnectionDetails);
                    }
                } else {
                    // A non-linux IKEV server is replaced by the next linux server in the queue,
                    // and the non-linux servers before it are dropped. For example, [windows X,
                    // linux Y] dials Y.
                    Server linuxServer = getLinuxServer();
                    if (linuxServer != null)
                        setupPropertiesToVpnProfile(context, linuxServer);
                    else
                        onDialError(new AtomException(5057, Errors.getErrorMessage(5057)), mConnectionDetails);
                }
                break;

            default:
                onDialError(new AtomException(5042, Errors.getErrorMessage(5042)), mConnectionDetails);
                if (atomRepository != null) { //tracker
                    atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5042), 5042);
                }
                break;

        }

    }

    // Launches OpenVPN with the current profile's UUID; does nothing after a cancel.
    private void startDialing(Context context) {
        if (!mIsCancel) {
            Intent intent = new Intent(context, LaunchVPN.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", ovpnProfile.getUUID().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // Picks the port for a multi-port OpenVPN server and then dials it. A manual port is used only
    // when the automatic port is off, and an unsupported one falls back to the default. Otherwise
    // the PortManager scan decides. Without inventory protocols nothing happens, and an unknown
    // protocol fails with 5040 and cause 5036.
    private void setupPropertiesToVpnProfileWithMultiPort(Context context, Server server, de.blinkt.openvpn.VpnProfile selectedProfile, boolean isAutomaticPortEnabled, int manualPortNumber) {
        if (server != null) {
            setConnectionDetails(server, vpnProperties);
            if (mProtocolInventoryList != null) {

                InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList).where(protocol -> matchesServerProtocol(server, protocol)).firstOrNull();
                if (inventoryProtocol != null) {
                    // a given port is used only when no port scan is requested; otherwise the port is scanned
                    if (manualPortNumber != 0 && !isAutomaticPortEnabled) {
                        try {
                            try {
                                //to check customize port
                                InventoryProtocol mProtocol = Linq.stream(mProtocolInventoryList).where(p -> matchesInventoryProtocol(inventoryProtocol, p)).firstOrNull();
                                Preconditions.Conditions.checkMultiPortProtocolSupport(mProtocol, vpnProperties.manualPortNumber);

                                ConnectionDetails.getConnectionDetails().setDialedPort(manualPortNumber);
                                server.setPortNumber(String.valueOf(manualPortNumber));
                            } catch (Exception ex) {
                                // For example, a rejected manual port for UDP whose inventory
                                // default is 0 dials 53.
                                ConnectionDetails.getConnectionDetails().setDialedPort(getDefaultPorNumber(inventoryProtocol));
                                server.setPortNumber(String.valueOf(getDefaultPorNumber(inventoryProtocol)));
                            }
                            setupPropertiesToVpnProfile(context, server);
                        } catch (Exception ex) {
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), ConnectionDetails.getConnectionDetails());
                        }

                    } else {
                        try {
                            if (!mIsCancel) {
                                String portScanStartTime = Common.getCurrentTime(Calendar.getInstance());
                                new PortManager(context, server.getAcknowledgementServer(), server.getHost(), inventoryProtocol, selectedProfile, new PortSearchInterface() {
                                    @Override
                                    public void onScanSuccess(int port) {
                                        //set multiport end time
                                        String portScanEndTime = Common.getCurrentTime(Calendar.getInstance());
                                        timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, portScanEndTime));

                                        // The scan writes its chosen port into the profile's last
                                        // connection, and that value is copied to the server
                                        // before dialing.
                                        if (!TextUtils.isEmpty(selectedProfile.mConnections[selectedProfile.mConnections.length - 1].mServerPort)) {
                                            server.setPortNumber(selectedProfile.mConnections[selectedProfile.mConnections.length - 1].mServerPort);
                                        }
                                        if (!mIsCancel) {
                                            setupPropertiesToVpnProfile(context, server);
                                        }
                                    }

                                    @Override
                                    public void onScanFail() {
                                        //set multiport end time
                                        String portScanEndTime = Common.getCurrentTime(Calendar.getInstance());
                                        timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, portScanEndTime));

                                        // A failed scan dials the protocol's default port.
                                        if (inventoryProtocol != null) {
                                            server.setPortNumber(String.valueOf(getDefaultPorNumber(inventoryProtocol)));
                                            setupPropertiesToVpnProfile(context, server);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), ConnectionDetails.getConnectionDetails());
                        }
                    }

                } else {
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5036, Errors.getErrorMessage(5036))), ConnectionDetails.getConnectionDetails());
                }
            }

        }
    }


    // Sets the default account, then reruns connectVPN. On that second pass the cached lookup for
    // uUID is still empty but vpnCredentials is set, so user generation is skipped and the dial
    // proceeds. The real user is made after connecting.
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
            // Stops retrying: with an error, listeners receive it and the tunnel is torn down;
            // without one, a plain disconnect runs.
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        } else if (mServerQueue != null && !mServerQueue.isEmpty()) {
            // When the previous session could not browse, the redialing callback and its analytics
            // event are skipped.
            if (!connectionDetails.isLastConnectionWasUTB()) {
                onRedialing(atomException, connectionDetails);
            }
            Server server = mServerQueue.poll();
            if (server != null) {
                // The attempt counter stops at 6. For example, 5 becomes 6 and 6 stays 6. dialing
                // continues while servers remain.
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
                if (Common.validateIPv4Address(server.getHost())) {
                    ConnectionDetails.getConnectionDetails().setServerIP(server.getHost());
                    setServerOnVpnProfile(context, server);
                } else {
                    // The host is resolved only when no cancel is pending, and the dial then
                    // continues in updateServerIpAndProfile.
                    AsyncTask<String, String, String> getIPTaskAsyncTask = new GetIPTask.GetIPTaskAsyncTask(server, ip -> updateServerIpAndProfile(context, server, ip));
                    if (!mIsCancel) {
                        getIPTaskAsyncTask.execute();
                    }
                }
            }
        } else {
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        }
    }

    // API fallback: rebuilds the queue from localdata.json when that file exists. Without failover
    // the queue stays empty, so dialVpnUsingServers reports 5014. With a PSK nothing is dialed
    // here. No protocol or no file reports the original error and posts it.
    private void tryRedialingIfAPIFails(AtomException atomException) {
        if (vpnProperties.getProtocol() != null) {
            File localFile = new File(mContext.getFilesDir(), "localdata.json");
            if (offlineInventoryProvider.isLocalFileExistInApp(localFile)) {
                mServerQueue = new LinkedList<>();

                if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                    String timeBeforeBuildServerQueue = Common.getCurrentTime(Calendar.getInstance());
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

    private void validate() throws AtomValidationException {
        // first check required fields for vpn credentials
        try {
            // Missing or invalid credentials are acceptable only if a uUID is set. The single
            // exception is code 5006 from validate, which is rethrown as is.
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

        // Each requested protocol must be in the cached protocol list, which holds UDP and TCP
        // only, before any location check.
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
                InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList).where(protocol -> isVpnPropertiesProtocol(protocol)).firstOrNull();
                Preconditions.Conditions.checkMultiPortProtocolSupport(inventoryProtocol, vpnProperties.manualPortNumber);
            }
        }

        // Saving the properties happens only after all checks pass, and save failures do not fail
        // validation.
        try {
            saveVPNProperties(atomConfig);
        } catch (Exception exception) {
        }

    }

    /**
     * initial vpn profile setup
     */
    private void vpnProfileSetup(Context context, String profileName, Server server) {
        // With configuration text, any stored profile of that name is removed and rebuilt; without
        // it, the stored profile is reloaded by name.
        if (!TextUtils.isEmpty(server.getConfiguration())) {
            de.blinkt.openvpn.VpnProfile storedProfile = ProfileManager.getInstance(context).getProfileByName(profileName);
            if (storedProfile != null) {
                ProfileManager.getInstance(context).removeProfile(context, storedProfile);
            }
            configureProfile(context, profileName, server);
        } else {
            ovpnProfile = getVpnProfileManger(context).getProfileByName(profileName);
        }
    }

    public void bindIKEVStateService(final Context context) {
        // The intent is created once and reused for later binds.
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
        // mIsCancel is set first so callbacks already running stop at their next check. A cancel
        // while CONNECTING tears down only during the early phases found in the log or in
        // vpnState. A cancel while disconnected sends the cancel-failed event only for a new
        // session and not within 800 ms of the last connecting cancel.
        String connectionId = ConnectionDetails.getConnectionDetails().getSessionId();
        mIsCancel = true;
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
            lastTimeInMs = System.currentTimeMillis();
        } else if (!getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            long diffrence = System.currentTimeMillis() - lastTimeInMs;
            // For example, a second cancel 500 ms after a connecting cancel sends nothing, while
            // one 900 ms later in the same session does, because lastSessionId is updated only in
            // this branch.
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
        // A connect while CONNECTED fails with 5043 and one while CONNECTING fails with 5104, both
        // as validation errors. Otherwise the stack is chosen from the protocol up front, falling
        // back to OpenVPN when the protocol is missing.
        if (isVPNAlreadyConnected(context)) {
            Exception cause = new IllegalStateException(Errors.getErrorMessage(5043));
            AtomValidationException vpnAlreadyConnected = new AtomValidationException(5043, Errors.getErrorMessage(5043), cause);
            onDialError(vpnAlreadyConnected, ConnectionDetails.getConnectionDetails());
        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            Exception cause = new IllegalStateException(Errors.getErrorMessage(5104));
            AtomValidationException connectionInProgress = new AtomValidationException(5104, Errors.getErrorMessage(5104), cause);
            onDialError(connectionInProgress, ConnectionDetails.getConnectionDetails());
        } else {
            try {
                vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
            } catch (Exception exception) {
                vpnType = "OPEN_VPN";
            }
            Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
            Common.saveBoolean(mContext, "isReconnectingCalled", false);
            isLastConnectionWasUTB = false;
            mIsCancel = false;
            internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
            if (vpnProperties.doCheckInternetConnectivity) {
                if (!mIsCancel) {
                    onStateChange(mContext.getString(de.blinkt.openvpn.R.string.state_nonetwork));
                    // The 4000 ms connectivity probe result arrives in onInternetChecked with
                    // these properties, and connectVPN continues from there.
                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isAvailable -> onInternetChecked(vpnProperties, isAvailable));
                }
            } else {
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
        // Only a CONNECTED tunnel is stopped. The session is marked as a manual, non-cancelled
        // disconnect before the stack is told to stop.
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            mIsCancel = false;
            if (atomController != null && atomController.mStatus != null) {
                atomController.mStatus.setIsCancel(mIsCancel);
            }
            try {
                if (vpnType == null)
                    return;
                if (vpnType.equals("STRONG_SWAN")) {
                    if (mIkevStateService != null) {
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
            }
            vpnState = "Disconnected";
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
        // Builds and keeps a default configuration from the secret key when none was set.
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
        // Cached channels are returned as a copy. Without a repository there is one retry after
        // 2000 ms.
        if (mChannelList == null) {
            if (atomRepository != null) {
                getRemoteChannels(collectionCallback);
            } else {
                try {
                    new Handler().postDelayed(() -> loadRemoteChannels(collectionCallback), 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            collectionCallback.onSuccess(new ArrayList<>(mChannelList));
        }
    }

    // Returns the cache itself, which may be null.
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

    // Orders every non-virtual country by straight-line distance from the target and returns the
    // nearest. A physical target is at distance 0 and so returns itself, while a virtual target
    // gets its nearest physical country. Countries are keyed by getCountry, so duplicate codes
    // keep only the last one.
    Country getClosestCountry(Country target) {
        HashMap<String, Float> distanceByCountry = new HashMap<>();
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
                    // add distance and country name in distanceByCountry
                    distanceByCountry.put(country.getCountry(), distanceInMeter);
                }
            }

        }
        // sorted it in ascending order
        Map<String, Float> finalMap = Common.sortHasMapByValue(distanceByCountry);
        // no candidate country: the callers report 5114
        if (finalMap.isEmpty()) {
            return null;
        }
        // get the first country with least distance away from current country
        Map.Entry<String, Float> countryEntry = finalMap.entrySet().iterator().next();
        // get the matching country
        return Linq.stream(mCountryList).where(c -> matchesEntryKey(countryEntry, c)).firstOrNull();
    }

    /**
     * Returns current connected IP address.
     *
     * @return String ip address
     */
    public String getConnectedIp() {
        if (vpnType == null)
            return "";

        if (vpnType.equals("STRONG_SWAN") && mIkevStateService != null) {
            VpnStateService.State mState = mIkevStateService.getState();
            if (mState == VpnStateService.State.CONNECTED) {
                return parsedIpFromLogIKev();
            }
        } else if (vpnType.equals("OPEN_VPN")) {
            String log = VpnStatus.getLastCleanLogMessage(mContext);
            if (log != null && !TextUtils.isEmpty(log)) {
                String[] ips = log.split(":");
                if (ips.length > 1) {
                    String[] subIps = ips[1].split(",");
                    if (subIps.length > 1) {
                        return subIps[1];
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

        // Only while connected, otherwise 5102. The country is matched by code ignoring case and
        // the city by id. A missing response or country cache gives 5110.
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
                        } else {
                            callback.onError(new AtomException(5110, Errors.getErrorMessage(5110)));
                        }
                    }

                    private static boolean isMatchingCountry(LocationResponse locationResponse, Country c) {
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
            Exception mCause = new IllegalStateException(Errors.getErrorMessage(5102));
            AtomValidationException vpnValidationException = new AtomValidationException(5102, Errors.getErrorMessage(5102), mCause);
            callback.onError(vpnValidationException);
        }
    }


    // Finds the stack when none is recorded: an active OpenVPN, else a connected strongSwan.
    // Afterwards, only the recorded stack is consulted, combining its state with the in-progress
    // texts in vpnState.
    public String getCurrentVpnStatus(Context context) {
        if (vpnType == null) {
            if (VpnStatus.isVPNActive()) {
                vpnType = "OPEN_VPN";
            } else if (mIkevStateService != null && mIkevStateService.getState().equals(VpnStateService.State.CONNECTED)) {
                vpnType = "STRONG_SWAN";
            } else {
                vpnType = null;
            }
        }

        if (vpnType == null) {
            return "DISCONNECTED";
        }


        switch (vpnType) {
            case "OPEN_VPN":
                String log = VpnStatus.getLastCleanLogMessage(context);
                if (log != null && !TextUtils.isEmpty(log)) {
                    String[] logSplit = log.split(":");
                    if (logSplit.length > 0) {
                        String logText = logSplit[0];
                        // Only the text before the first colon is compared with the connected
                        // state string, so detail after it does not matter.
                        if (logText != null && logText.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_connected))) {
                            return "CONNECTED";
                        }
                    }
                }

                if (log != null && (log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_auth))
                        || log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.building_configration))
                        || log.equalsIgnoreCase("Waiting for server reply"))) {
                    return "CONNECTING";
                }

                // Progress texts from this manager also count as CONNECTING before OpenVPN logs
                // anything. For example, vpnState "Validating" with an empty log gives CONNECTING.
                if (vpnState != null
                        && (vpnState.equalsIgnoreCase("Getting fastest server")
                        || vpnState.equalsIgnoreCase("Server replied")
                        || vpnState.equalsIgnoreCase("Reconnecting")
                        || vpnState.equalsIgnoreCase("Optimizing connection")
                        || vpnState.equalsIgnoreCase("Generating new user")
                        || vpnState.equalsIgnoreCase("Validating")
                        || vpnState.equalsIgnoreCase("Connecting dedicated hostname")
                        || vpnState.equalsIgnoreCase("Waiting for server reply")
                        || vpnState.equalsIgnoreCase("Waiting for usable network"))) {
                    return "CONNECTING";
                }

                return "DISCONNECTED";
            case "STRONG_SWAN":
                // A bound service is authoritative for CONNECTED, CONNECTING and DISCONNECTING or
                // DISABLED. Other states, or no service, fall through to the vpnState texts.
                if (mIkevStateService != null) {
                    if (mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                        return "CONNECTED";
                    } else if (mIkevStateService.getState() == VpnStateService.State.CONNECTING) {
                        return "CONNECTING";
                    } else if (mIkevStateService.getState() == VpnStateService.State.DISCONNECTING
                            || mIkevStateService.getState() == VpnStateService.State.DISABLED) {
                        return "DISCONNECTED";
                    }
                }

                if (vpnState != null && (vpnState.equalsIgnoreCase("Getting fastest server")
                        || vpnState.equalsIgnoreCase("Optimizing connection")
                        || vpnState.equalsIgnoreCase("Generating new user")
                        || vpnState.equalsIgnoreCase("Validating")
                        || vpnState.equalsIgnoreCase("Connecting dedicated hostname")
                        || vpnState.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_nonetwork)))) {
                    return "CONNECTING";
                }


        }

        return "DISCONNECTED";
    }


    public ConnectionDetails getConnectionDetails() {
        // With persistence on, each call reloads the saved copy and replaces the in-memory record.
        // Load failures keep the current one.
        if(atomConfig.isPersistVPNDetails()){
            try {
                String connectionDetailsString = Common.getSaveData(mContext, "ConnectionDetails");
                if (!TextUtils.isEmpty(connectionDetailsString)) {
                    ConnectionDetails connectionDetails = Common.getObjectFromXStream(connectionDetailsString);
                    if (connectionDetails != null) {
                        ConnectionDetails.setConnectionDetails(connectionDetails);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return ConnectionDetails.getConnectionDetails();
    }

    // Parses StatusListener.mLastConnectedTime in the same pattern stateChanged writes. It is null
    // when not connected, not yet set or unparseable.
    public Date getConnectedTime(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            mLastConnectedTime = StatusListener.mLastConnectedTime;
            if (!TextUtils.isEmpty(mLastConnectedTime)) {
                try {
                    return simpleDateFormat.parse(mLastConnectedTime);
                } catch (ParseException e) {
                    return null;
                }
            }
        } else {
            mLastConnectedTime = "";
        }
        return null;
    }

    @Deprecated
    public String getLastConnectedTime() {
        String log = VpnStatus.getLastCleanLogMessage(mContext);
        if (log != null && !TextUtils.isEmpty(log)) {
            String[] logSplit = log.split(":");
            if (logSplit.length > 1 && logSplit[1].split(",").length > 1) {
                mLastConnectedTime = StatusListener.mLastConnectedTime;
                return mLastConnectedTime;
            }
        }
        mLastConnectedTime = "";
        return mLastConnectedTime;
    }

    public void getLastConnectionDetails(final Callback<ConnectionDetails> callback) {
        // A uUID without credentials generates a user first. setVPNCredentials also clears uUID,
        // so later connects use that account directly. Generation failures are wrapped as 5044.
        if (uUID != null && vpnCredentials == null) {
            if (atomRepository != null) {
                atomRepository.generateUser(mApiUrls.getVam_generate(),
                        mApiUrls.getAuthAccessToken(), mSecretKey,
                        uUID, new Callback<VpnUserModel>() {
                            @Override
                            public void onError(AtomException exception) {
                                AtomException atomException = new AtomException(5044, Errors.getErrorMessage(5044), exception);
                                callback.onError(atomException);
                            }

                            @Override
                            public void onNetworkError(AtomException exception) {
                                AtomException atomException = new AtomException(5044, Errors.getErrorMessage(5044), exception);
                                callback.onNetworkError(atomException);
                            }

                            @Override
                            public void onSuccess(VpnUserModel vpnUserModel) {
                                setVPNCredentials(new VPNCredentials(vpnUserModel.getVpnUsername(), vpnUserModel.getVpnPassword()));
                                atomRepository.getLastConnectionDetail(mApiUrls.getCa_getLastConnectionDetails(),
                                        mApiUrls.getAuthAccessToken(), mSecretKey,
                                        vpnCredentials.getUsername(), callback);
                            }
                        });
            }
        } else if (vpnCredentials != null) {
            try {
                vpnCredentials.validate();
                if (atomRepository != null) {

                    atomRepository.getLastConnectionDetail(mApiUrls.getCa_getLastConnectionDetails(),
                            mApiUrls.getAuthAccessToken(), mSecretKey,
                            vpnCredentials.getUsername(), callback);
                }
            } catch (AtomValidationException e) {
                callback.onError(e);
            }
        } else {
            callback.onError(new AtomException(5008, Errors.getErrorMessage(5008)));
        }
    }

    public VPNProperties getVPNProperties() {
        // Restores the saved properties only when none are set and persistence is on, and shares
        // them with sInstance.
        if(vpnProperties==null && atomConfig.isPersistVPNDetails()){
            String vpnPropertiesStr = Common.getSaveData(mContext, "VPNProperties");
            vpnProperties= Common.getObjectFromXStream(vpnPropertiesStr);
            if(sInstance!=null){
                sInstance.setVpnProperties(vpnProperties);
            }
        }
        return vpnProperties;
    }


    public void getRecommendedCountry(Callback<Country> callback) {
        // Only while disconnected, otherwise 5113. Failed lookups fall back to the default country
        // from the local data, matched by code in the country cache, and every miss ends as 5114.
        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
             if(atomRepository!=null)
                atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(),
                        mApiUrls.getAuthAccessToken(), mSecretKey,
                        new Callback<IP2LocationResponse>() {
                            @Override
                            public void onError(AtomException exception) {
                                if (offlineInventoryProvider.getDefaultCountry() != null) {
                                    Country defaultCountry = Linq.stream(mCountryList).where(country -> isDefaultCountry(country)).firstOrNull();
                                    if (defaultCountry != null) {
                                        callback.onSuccess(defaultCountry);
                                    } else {
                                        callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                    }
                                } else {
                                    callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                }
                            }

                            @Override
                            public void onNetworkError(AtomException exception) {
                                if (offlineInventoryProvider.getDefaultCountry() != null) {
                                    Country defaultCountry = Linq.stream(mCountryList).where(country -> isDefaultCountryOnNetworkError(country)).firstOrNull();
                                    if (defaultCountry != null) {
                                        callback.onSuccess(defaultCountry);
                                    } else {
                                        callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                    }
                                } else {
                                    callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                }
                            }

                            @Override
                            public void onSuccess(IP2LocationResponse ip2LocationResponse) {
                                // The response's ISO2 code is matched, ignoring case, against each
                                // Country's getCountry(). A match is passed to getClosestCountry,
                                // and a miss falls back to the default country. Without a response
                                // or a country list the call fails with 5114.
                                if (ip2LocationResponse != null && mCountryList != null) {
                                    Country country = Linq.stream(mCountryList).where(c -> isSameCountryAsResponse(ip2LocationResponse, c)).firstOrNull();
                                    if (country != null) {
                                        Country recommendedCountry = getClosestCountry(country);
                                        if (recommendedCountry != null) {
                                            callback.onSuccess(recommendedCountry);
                                        } else {
                                            callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                        }
                                    } else {
                                        if (offlineInventoryProvider.getDefaultCountry() != null) {
                                            Country defaultCountry = Linq.stream(mCountryList).where(c -> isDefaultCountryOnSuccess(c)).firstOrNull();
                                            if (defaultCountry != null) {
                                                callback.onSuccess(defaultCountry);
                                            } else {
                                                callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                            }
                                        }else{
                                            callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                        }
                                    }
                                } else {
                                    callback.onError(new AtomException(5114, Errors.getErrorMessage(5114)));
                                }
                            }

                            private boolean isDefaultCountryOnSuccess(Country c) {
                                return c.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry());
                            }

                            private boolean isDefaultCountry(Country country) {
                                return country.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry());
                            }

                            private boolean isDefaultCountryOnNetworkError(Country country) {
                                return country.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry());
                            }

                            private boolean isSameCountryAsResponse(IP2LocationResponse ip2LocationResponse, Country c) {
                                return c.getCountry().equalsIgnoreCase(ip2LocationResponse.getIso2());
                            }
                        });
        } else {
            AtomException atomException = new AtomValidationException(5113, Errors.getErrorMessage(5113), new IllegalStateException(Errors.getErrorMessage(5113)));
            callback.onError(atomException);
        }
    }

    // Base context stored by profileInitialization.
    Context getContext() {
        return mContext;
    }

    @Deprecated
    public Protocol getLastDialedProtocol() {
        return mLastDialedProtocol;
    }

    @Deprecated
    public String getLastDialedHost() {
        return mLastDialedHost;
    }

    @Deprecated
    public String getLastDialedHostMethod() {
        return mLastDialedHostMethod;
    }

    @Deprecated
    public String getLastDialedHostServerType() {
        return mLastDialedHostServerType;
    }

    int getResellerId() {
        return resellerId;
    }

    @Override
    public Koin getKoin() {
        return GlobalContext.get().getKoin();
    }


    // Creates an empty queue on first access, so callers never get null.
    Queue<Server> getServerQueue() {
        if (mServerQueue == null) {
            mServerQueue = new LinkedList<>();
        }
        return mServerQueue;
    }


    List<DataCenter> getDataCenterList() {
        return mDataCenterList;
    }

    List<Protocol> getProtocolList() {
        return mProtocolList;
    }

    List<Country> getCountryList() {
        return mCountryList;
    }

    public void getCountriesForSmartDialing(CollectionCallback<Country> callback) {
        // Returns the cached list while it is non-empty. Otherwise it recomputes it from the
        // country cache, fetching countries first when none are loaded. An empty result after
        // fetching gives 5056.
        if (mCountriesForSmartDialingList == null || mCountriesForSmartDialingList.isEmpty()) {
            if (mCountryList == null) {
                if (atomRepository != null) {
                    getRemoteCountries(new CollectionCallback<Country>() {
                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onSuccess(List<Country> countries) {
                            mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                            if (mCountriesForSmartDialingList != null && !mCountriesForSmartDialingList.isEmpty()) {
                                ArrayList<Country> recommendations = new ArrayList<>(mCountriesForSmartDialingList);
                                callback.onSuccess(recommendations);
                            } else {
                                callback.onError(new AtomException(5056, Errors.getErrorMessage(5056)));
                            }

                        }
                    });
                } else {
                    // Repository not injected yet; retry after a delay
                    try {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> loadCountries(callback), 2000);
                    } catch (Exception e) {
                    }
                }
            } else {
                mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                if (mCountriesForSmartDialingList != null) {
                    callback.onSuccess(new ArrayList<>(mCountriesForSmartDialingList));
                } else {
                    callback.onError(new AtomException(5056, Errors.getErrorMessage(5056)));
                }
            }
        } else {
            callback.onSuccess(new ArrayList<>(mCountriesForSmartDialingList));
        }
    }

    public void getCountries(CollectionCallback<Country> callback) {
        // Same cache, copy and delayed-retry pattern as getChannels.
        if (mCountryList == null) {
            if (atomRepository != null) {
                getRemoteCountries(callback);
            } else {
                // Repository not injected yet; retry after a delay
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> loadRemoteCountries(callback), 2000);
                } catch (Exception e) {
                }
            }
        } else {
            callback.onSuccess(new ArrayList<>(mCountryList));
        }
    }

    public void getPhysicalCountries(CollectionCallback<Country> callback) {
        getCountries(new CollectionCallback<Country>() {
            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }

            @Override
            public void onSuccess(List<Country> countries) {
                // An empty input gives 5056 and no physical country gives 5117.
                if(countries!=null && !countries.isEmpty()){
                    List<Country> physicalCountryList=getPhysicalCountryList(countries);
                    if(physicalCountryList!=null && !physicalCountryList.isEmpty()){
                        callback.onSuccess(physicalCountryList);
                    }else{
                        callback.onError(new AtomException(5117,Errors.getErrorMessage(5117)));
                    }
                }else{
                    callback.onError(new AtomException(5056,Errors.getErrorMessage(5056)));
                }
            }
        });
    }

    public void getVirtualCountries(CollectionCallback<Country> callback) {
        getCountries(new CollectionCallback<Country>() {
            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }

            @Override
            public void onSuccess(List<Country> countries) {
                // An empty input gives 5056 and no virtual country gives 5116.
                if(countries!=null && !countries.isEmpty()){
                    List<Country> virtualCountryList=getVirtualCountryList(countries);
                    if(virtualCountryList!=null && !virtualCountryList.isEmpty()){
                        callback.onSuccess(virtualCountryList);
                    }else{
                        callback.onError(new AtomException(5116,Errors.getErrorMessage(5116)));
                    }
                }else{
                    callback.onError(new AtomException(5056,Errors.getErrorMessage(5056)));
                }
            }
        });
    }


    public void getOptimizedCountries(CollectionCallback<Country> callback) {
        // Data centers are loaded first if missing. A null result then returns the inventory
        // countries unpinged; otherwise doPingProcess pings and filters them.
        if (mCountryInventoryList != null && mInventoryDataCenterList == null) {
            getDataCenters(new CollectionCallback<InventoryDataCenter>() {
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }

                @Override
                public void onSuccess(List<InventoryDataCenter> inventoryDataCenters) {
                    mInventoryDataCenterList = inventoryDataCenters;
                    if (mInventoryDataCenterList != null) {
                        doPingProcess(mCountryInventoryList, callback);
                    } else {
                        List<Country> countries = offlineInventoryProvider.getCountriesFromInventoryCountries(mCountryInventoryList);
                        ArrayList<Country> recommendations = new ArrayList<>(countries);
                        callback.onSuccess(recommendations);
                    }
                }
            });
        } else if (mCountryInventoryList != null) {
            doPingProcess(mCountryInventoryList, callback);
        }
    }


    public void getProtocols(CollectionCallback<Protocol> callback) {
        if (mProtocolList == null) {
            if (atomRepository != null) {
                getRemoteProtocols(callback);
            } else {
                // Repository not injected yet; retry after a delay
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> loadRemoteProtocols(callback), 2000);
                } catch (Exception e) {
                }
            }
        } else {
            callback.onSuccess(new ArrayList<>(mProtocolList));
        }
    }

    boolean isAndroidSupportedProtocol(String protocolId) {
        // In JUnit every protocol passes. Otherwise only UDP and TCP, ignoring case, pass. For
        // example, "udp" is true, while "IKEV", "" and null are false.
        if (Common.isJUnitTest()) {
            return true;
        }
        if (!TextUtils.isEmpty(protocolId)) {
            return protocolId.equalsIgnoreCase("UDP") || protocolId.equalsIgnoreCase("TCP");
        }
        return false;
    }

    List<Country> getPhysicalCountryList(List<Country> countries) {
        // Keeps countries whose isVirtual is false; input order is preserved.
        return Linq.stream(countries).where(country -> isNotVirtual(country)).toList();
    }

      List<Country> getVirtualCountryList(List<Country> countries) {
        return Linq.stream(countries).where(Country::isVirtual).toList();
    }

    private static boolean isCountryMatchingProperties(VPNProperties properties, Country country) {
        boolean isMatch = false;
        // The check is exact and case-sensitive, unlike the country matchers below, which ignore
        // case.
        if (country == null || properties.getCity().getCountry() == null) {
            return isMatch;
        }
        isMatch = country.getCountry().equals(properties.getCity().getCountry());
        return isMatch;
    }

    private static boolean matchesServerProtocol(Server server, Protocol protocol) {
        // Ignores case, unlike the InventoryProtocol overload, which compares exactly.
        return protocol.getProtocol().equalsIgnoreCase(server.getProtocol());
    }

    private static boolean isIkevProtocol(Protocol protocol) {
        return protocol.getProtocol().equalsIgnoreCase("IKEV");
    }

    /**
     * Pings all data centers when the network comes back while disconnected and optimization applies.
     *
     * @param isConnected
     */
    @Override
    public void onInternetConnectivityChanged(final boolean isConnected) {
        // Pings only on a regained connection while disconnected. A positive interval whose time
        // has passed pings at once. Otherwise it pings only when the request asked for
        // optimization and the remote config enables it. For example, with a 300 s interval, 400 s
        // since the last ping pings, while 200 s pings only under those two conditions.
        boolean useOptimization = false;
        double optimizationIntervalTime = -1;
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
            double timeSinceLastPing = Common.getTimesDifferenceInDouble(lastSuccessfulPingTime, Common.getCurrentTime(Calendar.getInstance()));
            if (optimizationIntervalTime > 0 && timeSinceLastPing >= optimizationIntervalTime && getCurrentVpnStatus(appInstance).equalsIgnoreCase("DISCONNECTED")) {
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

    // Stores the data centers, then pings them until one ping has succeeded. Errors leave the
    // cache null for the next populateInventoryFromAPI.
    void populateDataCenters() {
        getDataCenters(new CollectionCallback<InventoryDataCenter>() {
            @Override
            public void onSuccess(List<InventoryDataCenter> collection) {
                mInventoryDataCenterList = collection;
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

    // The empty callbacks are enough because getRemoteSmartConnect caches the list itself; this
    // method only triggers the fetch.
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

    // getRemoteCountries caches countries and the smart-dialing list, so only the fetch is needed
    // here.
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

    // getRemoteCities caches both city lists itself.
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

    // getRemoteAcknowledgmentServers caches the list itself.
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

    // getRemoteChannels caches both channel lists itself.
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
        // A connected session that could not browse is dropped and redialed after 5000 ms: with
        // the next queued server under 5097 if any remain, otherwise by full connect, which
        // requires a PSK or else gives 5014. Otherwise a disconnected manager reconnects according
        // to the last stack, and a connected one fails with 5043.
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);
        if (getConnectionDetails().isLastConnectionWasUTB() && isVPNAlreadyConnected(context)) {
            isLastConnectionWasUTB = true;
            if (mServerQueue != null && !mServerQueue.isEmpty()) {

                disconnectVPN(mContext);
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
                        // dialing, unless the user cancelled meanwhile.
                        if (TextUtils.isEmpty(vpnProperties.getPSK()) && !mIsCancel) {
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
                mIsCancel = false;
                // strongSwan with known properties runs the normal validated connect, and the
                // internet check result goes to onInternetChecked, which reads the vpnProperties
                // field.
                if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN") && vpnProperties != null) {

                    try {

                        validate();
                        if (vpnProperties.doCheckInternetConnectivity) {

                            if (!mIsCancel) {
                                onStateChange("Waiting for usable network");
                                internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isConnected -> onInternetChecked(isConnected));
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
                                    // handled by onInternetCheckedForPskReconnect.
                                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, isConnected -> onInternetCheckedForPskReconnect(isConnected));
                                }
                            } else {
                                if (!mIsCancel)
                                    connectVPN(mContext, vpnProperties);
                            }
                        } else {
                            // Without a PSK, OpenVPN reuses the last connected profile, which
                            // needs a server name; otherwise it fails with 5062.
                            if (!TextUtils.isEmpty(ovpnProfile.mServerName)) {
                                if (!mIsCancel) {
                                    reconnectVPNFromLastConnectedProfile(mContext);
                                }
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
                    } catch (AtomValidationException e) {
                        onDialError(e, ConnectionDetails.getConnectionDetails());
                    }
                } else {
                    // Without stored properties, only a last connected profile allows a reconnect;
                    // otherwise it fails with 5062.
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
                onDialError(new AtomValidationException(5043, Errors.getErrorMessage(5043), new IllegalStateException(Errors.getErrorMessage(5043))), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    // Hook given to AtomController.mStatus in initAtomControllerListener.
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

    // Clears the current account, so the next connect reuses the cached account for this uUID or
    // generates one.
    public AtomManager setUUID(String uUID) {
        this.uUID = uUID;
        this.vpnCredentials = null;
        return this;
    }

    // Clears uUID, so validate then requires this account to be valid itself.
    public AtomManager setVPNCredentials(VPNCredentials vpnCredentials) {
        this.vpnCredentials = vpnCredentials;
        this.uUID = null;
        return this;
    }

    // Trims a country's protocols in place to UDP and TCP and keeps the country only if one
    // remains. For example, [UDP, IKEV] becomes [UDP] and is kept, while [IKEV] becomes [] and is
    // dropped.
    private boolean filterCountryProtocols(Country country) {
        if (country.getProtocols() != null)
            country.setProtocols(Linq.stream(country.getProtocols()).where(item -> isAndroidSupported(item)).toList());
        return country.getProtocols() != null && !country.getProtocols().isEmpty();
    }

    // strongSwan callback, handled only while state listeners exist. The state switch reports
    // disconnect, connecting and connected. The error switch then sends failures to tryRedialing,
    // which tries the next queued server or stops.
    @Override
    public void stateChanged(VpnStateService.State state) {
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
                    // Connecting is reported once per attempt; resetConnectionDetails and
                    // onDisconnected clear the flag.
                    if (!isConnectingCalled) {
                        onConnecting();
                        StatusListener.mLastConnectedTime = "";
                        onStateChange("Connecting");
                    }
                    break;
                case CONNECTED:
                    SharedPreferences prefs = Preferences.getDefaultSharedPreferences(mContext);
                    // A fresh connected time is stored only when this process saw the connecting
                    // phase. Otherwise, for example after an app restart, the previously stored
                    // time is used.
                    if (isConnectingCalled) {
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        mLastConnectedTime = format.format(now.getTime());
                        prefs.edit().putString("lastConnectedTime", mLastConnectedTime).apply();
                    }
                    mLastConnectedTime = prefs.getString("lastConnectedTime", mLastConnectedTime);
                    StatusListener.mLastConnectedTime = mLastConnectedTime;
                    onConnected();
                    break;
                default:
                    break;
            }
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
        if (mIkevServiceConnection != null)
            context.unbindService(mIkevServiceConnection);
    }

    // Returns an existing manager through the callback instead of building another one.
    public static synchronized void initialize(Application application, String secretKey, InitializeCallback callback)
            throws AtomValidationException {
        Preconditions.Conditions.checkNotNull(application, "application", 5073);
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();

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
        // The protocol checks run outside the try, so their own errors reach the caller unchanged.
        // Inside, an empty smart connect list or any failure becomes 5096. Before initialize the
        // answer is false.
        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
        Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
        if (sInstance == null) {
            return false;
        } else {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, protocol);
            try {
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

    // Used by reconnect and reads the vpnProperties field. The result is ignored after a cancel.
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

    // Unlike the two-argument form, vpnState is left alone and validation errors are tracked as
    // unable-to-connect. Listener callbacks are optional, while analytics are still sent once per
    // listener.
    private void onDialError(AtomException e, ConnectionDetails connectionDetails, boolean isOnDialErrorNeedToCall) {
        for (VPNStateListener listener : mVpnStateListeners) {
            if (e.getApiError()) {
                eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", e, ConnectionDetails.getConnectionDetails());
            } else {
                eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", e, ConnectionDetails.getConnectionDetails());
            }
            if (isOnDialErrorNeedToCall)
                listener.onDialError(e, connectionDetails);
        }
    }

    // Delayed-retry target of getAllConfigurations.
    private void fetchRemoteConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {
        getRemoteConfigurations(callback);
    }

    // Setup order matters: timeTaken and the offline provider exist before anything uses them, and
    // the local file is processed on a background thread. atomInit sets sInstance and fires the
    // callback, initAtomController injects the repository, then remote data is requested. The
    // receiver, restored state and OpenVPN binding follow, and the service proxy arrives later,
    // asynchronously.
    private AtomManager(final Application application, AtomConfiguration atomConfig, InitializeCallback atomInitCallback) {
        timeTaken = new TimeTaken();

        appInstance = application;

        offlineInventoryProvider = new OfflineInventoryProvider(this);

        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                offlineInventoryProvider.processLocalFile(application, LOCAL_DATA_FILENAME);
            }
        });

        InternetAvailabilityChecker.init(application);
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();

        Common.setDeviceType(getDeviceType(application));

        if (eventListener == null) {
            // Installed only once per process, so the first manager's handleAnalyticsEvent handles
            // events for later ones too.
            eventListener = (eventName, e, details) -> handleAnalyticsEvent(eventName, e, details);
        }

        mSecretKey = atomConfig.getSecretKey();

        mApiUrls = ApiUrls.getInstance(application.getApplicationContext());
        mAtomConfiguration = atomConfig;
        setAtomConfiguration(atomConfig, mApiUrls);

        atomInit(application, atomInitCallback);
        initAtomController(application, mSecretKey);

        // A new manager has resellerId 0 at this point, so these downloads start here only if
        // something has already set it.
        if(resellerId > 0) {
            getLocalDataFromS3Url();
            getRemoteConfigFromS3();
        }
        getApiUrlsFromS3Url(application);

        LocalBroadcastManager.getInstance(application.getBaseContext()).registerReceiver(mCancelPermissionDialog,
                new IntentFilter("cancelPermission"));

        getVPNProperties();
        getConnectionDetails();

        Intent vpnService = new Intent(application, OpenVPNService.class);
        vpnService.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the OpenVPN service if needed; mOVpnService is usable only after
        // onServiceConnected.
        application.bindService(vpnService, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized void initialize(final Application application, AtomConfiguration atomConfig, final InitializeCallback atomInitCallback)
            throws AtomValidationException {
        // Each missing argument has its own code: application 5073, configuration 5067, secret key
        // 5001.
        Preconditions.Conditions.checkNotNull(application, "application", 5073);
        Preconditions.Conditions.checkNotNull(atomConfig, "atomConfig", 5067);
        Preconditions.Conditions.checkNotEmpty(atomConfig.getSecretKey(), "secretKey", 5001);
        loadNativeLib();

        if (sInstance != null) {
            if (atomInitCallback != null) {
                atomInitCallback.onInitialized(sInstance);
            }
            return;
        }
        new AtomManager(application, atomConfig, atomInitCallback);
    }

    /**
     * Builds the OpenVPN profile from the server configuration, applies credentials, protocol,
     * port, split tunneling and host, and saves it.
     */
    private void configureProfile(Context context, String profileName, Server server) {
        // Any failure is swallowed, so the profile can be left partly configured and the dial
        // continues with it.
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(server.getConfiguration().getBytes());
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new InputStreamReader(stream));
            ovpnProfile = parser.convertProfile();
            ovpnProfile.mName = profileName;
            ProfileManager vpnProfileManger = getVpnProfileManger(context);
            vpnProfileManger.addProfile(ovpnProfile);
            ovpnProfile = saveUserCredentialsInVPNProfile(context, ovpnProfile, vpnCredentials);
            Connection connection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
            connection.mUseUdp = server.getProtocol().equals("UDP");
            // Falls back to the default port of the protocol when no usable multi port is given
            if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {
                // A port of 0 or below leaves the port parsed from the configuration; only a
                // non-numeric port falls back to 53 or 80. For example, "0" keeps the configured
                // port and "x" on UDP gives 53.
                try {
                    if (Integer.parseInt(server.getPortNumber()) > 0) {
                        connection.mServerPort = server.getPortNumber();
                    }
                } catch (Exception e) {
                    connection.mServerPort = connection.mUseUdp ? "53" : "80";
                }
            } else {
                connection.mServerPort = connection.mUseUdp ? "53" : "80";
            }
            if (vpnProperties != null) {
                ovpnProfile.mAllowedAppsVpnAreDisallowed = !vpnProperties.isSplitTunnelingEnabled;
                if (vpnProperties.isSplitTunnelingEnabled) {
                    processSplitTunnelingApplications(context);
                } else {
                    ovpnProfile.mAllowedAppsVpn.clear();
                }
            }
            if (!TextUtils.isEmpty(server.getHost())) {
                connection.mServerName = server.getHost();
                ovpnProfile.mServerName = server.getHost();
                ConnectionDetails.getConnectionDetails().setDialedServer(ovpnProfile.mServerName);
            }
            // The dialed port is recorded only when the server carries a port number, but the
            // value recorded is the connection's effective port.
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                ovpnProfile.mServerPort = connection.mServerPort;
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(ovpnProfile.mServerPort));
            }
            vpnProfileManger.saveProfile(context, ovpnProfile);
            vpnProfileManger.saveProfileList(context);
        } catch (Exception e) {
        }
    }

    // Callback for the background host resolution in proceedConnection; an empty result leaves the
    // IP unset.
    private static void setServerIpIfNotEmpty(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
    }

    // Same parsing as the no-argument overload, but it reads the log through the given context.
    // VPNType holds the same strings as the literals used elsewhere.
    public String getConnectedIp(Context context) {
        if (vpnType == null) {
            return "";
        }

        if (vpnType.equals(VPNType.STRONG_SWAN)) {
            if (mIkevStateService != null && mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                return parsedIpFromLogIKev();
            }
        } else if (vpnType.equals(VPNType.OPEN_VPN)) {
            String lastLog = VpnStatus.getLastCleanLogMessage(context);
            if (lastLog != null && !TextUtils.isEmpty(lastLog)) {
                String[] logSplitter = lastLog.split(":");
                if (logSplitter.length > 1) {
                    String[] ip = logSplitter[1].split(",");
                    if (ip.length > 1) {
                        return ip[1];
                    } else {
                        return Common.getIPAddress(true);
                    }
                }
            }
        }


        return "";
    }

    // Matched by numeric id.
    private static boolean matchesInventoryCity(VPNProperties properties, InventoryCity city) {
        return city.getId() == properties.getCity().getId();
    }

    // Matched by country code, ignoring case.
    private static boolean matchesInventoryCountry(VPNProperties properties, InventoryCountry country) {
        return country.getCountry().equalsIgnoreCase(properties.getCountry().getCountry());
    }

    // Callback of the host resolution in tryRedialing. An empty IP is not stored, but the dial
    // continues either way.
    private void updateServerIpAndProfile(final Context context, final Server server, String ip) {

        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
        setServerOnVpnProfile(context, server);

    }

    // Matched by country code ignoring case, as in
    // setCountryCityChannelProtocolNameToConnectionDetails.
    private static boolean matchesCountry(VPNProperties properties, Country country) {
        return country.getCountry().equalsIgnoreCase(properties.getCountry().getCountry());
    }

    private static boolean matchesCity(VPNProperties properties, City city) {
        return city.getId() == properties.getCity().getId();
    }

    private static boolean matchesChannel(VPNProperties properties, Channel channel) {
        return channel.getId() == properties.getChannel().getId();
    }

    // Delayed-retry target of getAcknowledgementServers.
    private void fetchAcknowledgmentServers(CollectionCallback callback) {
        getRemoteAcknowledgmentServers(callback);
    }

    // Continuation of connect's internet check. The check duration is recorded, and no internet
    // gives 5041 as a validation error. A cancelled request stops silently.
    private void onInternetChecked(VPNProperties properties, boolean isInternetAvailable) {
        if (!mIsCancel) {
            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
            if (isInternetAvailable) {
                connectVPN(mContext, properties);
            } else {
                timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    // Exact, case-sensitive slug comparison.
    private static boolean matchesServerProtocol(Server server, InventoryProtocol protocol) {
        return protocol.getProtocol().equals(server.getProtocol());
    }

    private static boolean matchesInventoryProtocol(InventoryProtocol protocol, InventoryProtocol candidate) {
        return candidate.getProtocol().equals(protocol.getProtocol());
    }

    private static boolean matchesProtocol(Server server, Protocol filterableProtocol) {
        return filterableProtocol.getProtocol().equals(server.getProtocol());
    }

    private boolean isVpnPropertiesProtocol(InventoryProtocol protocol) {
        // Requires vpnProperties and its protocol, as validate ensures before calling it.
        return protocol.getProtocol().equals(vpnProperties.getProtocol().getProtocol());
    }

    private boolean isAndroidSupported(Protocol protocol) {
        return (protocol != null) && (isAndroidSupportedProtocol(protocol.getProtocol()));
    }

    // Callback of the host resolution in dialVpnUsingServers, with the same behavior as
    // updateServerIpAndProfile.
    private void applyServerIpAndProfile(final Context context, final Server server, String ip) {

        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
        setServerOnVpnProfile(context, server);

    }

    private static boolean isNotVirtual(Country country) {
        return !country.isVirtual();
    }

    // True when the inventory protocol is multi-port and equals the primary, secondary or tertiary
    // requested protocol. For example, inventory UDP with isMultiPort 1 and a secondary of UDP
    // sets the flag to "1".
    private boolean checkMultiPortProtocol(VPNProperties properties, InventoryProtocol protocol) {
        if ((protocol.isMultiPort() == 1) && (((properties.getProtocol() != null) && (protocol.getProtocol().equals(properties.getProtocol().getProtocol())))
                || ((properties.getSecondaryProtocol() != null) && (protocol.getProtocol().equals(properties.getSecondaryProtocol().getProtocol())))
                || ((properties.getTertiaryProtocol() != null) && (protocol.getProtocol().equals(properties.getTertiaryProtocol().getProtocol()))))) {
            setIsMultiPortEnabledFromProtocol("" + protocol.isMultiPort());
            return true;
        }
        return false;
    }

    private static boolean matchesConfiguredInventoryProtocol(Protocol protocol, InventoryProtocolConfiguration configuration) {
        return configuration.getProtocol().equals(protocol.getProtocol());
    }

    // Exact comparison with the country code used as the distance map key.
    private static boolean matchesEntryKey(Map.Entry entry, Country country) {
        return country.getCountry().equals(entry.getKey());
    }


    // Phase durations of the current connect, computed with Common.getTimesDifferenceInDouble and
    // passed with every analytics event.
    class TimeTaken {
        double timeTakenToBuildServerQueue;
        double timeTakenToCheckInternet;
        double timeTakenToValidateHost;
        double timeTakenToOptimize;
        double timeTakenToMultiPortScan;

        void setTimeTakenToBuildServerQueue(double timeTakenToBuildServerQueue) {
            this.timeTakenToBuildServerQueue = timeTakenToBuildServerQueue;
        }

        double getTimeTakenToBuildServerQueue() {
            return timeTakenToBuildServerQueue;
        }

        void setTimeTakenToCheckInternet(double timeTakenToCheckInternet) {
            this.timeTakenToCheckInternet = timeTakenToCheckInternet;
        }

        double getTimeTakenToCheckInternet() {
            return timeTakenToCheckInternet;
        }

        void setTimeTakenToValidateHost(double timeTakenToValidateHost) {
            this.timeTakenToValidateHost = timeTakenToValidateHost;
        }

        double getTimeTakenToValidateHost() {
            return timeTakenToValidateHost;
        }

        void setTimeTakenToOptimize(double timeTakenToOptimize) {
            this.timeTakenToOptimize = timeTakenToOptimize;
        }

        double getTimeTakenToOptimize() {
            return timeTakenToOptimize;
        }

        void setTimeTakenToMultiPortScan(double timeTakenToMultiPortScan) {
            this.timeTakenToMultiPortScan = timeTakenToMultiPortScan;
        }

        double getTimeTakenToMultiPortScan() {
            return timeTakenToMultiPortScan;
        }
    }

    // Source-only constants that must match the literal vpnType strings used throughout the
    // manager.
    @Retention(RetentionPolicy.SOURCE)
    @interface VPNType {
        String OPEN_VPN = "OPEN_VPN";
        String STRONG_SWAN = "STRONG_SWAN";
    }

    // The three values getCurrentVpnStatus returns.
    @Retention(RetentionPolicy.SOURCE)
    public @interface VPNStatus {
        String CONNECTED = "CONNECTED";
        String CONNECTING = "CONNECTING";
        String DISCONNECTED = "DISCONNECTED";
    }
}
