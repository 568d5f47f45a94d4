package com.lorrovia.sdk.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    // These values are compared without case against the current VPN type when choosing the
    // reconnect path.
    private static final String KEY_OPEN_VPN = "OPEN_VPN";
    private static final String KEY_STRONGSWAN = "STRONG_SWAN";

    private static AtomManager sInstance;
    private Context mContext;
    // The listener lists are static and shared by every instance. Each name list holds the class
    // names used by the matching remove method.
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<>();
    private static List<String> mVpnStateListenerObjectNames = new ArrayList<>();
    private static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private static List<String> mConnectedLocationListenerObjectNames = new ArrayList<>();
    private String mSecretKey;
    private ApiUrls mApiUrls;
    private boolean isConnectingCalled;
    private int resellerId;

    List<Country> mCountryList;
    List<City> mCityList;
    List<Channel> mChannelList;
    List<Protocol> mProtocolList;
    private String mLastDialedHostServerType;
    private String mLastDialedHostMethod;
    private String mLastDialedHost;
    private Protocol mLastDialedProtocol;

    @Inject
    AtomRepository atomRepository;
    private boolean mIsCancel;
    private TimeTaken timeTaken;
    private static EventListener eventListener;
    private VPNCredentials vpnCredentials;
    private VPNProperties vpnProperties;
    private String vpnType;
    private boolean isLastConnectionWasUTB;
    private int updScannedPort;

    Queue<Server> mServerQueue;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;

    private void reconnectIkevVPN(Context context) {
        try {
            // Session duration and length are zeroed so the reconnected session is timed from
            // scratch.
            ConnectionDetails.getConnectionDetails().setReconnecting(true);
            ConnectionDetails.getConnectionDetails().setSessionDuration(0);
            ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
            Intent intent = new Intent(context, LaunchIkevVpn.class);
            // The activity is started from a plain Context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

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
            // The start time is stamped before dispatch so connect timing covers both protocol
            // paths.
            StatusListener.mConnectToServerStartTime = Common.getCurrentTime(Calendar.getInstance());
            // Any type other than STRONG_SWAN, compared without case, takes the OpenVPN path.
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

    private void reconnectVPNFromLastConnectedProfile(Context context) {
        try {
            // A missing profile or server name is reported as error 5062 to the dial-error
            // handler. It is also posted to the API when the repository is available.
            de.blinkt.openvpn.VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(context);
            if (vpnProfile != null && vpnProfile.mServerName != null) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                setConnectionDetailsFromProfile(vpnProfile);
                // The details above are still updated when the dial was cancelled; only the launch
                // is skipped.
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
        // The same callback is added only once, using the list's equals check; the context
        // argument is not read.
        if (!mVpnStateListeners.contains(callback)) {
            mVpnStateListeners.add(callback);
        }
    }

    private void remoteValidationForDedicatedIp(Callback<VerifyHost> callback) {
        // Nothing is requested and the callback is never called when the repository has not been
        // injected.
        if (atomRepository != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sUsername", vpnCredentials.getUsername());
            params.put("sHost", vpnProperties.dedicatedHostName);
            // The protocol slug is sent only when a protocol is selected.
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
                    // A null result reaches neither onSuccess nor onError.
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
        if (connectedLocationListener != null) {
            String objectName = connectedLocationListener.getClass().getName();
            // Removal is keyed on the listener's class name, so only listeners whose class name is
            // in the name list are removed. One removal clears the name even if other listeners of
            // the same class remain registered.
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
            // so this check does not remove them.
            if (mVpnStateListenerObjectNames.contains(objectName)) {
                mVpnStateListenerObjectNames.remove(objectName);
                mVpnStateListeners.remove(VPNStateListener);
            }
        }
    }

    private void resetConnectionDetails(VPNProperties vpnProperties) {
        Common.saveBoolean(mContext, "notification_disconnect", false);
        Common.saveBoolean(mContext, "disconnect_event_sent", false);
        // The shared ConnectionDetails is replaced here, so every field set before this line would
        // be lost; all per-session values must be written after it.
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
        // This overrides the false set a few lines up, so a fresh session starts out marked as
        // reconnecting whenever the last connection was UTB; keep this line after the earlier
        // setReconnecting call.
        ConnectionDetails.getConnectionDetails().setReconnecting(isLastConnectionWasUTB);
        // The internet-check time is kept when the check is enabled, since it may already be
        // measured for this attempt; the other two timings always start from zero.
        if (!vpnProperties.doCheckInternetConnectivity)
            timeTaken.setTimeTakenToCheckInternet(0.0);
        timeTaken.setTimeTakenToBuildServerQueue(0.0);
        timeTaken.setTimeTakenToValidateHost(0.0);
    }

    private void resetServerQueue() {
        // A new empty queue drops any servers left from a previous dial.
        mServerQueue = new LinkedList<>();
    }

    private boolean runningOnAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the UI mode service exists and reports television mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private de.blinkt.openvpn.VpnProfile saveUserCredentialsInVPNProfile(Context context, de.blinkt.openvpn.VpnProfile vpnProfile, VPNCredentials vpnCredentials) {
        // Credentials are written and the profile saved only when both arguments are non-null. The
        // same profile object is always returned, or null if it was null.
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
        // When persisting is off, the stored copy is cleared only if one exists, which avoids a
        // needless write.
        if (atomConfiguration.isPersistVPNDetails())
            Common.saveData(mContext, "VPNProperties", Common.getJSONByXStream(vpnProperties));
        else if (Common.getSaveData(mContext, "VPNProperties") != null) {
            Common.saveData(mContext, "VPNProperties", null);
        }
    }

    private void setAtomConfiguration(AtomConfiguration atomConfiguration, ApiUrls apiUrlModel) {
        String activeUrl = Common.getSaveData(mContext, "last_success_url");
        // The last successful URL replaces the active URL only when one was saved. Null
        // configuration or URL arguments keep the values already held.
        if (!TextUtils.isEmpty(activeUrl)) {
            this.activeUrl = activeUrl;
        }
        if (atomConfiguration != null)
            this.atomConfig = atomConfiguration;
        if (apiUrlModel != null)
            this.apiUrlModel = apiUrlModel;
    }

    private ConnectionDetails setConnectionDetails(Server mServer, VPNProperties vpnProperties) {
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        // With a protocol list and a server, only a matching protocol updates the details, the
        // last dialed protocol and vpnType. If nothing matches, the values from before are left as
        // they were.
        if (mProtocolList != null && mServer != null) {
            Protocol protocol = (Protocol) Linq.stream(this.mProtocolList).where(x -> matchesServerProtocol(mServer, x)).firstOrNull();
            if (protocol != null) {
                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                setLastDialedProtocol(protocol);
                vpnType = getVPNType(protocol.getProtocol());
            }
        } else {
            // Without a protocol list or a server, a protocol is built from the server's name.
            // With no server it stays empty and vpnType comes from a null protocol name.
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

            // Filtering counts as enabled only when a server filter is present and its NAS
            // identifier is not empty.
            if (vpnProperties.getServerFilter() != null && !vpnProperties.getServerFilter().getNasIdentifier().isEmpty()) {
                ConnectionDetails.getConnectionDetails().setFilterType(vpnProperties.getServerFilter().getFilterType());
                ConnectionDetails.getConnectionDetails().setFilterEnabled(true);
            } else {
                ConnectionDetails.getConnectionDetails().setFilterEnabled(false);
            }
            // Only the "DC" speed-test method, compared without case, marks the dial as optimized.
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
            // A non-numeric port makes parseInt throw. In the reconnect path that exception is
            // caught and printed, and launchVPN is then skipped.
            if (!TextUtils.isEmpty(vpnProfile.mServerPort))
                connectionDetails.setDialedPort(Integer.parseInt(vpnProfile.mServerPort));
        }
    }

    // Country, city and channel are checked in that order, so the recommended protocol and its
    // "dialed with recommended" flag from the last match win: channel over city over country.
    private void setCountryCityChannelProtocolNameToConnectionDetails(VPNProperties vpnProperties) {

        if (vpnProperties.getCountry() != null) {
            ConnectionDetails.getConnectionDetails().setCountry(vpnProperties.getCountry().getName());
            Country country = (Country) Linq.stream(mCountryList).where(x -> matchesCountry(vpnProperties, x)).firstOrNull();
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
            City city = (City) Linq.stream(mCityList).where(x -> matchesCity(vpnProperties, x)).firstOrNull();
            if (city != null && city.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(city.getRecommendedProtocol());
                if (city.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(true);
                else
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(false);
            }
            // When the city names a country, a matching non-empty country name overwrites the one
            // set from the country selection.
            if (vpnProperties.getCity().getCountry() != null) {
                Country country = (Country) Linq.stream(mCountryList).where(x -> isCountryMatchingProperties(vpnProperties, x)).firstOrNull();
                if (country != null && !TextUtils.isEmpty(country.getName()))
                    ConnectionDetails.getConnectionDetails().setCountry(country.getName());
            }

        }
        if (vpnProperties.getChannel() != null) {
            ConnectionDetails.getConnectionDetails().setChannel(vpnProperties.getChannel());
            Channel channel = (Channel) Linq.stream(mChannelList).where(x -> matchesChannel(vpnProperties, x)).firstOrNull();
            if (channel != null && channel.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(channel.getRecommendedProtocol());
                if (channel.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(true);
                else
                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(false);
            }
        }
        // The selected protocol is written last, so it replaces any protocol stored earlier for
        // this connection.
        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
        }
    }

    private void setLastDialedProtocol(Protocol mLastDialedProtocol) {
        this.mLastDialedProtocol = mLastDialedProtocol;
    }

    private void setServerOnVpnProfile(Context context, Server mServer) {
        // The multiport path is used only when the server reports multiport 1 and is an OpenVPN
        // protocol; every other server is dialed on its own port.
        if (mServer.getMultiPort() == 1 && isOVPNProtocol(mServer)) {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(true);
            // The connect analytics event is sent only on the first attempt, so retries are not
            // counted again.
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
            }
            // A UDP port found by an earlier scan (greater than zero) replaces the server's port
            // and skips the multiport port selection.
            if (updScannedPort > 0 && mServer.getProtocol().equalsIgnoreCase("UDP")) {
                mServer.setPortNumber(String.valueOf(updScannedPort));
                if (!TextUtils.isEmpty(mServer.getPortNumber()))
                    ConnectionDetails.getConnectionDetails().setDialedPort(updScannedPort);
                setupPropertiesToVpnProfile(context, mServer);
            } else
                setupPropertiesToVpnProfileWithMultiPort(context, mServer, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
        } else {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(false);
            if (!TextUtils.isEmpty(mServer.getPortNumber()))
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(mServer.getPortNumber()));
            // IKEV dials record port 0, replacing any port parsed just above.
            if (mServer.getProtocol() != null && mServer.getProtocol().equals("IKEV"))
                ConnectionDetails.getConnectionDetails().setDialedPort(0);
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null, ConnectionDetails.getConnectionDetails());
            }
            setupPropertiesToVpnProfile(context, mServer);
        }
    }

    private void setupPropertiesForDedicatedIp() {
        // vpnType changes only when the selected protocol has a protocol name; otherwise the
        // previous type is kept.
        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            if (vpnProperties.getProtocol().getProtocol() != null)
                vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
            setLastDialedProtocol(vpnProperties.getProtocol());
        }
        // For a dedicated IP the host comes from the properties and no server-finding method
        // applies, so the method is left empty.
        mLastDialedHostServerType = vpnProperties.getServerType();
        mLastDialedHost = vpnProperties.getDedicatedHostName();
        mLastDialedHostMethod = "";
    }

}
