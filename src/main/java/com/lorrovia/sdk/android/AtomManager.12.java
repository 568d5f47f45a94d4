package com.lorrovia.sdk.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.silencedut.taskscheduler.TaskScheduler;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener ,InternetConnectivityListener {
    private static Application appInstance;
    private static EventListener eventListener;
    private static AtomConfiguration mAtomConfiguration;
    private static AtomManager sInstance;
    private String internetCheckTime;
    private Context mContext;
    private VpnStateService mIkevStateService;
    private boolean mIsCancel;
    private IOpenVPNServiceInternal mOVpnService;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private int resellerId;
    private VPNCredentials vpnCredentials;
    private VPNProperties vpnProperties;
    private String vpnType;
    final String LOCAL_DATA_FILENAME = "localdata.json";
    final String REMOTE_CONFIG_FILENAME = "remoteconfig.json";
    private String lastSessionId = "";
    private long lastTimeInMs = 0L;
    private VpnType mVpnType = VpnType.IKEV2_EAP;
    private String connectedTime = "";
    private int updScannedPort = 53;
    /**
     * Holds the multi-port flag as text, "0" by default; checkMultiPortProtocol sets it to "1".
     */
    private String isMultiPortEnabledFromProtocol = "0"; // use to detect that given protocol is multi port protocol
    private HashMap<String, VPNCredentials> credentialsHashMap = new HashMap<>();
    private Handler mHandler = new Handler();
    private boolean isUserGenerationNeeded = false;
    private ServiceConnection mConnection;
    private final ServiceConnection mIkevServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
            mIkevStateService = binder.getService();
            mIkevStateService.registerListener(AtomManager.this);
            // If the service is already CONNECTED when bound, onConnected is raised here, because
            // the listener registered above would not report that earlier transition.
            switch (mIkevStateService.getState()) {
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
    private BroadcastReceiver mCancelPermissionDialog;
    private TimeTaken timeTaken;
    OfflineInventoryProvider offlineInventoryProvider;
    InternetAvailabilityChecker mInternetAvailabilityChecker;
    private String mSecretKey;
    private ApiUrls mApiUrls;

    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }

    private AtomManager(final Application application, AtomConfiguration atomConfig, InitializeCallback atomInitCallback) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mOVpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mOVpnService = null;
            }
        };
        mCancelPermissionDialog = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any "cancelPermission" local broadcast is treated as a user-cancelled
                // disconnect.
                onDisconnected(true);
            }
        };
        timeTaken = new TimeTaken();

        appInstance = application;

        offlineInventoryProvider = new OfflineInventoryProvider(this);

        // The bundled local data is parsed on a TaskScheduler task, so the constructor returns
        // before that inventory is available.
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                offlineInventoryProvider.processLocalFile(application, LOCAL_DATA_FILENAME);
            }
        });

        InternetAvailabilityChecker.init(application);
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();

        Common.setDeviceType(getDeviceType(application));

        // The field is static and only filled when empty, so a listener already present is kept.
        // The default forwards events to handleAnalyticsEvent.
        if (eventListener == null) {
            eventListener = (s, e, details) -> handleAnalyticsEvent(s, e, details);
        }

        mSecretKey = atomConfig.getSecretKey();

        mApiUrls = ApiUrls.getInstance(application.getApplicationContext());
        mAtomConfiguration = atomConfig;
        setAtomConfiguration(atomConfig, mApiUrls);

        atomInit(application, atomInitCallback);
        initAtomController(application, mSecretKey);

        // This reads resellerId after atomInit and initAtomController have run. If neither sets it
        // above 0, the local data and remote config downloads are skipped.
        if(resellerId > 0) {
            getLocalDataFromS3Url();
            getRemoteConfigFromS3();
        }
        getApiUrlsFromS3Url(application);

        LocalBroadcastManager.getInstance(application.getBaseContext()).registerReceiver(mCancelPermissionDialog,
                new IntentFilter("cancelPermission"));

        getVPNProperties();
        getConnectionDetails();

        // The bind is asynchronous. mOVpnService stays null until onServiceConnected runs and is
        // null again after a disconnect.
        Intent vpnService = new Intent(application, OpenVPNService.class);
        vpnService.setAction("de.blinkt.openvpn.START_SERVICE");
        application.bindService(vpnService, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized void initialize(final Application application, AtomConfiguration atomConfig, final InitializeCallback atomInitCallback)
            throws AtomValidationException {
        // These checks run on every call, even when an instance already exists, so repeated calls
        // still need a valid application, config and secret key.
        Preconditions.Conditions.checkNotNull(application, "application", 5073);
        Preconditions.Conditions.checkNotNull(atomConfig, "atomConfig", 5067);
        Preconditions.Conditions.checkNotEmpty(atomConfig.getSecretKey(), "secretKey", 5001);
        loadNativeLib();

        // A second initialization reuses the existing instance and ignores the new configuration.
        // The callback may be null.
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
    private void configureProfile(Context context, String mName, Server server) {
        // Every exception in this method is swallowed. A failure after addProfile means the
        // profile is added but saveProfile and saveProfileList never run.
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(server.getConfiguration().getBytes());
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new InputStreamReader(stream));
            ovpnProfile = parser.convertProfile();
            ovpnProfile.mName = mName;
            ProfileManager vpnProfileManger = getVpnProfileManger(context);
            vpnProfileManger.addProfile(ovpnProfile);
            ovpnProfile = saveUserCredentialsInVPNProfile(context, ovpnProfile, vpnCredentials);
            // Only the last connection entry of the parsed profile is changed; any earlier entries
            // keep the values from the configuration text.
            Connection connection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
            // The match is exact and case-sensitive, so anything other than "UDP" (including
            // "udp") selects TCP.
            connection.mUseUdp = server.getProtocol().equals("UDP");
            // Falls back to the default port of the protocol when no usable multi port is given
            if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {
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
                // With split tunneling on, the app list is the set of allowed apps. With it off,
                // the list is cleared and the flag flips. A null vpnProperties keeps the parsed
                // settings.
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
            // Runs only for a non-empty port string. It copies whatever port the connection ended
            // with into the profile and records it as the dialed port.
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                ovpnProfile.mServerPort = connection.mServerPort;
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(ovpnProfile.mServerPort));
            }
            vpnProfileManger.saveProfile(context, ovpnProfile);
            vpnProfileManger.saveProfileList(context);
        } catch (Exception e) {
        }
    }

    /**
     * An empty ip leaves any previously recorded server IP in place.
     */
    private static void setServerIpIfNotEmpty(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
    }

    public String getConnectedIp(Context context) {
        // Returns "" for a null or unrecognised type, and for StrongSwan when the state service is
        // unbound or not CONNECTED.
        if (vpnType == null) {
            return "";
        }

        if (vpnType.equals(VPNType.STRONG_SWAN)) {
            if (mIkevStateService != null && mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                String ip = parsedIpFromLogIKev();
                return ip;
            }
        } else if (vpnType.equals(VPNType.OPEN_VPN)) {
            // Takes the text after the first ':' and returns the second comma-separated field. For
            // "A:b,c" that is "c". With only one field it falls back to the device address, and
            // without a ':' it returns "".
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

    private static boolean matchesInventoryCity(VPNProperties properties, InventoryCity city) {
        return city.getId() == properties.getCity().getId();
    }

    /**
     * Country codes compare case-insensitively here, unlike matchesEntryKey, which uses exact
     * equals.
     */
    private static boolean matchesInventoryCountry(VPNProperties properties, InventoryCountry country) {
        return country.getCountry().equalsIgnoreCase(properties.getCountry().getCountry());
    }

    /**
     * An empty ip keeps the previously recorded server IP, but the profile is still updated for
     * the server.
     */
    private void updateServerIpAndProfile(final Context context, final Server server, String ip) {

        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
        setServerOnVpnProfile(context, server);

    }

    private static boolean matchesCountry(VPNProperties properties, Country country) {
        return country.getCountry().equalsIgnoreCase(properties.getCountry().getCountry());
    }

    private static boolean matchesCity(VPNProperties properties, City city) {
        return city.getId() == properties.getCity().getId();
    }

    private static boolean matchesChannel(VPNProperties properties, Channel it) {
        return it.getId() == properties.getChannel().getId();
    }

    private void fetchAcknowledgmentServers(CollectionCallback callback) {
        getRemoteAcknowledgmentServers(callback);
    }

    private void onInternetChecked(VPNProperties properties, boolean isInternetAvailable) {
        // Results that arrive after a cancel are dropped, so neither a connect nor an error is
        // raised.
        if (!mIsCancel) {
            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
            if (isInternetAvailable) {
                connectVPN(mContext, properties);
            } else {
                timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                // A failed internet check is reported as error 5041, wrapping a ConnectException.
                onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    private static boolean matchesServerProtocol(Server server, InventoryProtocol protocol) {
        return protocol.getProtocol().equals(server.getProtocol());
    }

    private static boolean matchesInventoryProtocol(InventoryProtocol next, InventoryProtocol it) {
        return it.getProtocol().equals(next.getProtocol());
    }

    private static boolean matchesProtocol(Server ds, Protocol filterableProtocol) {
        return filterableProtocol.getProtocol().equals(ds.getProtocol());
    }

    /**
     * Requires vpnProperties and its primary protocol to be set.
     */
    private boolean isVpnPropertiesProtocol(InventoryProtocol protocol) {
        return protocol.getProtocol().equals(vpnProperties.getProtocol().getProtocol());
    }

    /**
     * A null protocol counts as unsupported.
     */
    private boolean isAndroidSupported(Protocol protocol) {
        return (protocol != null) && (isAndroidSupportedProtocol(protocol.getProtocol()));
    }

    private void applyServerIpAndProfile(final Context context, final Server server, String ip) {

        if (!TextUtils.isEmpty(ip)) {
            ConnectionDetails.getConnectionDetails().setServerIP(ip);
        }
        setServerOnVpnProfile(context, server);

    }

    private static boolean isNotVirtual(Country country) {
        return !country.isVirtual();
    }

    /**
     * True only for a multi-port protocol (value 1) matching the primary, secondary or tertiary
     * protocol. As a side effect it records the flag as the string "1"; a false result leaves the
     * flag unchanged.
     */
    private boolean checkMultiPortProtocol(VPNProperties properties, InventoryProtocol protocol) {
        if ((protocol.isMultiPort() == 1) && (((properties.getProtocol() != null) && (protocol.getProtocol().equals(properties.getProtocol().getProtocol())))
                || ((properties.getSecondaryProtocol() != null) && (protocol.getProtocol().equals(properties.getSecondaryProtocol().getProtocol())))
                || ((properties.getTertiaryProtocol() != null) && (protocol.getProtocol().equals(properties.getTertiaryProtocol().getProtocol()))))) {
            setIsMultiPortEnabledFromProtocol("" + protocol.isMultiPort());
            return true;
        }
        return false;
    }

    private static boolean matchesConfiguredInventoryProtocol(Protocol e, InventoryProtocolConfiguration it) {
        return it.getProtocol().equals(e.getProtocol());
    }

    /**
     * Exact, case-sensitive comparison of the country code with the map key.
     */
    private static boolean matchesEntryKey(Map.Entry entry, Country country) {
        return country.getCountry().equals(entry.getKey());
    }


    /**
     * Per-phase durations of a connection attempt, each computed with
     * Common.getTimesDifferenceInDouble.
     */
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

    /**
     * Source retention only: the values are plain strings, compared with equals against vpnType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface VPNType {
        String OPEN_VPN = "OPEN_VPN";
        String STRONG_SWAN = "STRONG_SWAN";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VPNStatus {
        String CONNECTED = "CONNECTED";
        String CONNECTING = "CONNECTING";
        String DISCONNECTED = "DISCONNECTED";
    }
}
