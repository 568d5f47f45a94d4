package com.lorrovia.sdk.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.google.gson.internal.LinkedHashTreeMap;
import com.silencedut.taskscheduler.Task;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    /**
     * These listener lists are static and shared by all instances. They are handed to
     * AtomController.mStatus during init.
     */
    private static List<VPNStateListener> mVpnStateListeners = new ArrayList<>();
    private static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private static AtomManager sInstance;
    private static EventListener eventListener;

    private static String PROFILE_NAME = "Atom";

    static String atomState;
    public static boolean isConnectedEventSent = false;

    /**
     * True between a connect event and the matching connected or cancelled event.
     */
    private static boolean isConnectEventSent = false;

    private AtomController atomController;
    @Inject
    AtomRepository atomRepository;
    private ApiUrls mApiUrls;
    private int resellerId;
    private Context mContext;
    private String mSecretKey;

    private String connectedTime;

    private String lastMPKey;

    private List<Country> mCountriesForSmartDialingList;
    List<InventoryCountry> mCountryInventoryList;
    List<Country> mCountryList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<Protocol> mProtocolList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    OfflineInventoryProvider offlineInventoryProvider;


    private void getRemoteConfigFromS3() {
       if (getRemoteConfigUrl() != null) {
           if (atomRepository != null) {
               atomRepository.getRemoteConfig(getRemoteConfigUrl(), new Callback() {
                   @Override
                   public void onSuccess(Object object) {
                       if (object != null) {
                           // The raw object goes through a JSON round trip via LinkedHashTreeMap
                           // to become a typed RemoteConfigResponse.
                           final RemoteConfigResponse response = Common.getObjectFromGSON(Common.getJSON(object, LinkedHashTreeMap.class), RemoteConfigResponse.class);

                           // The response is serialized back to JSON and checked before anything
                           // is written. If the check fails, the existing remoteconfig.json is
                           // left untouched.
                           if (!offlineInventoryProvider.isJsonDeSerialized(Common.getJSON(response), "remoteconfig.json")) {
                               return;
                           }

                           // The file write happens in the background. doInBackground returns null
                           // on any exception, so the config is repopulated only after a
                           // successful write.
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

    private String getRemoteConfigUrl() {
        // The reseller id is appended as a suffix: id 42 gives a file name ending in "_42.json". A
        // non-positive id gives an empty string.
        return (resellerId > 0) ? "https://config.example/android/3.3.0/remoteconfig".concat("_").concat(String.valueOf(resellerId)).concat(".json") : "";
    }

    /**
     * Get all OpenVPN configurations
     */
    private void getRemoteConfigurations(final CollectionCallback<InventoryOvpnConfiguration> callback) {

        if (atomRepository != null) {
            atomRepository.getAllConfigurations(mApiUrls.getInventory_getConfiguration(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    // A null body calls neither success nor error on the caller's callback.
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

                                // hasSupportedProtocols replaces each country's protocol list with
                                // its filtered list. Because toList runs it here, the smart
                                // dialing list built from the same country objects on the next
                                // line already sees the filtered protocols. That list still
                                // includes countries whose protocol list ended up empty.
                                List<Country> countriesToShow = Linq.stream(countries).where(country -> hasSupportedProtocols(country)).toList();

                                mCountriesForSmartDialingList = getSmartCountriesListFromCountries(countries);
                                mCountryList = countriesToShow;

                                // The caller gets a copy, so changing it does not alter
                                // mCountryList.
                                List<Country> countryList = new ArrayList<>(mCountryList);
                                callback.onSuccess(countryList);
                            }
                        }

                        private static boolean hasSupportedProtocols(Country country) {
                            // For example, protocols UDP, TCP and L2TP become UDP and TCP. A
                            // country with only unsupported protocols is then dropped.
                            country.setProtocols(Linq.stream(country.getProtocols()).where(protocol -> isSupportedProtocol(protocol)).toList());
                            if (country.getProtocols() != null) {
                                return !country.getProtocols().isEmpty();
                            }

                            return false;
                        }

                        private static boolean isSupportedProtocol(Protocol protocol) {
                            // Matching is exact and case-sensitive.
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

    private List<Country> getSmartCountriesListFromCountries(List<Country> countries) {
        if (countries != null) {
            return  Linq.stream(countries).where(Country::isSmartDialingSupported).toList();
        }

        return null;
    }

    private List<Country> getSmartCountriesListFromCountryWithDataCenter(List<Country> countries) {
        if (countries != null) {

            List<Country> smartCountries = Linq.stream(countries).where(Country::isSmartDialingSupported).toList();
            return  Linq.stream(smartCountries).where(country -> filterCountryProtocols(country)).toList();
        }

        return new ArrayList<>();
    }

    /**
     * IKEV maps to STRONG_SWAN. Every other value, including null, maps to OPEN_VPN.
     */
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
        // Once loaded, later calls get a copy of the cached list with no network request.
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
            callback.onSuccess(new ArrayList<>(mSmartConnectInventoryList));
        }
    }

    private void retrySmartConnect(CollectionCallback callback) {
        getRemoteSmartConnect(callback);
    }

    /**
     * Get all Android supported protocols
     */
    private void getRemoteProtocols(final CollectionCallback<Protocol> callback) {

        if (atomRepository != null) {
            atomRepository.getProtocols(mApiUrls.getInventory_getProtocols(), mApiUrls.getAuthAccessToken(), mSecretKey, "android", new CollectionCallback<InventoryProtocol>() {
                @Override
                public void onSuccess(List<InventoryProtocol> inventoryProtocolList) {

                    // Null and non-Android protocols are removed before the list is cached.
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
                    // Network errors are reported through onError here, not onNetworkError.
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
                    // Network errors are reported through onError here as well.
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * Order matters: listeners are wired before injection sets atomRepository. An access token is
     * requested only if a previous successful URL was saved.
     */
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
        // Unable-to-connect reports are routed to redialAfterError with the base context captured
        // here.
        AtomController.mStatus.setUnableToConnectListener((e, details) -> redialAfterError(context, e, details));
        AtomController.mStatus.setAnalyticsEventListener(eventListener);
    }

    @Deprecated
    public static synchronized AtomManager initialize(Application application, String secretKey) throws AtomException {
        // An empty secret key is rejected with code 5001 before the native library is loaded or an
        // instance is built.
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();
        return new AtomManager(application, new AtomConfiguration.Builder(secretKey).build(), null);
    }

    /**
     * Initialize MixPanel manager
     */
    private void initializeMP(Application application) {
        try {
            // The key is kept in lastMPKey. Any failure here is printed and does not stop
            // initialization.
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
        // Only UDP and TCP count as OpenVPN here. A null server gives false.
        return server != null && (server.getProtocol().equals("UDP") || server.getProtocol().equals("TCP"));
    }

    private boolean isVPNAlreadyConnected(Context context) {
        // The status text is compared case-insensitively.
        return getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED");
    }

    private boolean isProfileSet(Context context) {
        ProfileManager profileManager = getVpnProfileManger(context);
        de.blinkt.openvpn.VpnProfile vpnProfile = profileManager.getProfileByName(PROFILE_NAME);
        return vpnProfile != null;
    }

    /**
     * Tries configureProfile up to 3 times and stops at the first success. Nothing is returned, so
     * three failures pass silently.
     */
    private void isProfileWriteSuccess(Context context) {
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

    /**
     * Requires a body and a reseller id greater than 0. A null or zero id is rejected.
     */
    private boolean isValidResellerId(InventoryResponse inventoryResponse) {
        return inventoryResponse != null
                && inventoryResponse.getBody() != null
                && inventoryResponse.getBody().getResellerId() != null
                && inventoryResponse.getBody().getResellerId() > 0;
    }

    private void launchVPN(de.blinkt.openvpn.VpnProfile profile, Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(mContext, LaunchVPN.class);
            // The profile is identified to LaunchVPN by its UUID.
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            mContext.startActivity(intent);
        } catch (Exception ignored) {

        }
    }


    private static void loadNativeLib() {
        try {
            System.loadLibrary("Xyz");

        } catch (Exception ignored) {

        }
    }

    /**
     * Dispatches an analytics event by name, and unknown names are ignored. Tracking failures from
     * JSONException are swallowed, so connection details are still saved in the branches that save
     * them.
     */
    private static void onAnalyticsEventListened(@EventListener.AtomAnalyticsEvent String event, AtomException error, ConnectionDetails connectionDetails, TimeTaken timeTaken, VPNProperties vpnProperties){
        switch (event) {

            case "AnalyticsConnectEvent":
                try {

                    // Timing fields are reset to 0.0 before the connect event, so values from an
                    // earlier attempt are not reported with this one.
                    ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0.0);
                    ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0.0);
                    // Marks a connect attempt as in progress. Unable-to-connect and cancelled
                    // events are tracked only while this is true.
                    isConnectEventSent = true;
                    isConnectedEventSent = false;
                    MPAnalyticsManager.trackVpnConnectEvent(connectionDetails, timeTaken, vpnProperties);

                } catch (JSONException e) {
                }
                // Runs even when tracking threw, because it is outside the try.
                ConnectionDetails.saveConnectionDetails();
                break;

            case "AnalyticsDisconnectedEvent":
                try {

                    if (sInstance != null) {

                        // Both fields get the same difference between connectedTime, set by the
                        // connected event, and the current time.
                        ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));

                        // The saved "disconnect_event_sent" flag suppresses a repeated disconnect
                        // event.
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

                        // Locale.US keeps the formatted digits and separators independent of the
                        // device locale.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        final String sessionId = Common.getSaveData(sInstance.mContext, "session_id");

                        // end_time is written at most once per attempt, and only when a session id
                        // has been saved. isConnectedEventSent guards against a repeat connected
                        // event overwriting it.
                        if (!TextUtils.isEmpty(sessionId) && !isConnectedEventSent) {

                            Common.saveData(sInstance.mContext, "end_time", Common.getCurrentTime(Calendar.getInstance()));
                            isConnectedEventSent = true;
                        }

                        final String startTime = Common.getSaveData(sInstance.mContext, "start_time");
                        final String endTime = Common.getSaveData(sInstance.mContext, "end_time");

                        // When no connected time is available, both timings are reported as 0.0
                        // rather than left at earlier values.
                        if (sInstance.getConnectedTime(sInstance.mContext) != null) {

                            sInstance.connectedTime = dateFormat.format(sInstance.getConnectedTime(sInstance.mContext));

                            ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(Common.getTimesDifferenceInDouble(StatusListener.mConnectToServerStartTime, sInstance.connectedTime));
                            ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(Common.getTimesDifferenceInDouble(startTime, endTime));
                        } else {
                            ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0.0);
                            ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0.0);
                        }

                        MPAnalyticsManager.trackVpnConnectedEvent(connectionDetails, timeTaken, vpnProperties);
                        // Both flags are cleared once the connected event is tracked, so a later
                        // cancel or unable-to-connect event for the same attempt is not tracked.
                        isConnectEventSent = false;
                        isConnectedEventSent = false;

                    } catch (JSONException e) {
                    }


                    ConnectionDetails.saveConnectionDetails();
                }

                break;

            case "AnalyticsUnableToConnectEvent":

                if (error != null) {

                    // Validation errors and codes 5039 and 5034 are not tracked. Details are still
                    // saved for any non-null error, and a null error skips even the save.
                    if (!(error instanceof AtomValidationException) &&
                            error.getCode() != 5039 &&
                            error.getCode() != 5034) {
                        try {

                            // An unable-to-connect event is tracked only after a connect event for
                            // the same attempt.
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

                if (error != null) {

                    // Unlike unable-to-connect and unable-to-browse, this event excludes only code
                    // 5039, not 5034.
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

                    // A cancel is tracked only after a connect event. Elapsed time is measured
                    // from the saved start_time to now.
                    if (isConnectEventSent) {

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

            // Cancel-failed is tracked without any flag check and does not save connection
            // details.
            case "AnalyticsCancelFailedEvent":

                try {
                    MPAnalyticsManager.trackVpnCancelFailedEvent(connectionDetails, atomState, timeTaken, vpnProperties);
                } catch (JSONException e) {
                }
                break;

            default:
                break;
        }
    }
}
