/*
 * Turns VPN connection and API call data into JSON properties and posts them as analytics events
 * through MPValidator. It also holds the shared MixpanelAPI instance and its Context. Each tracker
 * reads a ConnectionDetails snapshot plus any AtomException, TimeTaken or VPNProperties it is
 * given. It writes EventProperties keys, adds helper blocks, stamps UTC time and date, and ends in
 * track, which strips Psk before handing the event on. getInstance should run first, since app
 * version, bundle identifier and the saved reconnect flag read the stored Context. Static fields
 * hold the operating system name, computed at class load, and the last session ids that stop three
 * event kinds repeating within a session.
 */
package com.lorrovia.sdk.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.common.Common;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These class is used to track/send all events and properties to Mixpanel
 */
class MPAnalyticsManager {

    private static final String TAG = MPAnalyticsManager.class.getSimpleName();

    /**
     * Set on every getInstance call, not just the first, so the most recent Context passed in
     * wins. getProperties reads the package name from it, and every VPN tracker reads the saved
     * "isReconnectingCalled" flag through it. It stays null until getInstance runs, and
     * setInstance leaves it untouched.
     */
    private static Context mContext;

    /**
     * Session id of the last VPN_CONNECT event that was actually posted. trackVpnConnectEvent
     * compares the next session id against it, ignoring case, and returns without posting on a
     * match. Because the field is static, the guard covers every caller for the life of the
     * process and is cleared only when a different session id arrives.
     */
    private static String previousConnectSessionId = "";
    /**
     * Same guard as previousConnectSessionId, used by trackVpnUnableToConnectEvent for
     * VPN_UNABLE_TO_CONNECT. It is independent of the other two ids, so one session can still post
     * one event of each guarded kind.
     */
    private static String previousUTCSessionId = "";
    /**
     * Guard for VPN_CONNECTION_CANCELLED in trackVPNConnectionCancelledEvent. Like the other two
     * ids, it is updated only when an event is actually posted, never when the guard returns
     * early.
     */
    private static String previousCancelledSessionId = "";

    /**
     * Created lazily by getInstance or injected by setInstance, and getMixpanelAPI hands out
     * whatever is stored here, which is null before either has run. The trackers in this class
     * never post through it directly, because track goes through MPValidator.
     */
    private static MixpanelAPI mixpanelAPI;

    /**
     * Prefix of every Event name, so VPN_CONNECT posts as "SDK_VPNConnect". It differs in case
     * from NAMESPACE_PROPERTIES, and being a compile-time constant it is folded into each
     * annotation field.
     */
    private static final String NAMESPACE_EVENT = "SDK_";
    /**
     * Prefix of every EventProperties key, so ConnectionMethod becomes "Sdk_ConnectionMethod".
     * Keys written as literals, such as "time", do not carry it.
     */
    private static final String NAMESPACE_PROPERTIES = "Sdk_";

    /**
     * Plain read of the cached field that never creates an instance, so callers must cope with
     * null until getInstance or setInstance has stored one.
     */
    static MixpanelAPI getMixpanelAPI() {
        return mixpanelAPI;
    }

    /**
     * Lazily creates the shared MixpanelAPI on the first call. Later calls ignore the token and
     * return the cached instance, but they still replace mContext, so the context passed last is
     * the one tracking uses. identify and MPValidator.build run only on that first creation, or
     * never if setInstance supplied the instance first.
     */
    static MixpanelAPI getInstance(Context context, String token) {
        mContext = context;
        if (mixpanelAPI == null) {
            mixpanelAPI = MixpanelAPI.getInstance(context, token, false);
            // Every device reports under the same literal distinct id, so identifying data travels
            // instead as event properties such as Sdk_Uuid and Sdk_Username.
            mixpanelAPI.identify("1");
            // Runs after mContext is assigned, so MPValidator is built with the same context the
            // trackers use. track later posts every event through
            // MPValidator.validateAndPostEvent.
            MPValidator.build(mContext);
        }
        return mixpanelAPI;
    }

    /**
     * Sets the Mixpanel instance to use.
     */
    static void setInstance(MixpanelAPI mixpanelAPI) {
        // Replaces the cached instance outright, so later getInstance calls skip creation,
        // identify and MPValidator.build and return this one. mContext is not touched here, which
        // leaves the context-dependent properties out until getInstance supplies a context.
        MPAnalyticsManager.mixpanelAPI = mixpanelAPI;
    }

    /**
     * Serves only as a namespace for event-name constants. Fields of an annotation type are
     * implicitly public static final, and because each is NAMESPACE_EVENT plus a literal, each is
     * a compile-time constant. SOURCE retention keeps the annotation itself out of the compiled
     * classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {
        String API_SUCCESS = NAMESPACE_EVENT + "APISuccess";
        String API_FAILURE = NAMESPACE_EVENT + "APIFailure";
        String API_ERROR = NAMESPACE_EVENT + "APIError";
        String VPN_ATTEMPT_FAILED = NAMESPACE_EVENT + "VPNAttemptFailed";
        String VPN_CONNECTION_CANCELLED = NAMESPACE_EVENT + "VPNConnectionCancelled";
        /**
         * The constant name and the posted name differ: this value is "SDK_VPNUnableToBrowse", and
         * trackVpnUnableToBrowseEvent is the method that sends it.
         */
        String VPN_UNABLE_TO_ACCESS_INTERNET = NAMESPACE_EVENT + "VPNUnableToBrowse";
        String VPN_CONNECT = NAMESPACE_EVENT + "VPNConnect";
        String VPN_CONNECTED = NAMESPACE_EVENT + "VPNConnected";
        String VPN_DISCONNECTED = NAMESPACE_EVENT + "VPNDisconnected";
        String VPN_UNABLE_TO_CONNECT = NAMESPACE_EVENT + "VPNUnableToConnect";
        String VPN_CANCEL_FAILED = NAMESPACE_EVENT + "VPNCancelFailed";
    }

    /**
     * Property keys, each NAMESPACE_PROPERTIES plus a suffix. Reports carry the string value, not
     * the Java name, and several names differ from their values. Renaming a constant therefore
     * changes nothing downstream, while editing a suffix renames the reported property.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EventProperties {
        String ConnectionMethod = NAMESPACE_PROPERTIES + "ConnectionMethod";
        String TimeTakenToGenerateUser = NAMESPACE_PROPERTIES + "TimeTakenToGenerateUser";
        String SpeedTestMethod = NAMESPACE_PROPERTIES + "SpeedTestMethod";
        String SelectedCountry = NAMESPACE_PROPERTIES + "SelectedCountry";
        /**
         * Posts as "Sdk_ServerType". Trackers fill it with getServerType(), and the VPN trackers
         * write an empty string when none is set.
         */
        String SpeedTestServerType = NAMESPACE_PROPERTIES + "ServerType";
        String SpeedTestResponse = NAMESPACE_PROPERTIES + "SpeedTestResponse";
        String SpeedTestServer1 = NAMESPACE_PROPERTIES + "SpeedTestServer_1";
        String SpeedTestServer2 = NAMESPACE_PROPERTIES + "SpeedTestServer_2";
        String SpeedTestServer3 = NAMESPACE_PROPERTIES + "SpeedTestServer_3";
        String SpeedTestServerCode = NAMESPACE_PROPERTIES + "SpeedTestServerCode";
        /**
         * Posts as "Sdk_TotalTimeTakenToFindFastestServer", even though the constant name drops
         * "Total".
         */
        String TimeTakenToFindFastestServer = NAMESPACE_PROPERTIES + "TotalTimeTakenToFindFastestServer";
        String UUID = NAMESPACE_PROPERTIES + "Uuid";
        /**
         * Trackers add this key from getPSK(), but track removes it before posting, so it exists
         * only in the local object.
         */
        String Psk = NAMESPACE_PROPERTIES + "Psk";
        String IsSmartDialingEnabled = NAMESPACE_PROPERTIES + "IsSmartDialingEnabled";
        String IsDialedWithSmartDialing = NAMESPACE_PROPERTIES + "IsDialedWithSmartDialing";
        String ConnectionAttempts = NAMESPACE_PROPERTIES + "ConnectionAttempts";
        String DialedProtocol = NAMESPACE_PROPERTIES + "DialedProtocol";
        String SelectedProtocol = NAMESPACE_PROPERTIES + "SelectedProtocol";
        String IsDialedWithSelectedProtocol = NAMESPACE_PROPERTIES + "IsDialedWithSelectedProtocol";
        String ChannelId = NAMESPACE_PROPERTIES + "ChannelId";
        String ChannelName = NAMESPACE_PROPERTIES + "ChannelName";
        String CityId = NAMESPACE_PROPERTIES + "CityId";
        String CityName = NAMESPACE_PROPERTIES + "CityName";
        String IsReconnecting = NAMESPACE_PROPERTIES + "IsReconnecting";
        String DialedServer = NAMESPACE_PROPERTIES + "DialedServer";
        String IsDisconnectedFromNotification = NAMESPACE_PROPERTIES + "IsDisconnectedFromNotification";
        String VpnStatus = NAMESPACE_PROPERTIES + "VpnStatus";
        /**
         * Posts as "Sdk_ErrorMessage". Together with VPNErrorCode it carries the outer
         * AtomException in the VPN failure trackers, and the errorMessage and errorCode arguments
         * in the API error and failure trackers.
         */
        String VPNErrorMessage = NAMESPACE_PROPERTIES + "ErrorMessage";
        String VPNErrorCode = NAMESPACE_PROPERTIES + "ErrorCode";
        /**
         * Filled only when the outer AtomException wraps another AtomException; any other cause
         * leaves both inner keys out.
         */
        String InnerExceptionErrorMessage = NAMESPACE_PROPERTIES + "InnerExceptionErrorMessage";
        String InnerExceptionErrorCode = NAMESPACE_PROPERTIES + "InnerExceptionErrorCode";
        String IsMultiportEnabled = NAMESPACE_PROPERTIES + "IsMultiportEnabled";
        String IsDialedWithMultiport = NAMESPACE_PROPERTIES + "IsDialedWithMultiport";
        String DialedPort = NAMESPACE_PROPERTIES + "DialedPort";
        String RecommendedProtocol = NAMESPACE_PROPERTIES + "RecommendedProtocol";
        String IsRecommendedProtocolEnabled = NAMESPACE_PROPERTIES + "IsRecommendedProtocolEnabled";
        String IsDialedWithRecommendedProtocol = NAMESPACE_PROPERTIES + "IsDialedWithRecommendedProtocol";
        /**
         * Written only by the two cancel trackers, and only when their atomStatus argument is
         * non-empty.
         */
        String AtomState = NAMESPACE_PROPERTIES + "AtomState";
        String ApiUrl = NAMESPACE_PROPERTIES + "APIUrl";
        String APIEndPoint = NAMESPACE_PROPERTIES + "APIEndPoint";
        String APIHttpParams = NAMESPACE_PROPERTIES + "APIHttpParams";
        String APIHttpRequestMethod = NAMESPACE_PROPERTIES + "APIHttpRequestMethod";
        String APIHttpRequestHeader = NAMESPACE_PROPERTIES + "APIHttpRequestHeader";
        String APIHttpResponseCode = NAMESPACE_PROPERTIES + "APIHttpResponseCode";
        String APIHttpResponse = NAMESPACE_PROPERTIES + "APIHttpResponse";
        String APIHttpRequestBody = NAMESPACE_PROPERTIES + "APIHttpRequestBody";
        String OperatingSystem = NAMESPACE_PROPERTIES + "OperatingSystem";
        /**
         * Holds the UTC calendar date from getDate, kept apart from the unprefixed "time" key that
         * holds the full UTC timestamp.
         */
        String DateOfEvent = NAMESPACE_PROPERTIES + "DateOfEvent";
        /**
         * Derived only in trackVpnConnectedEvent, from four timings held by ConnectionDetails.
         */
        String TimeDifferenceConnectToConnected = NAMESPACE_PROPERTIES + "TimeDifferenceConnectToConnected";
        String SessionId = NAMESPACE_PROPERTIES + "SessionId";
        String ServerAddress = NAMESPACE_PROPERTIES + "ServerAddress";
        String IsDialedWithOptimization = NAMESPACE_PROPERTIES + "IsDialedWithOptimization";
        String IsOptimizationEnabled = NAMESPACE_PROPERTIES + "IsOptimizationEnabled";
        String TimeTakenToCheckInternet = NAMESPACE_PROPERTIES + "TimeTakenToCheckInternet";
        String TimeTakenToBuildServerQueue = NAMESPACE_PROPERTIES + "TimeTakenToBuildServerQueue";
        String TimeTakenToMultiportScan = NAMESPACE_PROPERTIES + "TimeTakenToMultiportScan";
        String TimeTakenToValidateHost = NAMESPACE_PROPERTIES + "TimeTakenToValidateHost";
        String TimeTakenToOptimize = NAMESPACE_PROPERTIES + "TimeTakenToOptimize";
        String VersionAndroid = NAMESPACE_PROPERTIES + "VersionAndroid";
        /**
         * Posts as "Sdk_BundleIdentifierAndroid"; getProperties fills it from the Context package
         * name.
         */
        String BundleIdentifier = NAMESPACE_PROPERTIES + "BundleIdentifierAndroid";
        String DeviceType = NAMESPACE_PROPERTIES + "DeviceType";
        String TotalTimeTakenToConnect = NAMESPACE_PROPERTIES + "TotalTimeTakenToConnect";
        String TimeTakenToConnectServer = NAMESPACE_PROPERTIES + "TimeTakenToConnectServer";
        String IsDisconnectedManually = NAMESPACE_PROPERTIES + "IsDisconnectedManually";
        String OSVersionAndroid = NAMESPACE_PROPERTIES + "OSVersionAndroid";
        /**
         * Posts as "Sdk_IsOVPNReconnectingCalled". The VPN trackers read it from the saved boolean
         * "isReconnectingCalled" rather than from ConnectionDetails.
         */
        String IsReconnectingCalled = NAMESPACE_PROPERTIES + "IsOVPNReconnectingCalled";
        String ResellerId = NAMESPACE_PROPERTIES + "ResellerId";
        String NASIdentifier = NAMESPACE_PROPERTIES + "NASIdentifier";
        String IsFilterEnabled = NAMESPACE_PROPERTIES + "IsFilterEnabled";
        /**
         * Posts as "Sdk_FilterType" and holds the toString() of getFilterType().
         */
        String ServerFilterType = NAMESPACE_PROPERTIES + "FilterType";
        String IsDialedWithFilter = NAMESPACE_PROPERTIES + "IsDialedWithFilter";
        String TotalSessionLength = NAMESPACE_PROPERTIES + "TotalSessionLength";
        /**
         * Posts as "Sdk_IsLastConnectionWasUTB"; every VPN tracker writes it, and the API trackers
         * do not.
         */
        String LastConnectionWasUTB = NAMESPACE_PROPERTIES + "IsLastConnectionWasUTB";
        String ConnectionType = NAMESPACE_PROPERTIES + "ConnectionType";
        String TimeElapsedSinceConnect = NAMESPACE_PROPERTIES + "TimeElapsedSinceConnect";
        String OVPNConfigVersion = NAMESPACE_PROPERTIES + "OVPNConfigVersion";
        String IsSDKPermissionGranted = NAMESPACE_PROPERTIES + "IsSDKPermissionGranted";
        String IsSplitTunnelingEnabled = NAMESPACE_PROPERTIES + "IsSplitTunnelingEnabled";
        String ServerIP = NAMESPACE_PROPERTIES + "ServerIP";
        String IsAutomaticPortEnabled = NAMESPACE_PROPERTIES + "IsAutomaticPortEnabled";
        String ManualPort = NAMESPACE_PROPERTIES + "ManualPort";
        String IsUseFailoverEnabled = NAMESPACE_PROPERTIES + "IsUseFailoverEnabled";
        String IsProtocolSwitchEnabled = NAMESPACE_PROPERTIES + "IsProtocolSwitchEnabled";
        /**
         * Computed in applyTimeTakenProperties as a partial sum of the step timings, not as a
         * measured value.
         */
        String TotalTimeTakenBySDK = NAMESPACE_PROPERTIES + "TotalTimeTakenBySDK";
        /**
         * Only getProperties writes this key; none of the trackers add it.
         */
        String Username = NAMESPACE_PROPERTIES + "Username";
    }

    /**
     * Filled by the static initializer below when the class loads. If no VERSION_CODES field
     * matches the running API level, it stays null. getProperties then puts null, which Android's
     * JSONObject treats as removing the key, so Sdk_OperatingSystem is simply absent.
     */
    private static String OPERATING_SYSTEM;

    static {
        // Maps the running API level to its code name by reflection over the public fields of
        // Build.VERSION_CODES. It uses whatever names the device's framework defines rather than a
        // table compiled into the code. For example, on API level 29 the field Q holds 29, so the
        // result is "Android Q".
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            // -1 marks a field that could not be read as an int. No API level equals it, so such
            // fields never match.
            int fieldValue = -1;
            try {
                // The fields are static, so getInt ignores the Object argument. A field of another
                // type throws IllegalArgumentException, which the catch swallows, leaving the -1
                // marker in place.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException ignore) {}

            // The loop has no break, so if several fields hold the running level, the last one in
            // getFields() order is kept. getFields() returns fields in no particular order.
            if (fieldValue == Build.VERSION.SDK_INT) {
                OPERATING_SYSTEM = "Android " + fieldName;
            }
        }
    }

    /**
     * Builds the common device and session properties from platform values and the shared
     * ConnectionDetails. A key is added only when its value is usable: a reseller id above zero, a
     * non-empty connection method, session id or username, and the app version and package name
     * only when mContext is set. It never throws; any failure yields a partial or empty object.
     */
    static JSONObject getProperties() {
        JSONObject jsonObject = new JSONObject();
        // If this is null, the username step is skipped. The earlier steps call
        // getConnectionDetails() again instead of using this local, so a null there throws
        // NullPointerException. Only the outer catch stops it, which leaves just the device keys
        // already added.
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        try {

            // This inner try catches only JSONException. A failing put skips the rest of the
            // device and session block but still lets the username step below run.
            try {
                jsonObject.put(EventProperties.DeviceType, Common.getDeviceModelAndroid());
                // Without a context, that is before getInstance has run, app version and bundle
                // identifier are left out. Device type and the OS fields are still written.
                if (mContext != null) {
                    jsonObject.put(EventProperties.VersionAndroid,
                            Common.getAppVersion());
                    jsonObject.put(EventProperties.BundleIdentifier,
                            mContext.getPackageName());
                }
                jsonObject.put(EventProperties.OperatingSystem, OPERATING_SYSTEM);
                // Build.VERSION.RELEASE is the user-visible release string, reported beside the
                // code name taken from OPERATING_SYSTEM.
                jsonObject.put(EventProperties.OSVersionAndroid, Build.VERSION.RELEASE);

                // A reseller id of zero or below counts as unset, and the key is omitted.
                if (ConnectionDetails.getConnectionDetails().getResellerId() > 0)
                    jsonObject.put(EventProperties.ResellerId, ConnectionDetails.getConnectionDetails().getResellerId());

                // TextUtils.isEmpty is true for both null and "", so either one leaves these keys
                // out.
                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getConnectionMethod()))
                    jsonObject.put(EventProperties.ConnectionMethod, ConnectionDetails.getConnectionDetails().getConnectionMethod());

                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getSessionId()))
                    jsonObject.put(EventProperties.SessionId, ConnectionDetails.getConnectionDetails().getSessionId());
            } catch (JSONException ignore) {}

            // Kept in its own try so that a JSON failure in the device block cannot drop the
            // username, and the reverse.
            try {
                if (connectionDetails != null) {
                    if (!TextUtils.isEmpty(connectionDetails.getUsername())) {
                        jsonObject.put(EventProperties.Username, connectionDetails.getUsername());
                    }
                }
            } catch (JSONException ignore) {}
        } catch (Exception ignore) {
        }
        // Logs the final object, partial results included; the object is returned even when it is
        // empty.
        Common.printJSON("MPAnalyticsManager.getProperties()", jsonObject);
        return jsonObject;
    }

    /**
     * Builds and posts VPN_CONNECT for a connection attempt, at most once per session id. The
     * whole property set is built first and the session check runs last, so a repeat call still
     * does the work but posts nothing. A null connectionDetails posts nothing, and a JSONException
     * from any put propagates to the caller before track runs.
     */
    static void trackVpnConnectEvent(ConnectionDetails connectionDetails,
                                     AtomManager.TimeTaken timeTaken,
                                     VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (connectionDetails != null) {
            // The UUID and the time taken to generate the user are written as a pair, and only
            // when a UUID is present.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // getConnectionMethod() is dereferenced without a null check, so a connection method
            // must be set before any tracker runs. Any method other than "Manual", compared
            // ignoring case, gets the server-selection block; "manual" and "MANUAL" skip it just
            // the same.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    // The key is written as an empty string rather than left out, so
                    // Sdk_SpeedTestMethod is present on every non-manual VPN event. The API
                    // trackers omit it instead.
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }


                // The smart-dialing and optimization flags belong to the "Params" method only;
                // other non-manual methods leave all four keys out.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                // Speed-test details apply only when smart dialing is off. Example: "Params" with
                // smart dialing on yields the four flags and no speed-test keys. "Params" with
                // smart dialing off yields both groups. Any other non-manual method with smart
                // dialing off yields only the speed-test keys.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    // Server 1 is written as returned, while servers 2 and 3 are added only when
                    // non-empty. On Android, a null passed to put removes the key, so a missing
                    // server 1 ends up absent rather than empty.
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    // The API result code is written as returned, whatever the server type and
                    // response were.
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            // Written for every connection method, "Manual" included.
            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            // An empty string stands in for a missing server address, so the key always exists on
            // this event.
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            // Added to the local object only. track removes Sdk_Psk before posting, so it never
            // leaves this class through this event.
            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            // The multiport and automatic-port flags are written on every call, not only when the
            // feature was used.
            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            // ManualPort is written even when it is 0, unlike DialedPort below.
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            // A dialed port of 0 is taken to mean none was recorded, and the key is omitted.
            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            // The config version is added only when non-empty.
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            // The attempt count is written as returned; zero is reported, not skipped.
            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            // The recommended protocol is reported through its getProtocol() value, while the
            // dialed protocol below uses getName(). The two keys come from different accessors of
            // different objects.
            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // vpnProperties may be null. The protocol-switch flag is then omitted, and
            // applyTimeTakenProperties leaves the internet-check time out of its total.
            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // Protocol names and the time-taken block both depend on a dialed protocol. Without
            // one, none of those keys are written, Sdk_TotalTimeTakenBySDK included.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                // The selected-protocol pair is written only when a selected name exists, so
                // IsDialedWithSelectedProtocol is absent, not false, when nothing was selected.
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    // The comparison ignores case: a selected "udp" against a dialed "UDP" gives
                    // true, and a selected "TCP" against a dialed "UDP" gives false.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
                // timeTaken must be non-null here, because applyTimeTakenProperties catches only
                // JSONException. It fills and returns the same object, so the reassignment keeps
                // the same reference.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            // Channel and city ids are written whenever the object exists; their names are written
            // only when non-empty.
            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            // IsReconnecting comes from connectionDetails, while the reconnect-called flag that
            // follows comes from saved preferences through mContext.
            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            // Read through mContext from the value saved under "isReconnectingCalled", so it
            // reflects the last saved state rather than this ConnectionDetails.
            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // Only this tracker falls back to the server address when no dialed server is
            // recorded; the other trackers write getDialedServer() as returned.
            if (!TextUtils.isEmpty(connectionDetails.getDialedServer())) {
                jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());
            } else {
                jsonObject.put(EventProperties.DialedServer, connectionDetails.getServerAddress());
            }

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            // The "time" key is a literal, not an EventProperties constant, so it has no Sdk_
            // prefix. getTime returns "" on failure, and the key is then left out.
            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            // Both helpers change jsonObject in place, so their return values are not needed.
            // applyServerFilterProperties calls toString() on the filter type, so a null filter
            // type throws here, before anything is posted.
            applyServerFilterProperties(connectionDetails, jsonObject);

            // The connection type is added only when one is set.
            applyConnectionTypeProperties(connectionDetails, jsonObject);

            // The failover flag is written on every event, after the helper blocks.
            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());


            // DateOfEvent repeats the calendar part of "time" as its own key. Both use UTC, not
            // the device time zone.
            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }


            // Track only once per session
            if (previousConnectSessionId != null && previousConnectSessionId.equalsIgnoreCase(connectionDetails.getSessionId()))
                return;
            // The id is stored only when the guard lets the event through. With a null session id,
            // equalsIgnoreCase(null) is false and the field becomes null. The null check then
            // skips the guard on the next call, so such events are posted every time.
            previousConnectSessionId = connectionDetails.getSessionId();
            track(Event.VPN_CONNECT, jsonObject);
        }
    }

    /**
     * Posts SDK_VPNUnableToBrowse with the error, if any, and the usual connection snapshot.
     * Unlike the connect and unable-to-connect trackers, it has no session guard, so every call
     * posts. The error keys are put even when connectionDetails is null, but nothing is posted in
     * that case.
     */
    static void trackVpnUnableToBrowseEvent(AtomException atomException, ConnectionDetails connectionDetails,
                                            AtomManager.TimeTaken timeTaken,
                                            VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The outer error's message comes from getMessage() and its code from getCode().
        if (atomException != null) {
            jsonObject.put(EventProperties.VPNErrorMessage, atomException.getMessage());
            jsonObject.put(EventProperties.VPNErrorCode, atomException.getCode());

            // Only an AtomException cause is unpacked. For the inner one, the message comes from
            // getErrorMessage(), not getMessage().
            if (atomException.getException() != null &&
                    atomException.getException() instanceof AtomException) {
                AtomException innerException = (AtomException) atomException.getException();
                jsonObject.put(EventProperties.InnerExceptionErrorMessage, innerException.getErrorMessage());
                jsonObject.put(EventProperties.InnerExceptionErrorCode, innerException.getCode());
            }
        }

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Same Manual, Params and smart-dialing branching as trackVpnConnectEvent, with the
            // same empty-string defaults.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                    jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                            connectionDetails.getTimeTakenToFindFastestServer());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            // Server address and IP fall back to empty strings, which keeps both keys on every
            // event.
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // As in the connect tracker, the time-taken block runs only with a dialed protocol.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
                // timeTaken must be non-null whenever a protocol is set, since a null would throw
                // out of this method.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            // Written as returned, with no fallback to the server address; a null leaves the key
            // out.
            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());
            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            // Posted on every call, so repeated calls in one session produce repeated events.
            track(Event.VPN_UNABLE_TO_ACCESS_INTERNET, jsonObject);
        }
    }

    /**
     * Posts VPN_CONNECTED after a successful connection, with no session guard. Beyond the shared
     * snapshot, it adds the total connect time and the time to connect to the server. It also adds
     * the derived gap between the total and the earlier steps, and AtomManager's SDK permission
     * flag.
     */
    static void trackVpnConnectedEvent(ConnectionDetails connectionDetails,
                                       AtomManager.TimeTaken timeTaken,
                                       VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Same branching as trackVpnConnectEvent. The empty-string defaults keep the
            // speed-test keys present for non-manual methods with smart dialing off.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            // Reported for every method; the connect-to-connected gap below subtracts this same
            // value.
            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            // The total and server-connect times are written raw here and also feed the derived
            // gap below.
            jsonObject.put(EventProperties.TotalTimeTakenToConnect, connectionDetails.getTotalTimeTakenToConnect());
            jsonObject.put(EventProperties.TimeTakenToConnectServer, connectionDetails.getTimeTakenToConnectServer());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // The gap is the total connect time minus the three measured steps, then rounded by
            // Common.roundOffDoubleValue. Example: a total of 9.8, with 5.0 for the server, 2.3
            // for the fastest-server search and 1.0 for user generation, gives 9.8 − 8.3 = 1.5
            // before rounding. If the steps add up to more than the total, the result is negative.
            jsonObject.put(EventProperties.TimeDifferenceConnectToConnected, Common.roundOffDoubleValue((connectionDetails.getTotalTimeTakenToConnect()) -
                    (connectionDetails.getTimeTakenToConnectServer() +
                            connectionDetails.getTimeTakenToFindFastestServer() +
                            connectionDetails.getTimeTakenToGenerateUser())));

            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }


            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // The dialed server is written as returned here; only trackVpnConnectEvent falls back
            // to the server address.
            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            // Read from the static AtomManager flag at posting time, not from connectionDetails.
            jsonObject.put(EventProperties.IsSDKPermissionGranted, AtomManager.isSDKPermissionGranted);


            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            // The protocol-switch flag is added at the end here, after time and date. It is still
            // omitted when vpnProperties is null.
            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            track(Event.VPN_CONNECTED, jsonObject);
        }
    }

    /**
     * Overload without timing. It posts VPN_DISCONNECTED with the connection snapshot plus the
     * disconnect cause and session length, but no time-taken properties, since no TimeTaken is
     * supplied. There is no session guard, so each call posts.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails,
                                          VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Branching matches the connect tracker, so a disconnect report repeats the same
            // selection keys under the same conditions.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // There is no time-taken block here even with a dialed protocol, which is the
            // difference from the overload below.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            // The notification flag comes from the argument, while the manual-disconnect flag and
            // total session length are read from the shared instance returned by
            // getConnectionDetails().
            jsonObject.put(EventProperties.TotalTimeTakenToConnect, connectionDetails.getTotalTimeTakenToConnect());
            jsonObject.put(EventProperties.IsDisconnectedFromNotification, connectionDetails.isDisconnectedFromNotification());
            jsonObject.put(EventProperties.IsDisconnectedManually, ConnectionDetails.getConnectionDetails().isDisconnectedManually());
            jsonObject.put(EventProperties.TotalSessionLength, ConnectionDetails.getConnectionDetails().getTotalSessionLength());
            jsonObject.put(EventProperties.IsDisconnectedManually, ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            track(Event.VPN_DISCONNECTED, jsonObject);
        }
    }

    /**
     * Same property set as the overload above, plus the time-taken block when a protocol is set,
     * so timeTaken must then be non-null. It also posts VPN_DISCONNECTED without a session guard.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails,
                                          AtomManager.TimeTaken timeTaken,
                                          VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
                // Applies the timing block only when a dialed protocol exists.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            jsonObject.put(EventProperties.TotalTimeTakenToConnect, connectionDetails.getTotalTimeTakenToConnect());
            jsonObject.put(EventProperties.IsDisconnectedFromNotification, connectionDetails.isDisconnectedFromNotification());
            jsonObject.put(EventProperties.IsDisconnectedManually, ConnectionDetails.getConnectionDetails().isDisconnectedManually());
            jsonObject.put(EventProperties.TotalSessionLength, ConnectionDetails.getConnectionDetails().getTotalSessionLength());
            jsonObject.put(EventProperties.IsDisconnectedManually, ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            track(Event.VPN_DISCONNECTED, jsonObject);
        }
    }

    /**
     * Posts VPN_UNABLE_TO_CONNECT with the outer and inner AtomException details and the usual
     * snapshot, at most once per session id through previousUTCSessionId. The error keys are
     * filled before connectionDetails is checked, but nothing is posted when it is null.
     */
    static void trackVpnUnableToConnectEvent(AtomException atomException, ConnectionDetails connectionDetails,
                                             AtomManager.TimeTaken timeTaken,
                                             VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The outer message and code come first; the inner pair follows only for a wrapped
        // AtomException.
        if (atomException != null) {
            jsonObject.put(EventProperties.VPNErrorMessage, atomException.getMessage());
            jsonObject.put(EventProperties.VPNErrorCode, atomException.getCode());

            if (atomException.getException() != null &&
                    atomException.getException() instanceof AtomException) {
                AtomException innerException = (AtomException) atomException.getException();
                jsonObject.put(EventProperties.InnerExceptionErrorMessage, innerException.getErrorMessage());
                jsonObject.put(EventProperties.InnerExceptionErrorCode, innerException.getCode());
            }
        }

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Same branching and empty-string defaults as the other VPN trackers.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }

                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }

                // Timing block only with a dialed protocol, and timeTaken must be non-null then.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            // As in the other failure trackers, the dialed server is written as returned, with no
            // address fallback.
            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            // Track only once per session
            if (previousUTCSessionId != null && previousUTCSessionId.equalsIgnoreCase(connectionDetails.getSessionId()))
                return;
            // Stored only when the event passes the guard. A null session id leaves the field
            // null, and such events are then posted on every call.
            previousUTCSessionId = connectionDetails.getSessionId();
            track(Event.VPN_UNABLE_TO_CONNECT, jsonObject);
        }
    }

    /**
     * Posts VPN_CANCEL_FAILED with the connection snapshot, the time elapsed since connect and the
     * caller's atom state string. Its property set has no time-taken block and no session guard,
     * so every call posts.
     */
    static void trackVpnCancelFailedEvent(ConnectionDetails connectionDetails, String atomStatus,
                                          AtomManager.TimeTaken timeTaken,
                                          VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Same Manual, Params and smart-dialing branching as the other VPN trackers.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // Protocol names only; this event carries no time-taken block.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            // The time elapsed since connect appears only on the two cancel events.
            jsonObject.put(EventProperties.TimeElapsedSinceConnect, connectionDetails.getTimeElapsedSinceConnect());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            // The atom state is added only when non-empty; a null or "" leaves Sdk_AtomState out.
            if (!TextUtils.isEmpty(atomStatus)) {
                jsonObject.put(EventProperties.AtomState, atomStatus);
            }

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            track(Event.VPN_CANCEL_FAILED, jsonObject);
        }
    }

    /**
     * Posts VPN_ATTEMPT_FAILED for a failed attempt, with the outer and inner error details, the
     * usual snapshot, and the time-taken block when a protocol is set. It has no session guard, so
     * each failed attempt posts its own event.
     */
    static void trackVpnAttemptFailedEvent(AtomException atomException, ConnectionDetails connectionDetails,
                                           AtomManager.TimeTaken timeTaken,
                                           VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The error keys are written before connectionDetails is checked, but nothing is posted
        // without connectionDetails.
        if (atomException != null) {
            jsonObject.put(EventProperties.VPNErrorMessage, atomException.getMessage());
            jsonObject.put(EventProperties.VPNErrorCode, atomException.getCode());

            if (atomException.getException() != null &&
                    atomException.getException() instanceof AtomException) {
                AtomException innerException = (AtomException) atomException.getException();
                jsonObject.put(EventProperties.InnerExceptionErrorMessage, innerException.getErrorMessage());
                jsonObject.put(EventProperties.InnerExceptionErrorCode, innerException.getCode());
            }
        }

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // The time-taken block is applied only with a dialed protocol, so timeTaken must be
            // non-null then.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            // Reconnect state and the dialed server close the snapshot; the dialed server has no
            // address fallback here.
            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());
            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());
            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // Each call posts; unlike VPN_UNABLE_TO_CONNECT, there is no per-session limit.
            track(Event.VPN_ATTEMPT_FAILED, jsonObject);
        }
    }

    /**
     * Posts VPN_CONNECTION_CANCELLED with the same content as trackVpnCancelFailedEvent: the
     * snapshot, the elapsed time, the atom state, and no time-taken block. It posts at most once
     * per session id, through previousCancelledSessionId.
     */
    static void trackVPNConnectionCancelledEvent(ConnectionDetails connectionDetails, String atomStatus,
                                                 AtomManager.TimeTaken timeTaken,
                                                 VPNProperties vpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put(EventProperties.SpeedTestMethod, "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestServerType, "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put(EventProperties.SpeedTestResponse, "");
                    }
                    jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                }
            }


            jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                    connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            } else {
                jsonObject.put(EventProperties.ServerAddress, "");
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            } else {
                jsonObject.put(EventProperties.ServerIP, "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());
            jsonObject.put(EventProperties.IsRecommendedProtocolEnabled, connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put(EventProperties.IsDialedWithRecommendedProtocol, connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put(EventProperties.RecommendedProtocol, connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put(EventProperties.IsProtocolSwitchEnabled, vpnProperties.isProtocolSwitchEnabled());
            }

            // Protocol names only, as in trackVpnCancelFailedEvent; there is no time-taken block.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            jsonObject.put(EventProperties.IsReconnecting, connectionDetails.isReconnecting());

            jsonObject.put(EventProperties.IsReconnectingCalled, Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            jsonObject.put(EventProperties.DialedServer, connectionDetails.getDialedServer());

            jsonObject.put(EventProperties.LastConnectionWasUTB, connectionDetails.isLastConnectionWasUTB());

            // The time elapsed since connect is reported here too, matching the cancel-failed
            // event.
            jsonObject.put(EventProperties.TimeElapsedSinceConnect, connectionDetails.getTimeElapsedSinceConnect());

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            if (!TextUtils.isEmpty(atomStatus)) {
                jsonObject.put(EventProperties.AtomState, atomStatus);
            }

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            // Track only once per session
            if (previousCancelledSessionId != null && previousCancelledSessionId.equalsIgnoreCase(connectionDetails.getSessionId()))
                return;
            // Stored only when posting, so a later cancel in the same session is dropped even if
            // its atom state differs.
            previousCancelledSessionId = connectionDetails.getSessionId();
            track(Event.VPN_CONNECTION_CANCELLED, jsonObject);
        }
    }

    /**
     * Posts API_SUCCESS, starting from a copy of the caller's properties. Unlike the VPN trackers,
     * missing values are omitted rather than written as empty strings. There are no reconnect,
     * recommended-protocol, time-taken or UTB keys. Snapshot keys are put after the copy, so they
     * overwrite caller keys with the same name.
     */
    static void trackApiSuccessEvent(ConnectionDetails connectionDetails,
                                     JSONObject properties) throws JSONException {
        JSONObject jsonObject;

        // Set the properties
        if (properties != null) {
            // getMergedProperties with one argument yields a shallow copy, so the puts below leave
            // the caller's object unchanged; nested objects are still shared.
            jsonObject = getMergedProperties(properties);
        } else {
            jsonObject = new JSONObject();
        }

        if (connectionDetails != null) {

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            // Same method branching as the VPN trackers, but each speed-test value is added only
            // when non-empty.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    }

                    // Server 1 is guarded here as well, unlike in the VPN trackers.
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1())) {
                        jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                    // The fastest-server time is reported only inside the speed-test branch.
                    // Manual connections and any with smart dialing on therefore carry no
                    // Sdk_TotalTimeTakenToFindFastestServer.
                    jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                            connectionDetails.getTimeTakenToFindFastestServer());
                }
            }

            // A missing server address or IP leaves the key out rather than writing "".
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());

            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            // Protocol names are reported, but no time-taken block, even with a dialed protocol.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            // Posted whether or not properties was given; only a null connectionDetails prevents
            // posting.
            track(Event.API_SUCCESS, jsonObject);
        }
    }

    /**
     * Posts API_ERROR: a copy of the caller's properties, then the error message and code, then
     * the same snapshot as trackApiSuccessEvent. The error keys are written before
     * connectionDetails is checked, but nothing is posted if it is null.
     */
    static void trackApiErrorEvent(ConnectionDetails connectionDetails, JSONObject properties, int errorCode, String errorMessage) throws JSONException {
        JSONObject jsonObject;

        // Set the properties
        if (properties != null) {
            jsonObject = getMergedProperties(properties);
        } else {
            jsonObject = new JSONObject();
        }

        // A null or empty message is written as "", so Sdk_ErrorMessage is always present.
        if (!TextUtils.isEmpty(errorMessage)) {
            jsonObject.put(EventProperties.VPNErrorMessage, errorMessage);
        } else {
            jsonObject.put(EventProperties.VPNErrorMessage, "");
        }

        // Written whatever its value, 0 included.
        jsonObject.put(EventProperties.VPNErrorCode, errorCode);

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1())) {
                        jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                    // Only inside the speed-test branch, as in trackApiSuccessEvent.
                    jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                            connectionDetails.getTimeTakenToFindFastestServer());
                }
            }

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());
            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            // Protocol names only; API events carry no time-taken block.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            track(Event.API_ERROR, jsonObject);
        }
    }

    /**
     * Same property set and rules as trackApiErrorEvent, posted under API_FAILURE instead of
     * API_ERROR. The caller chooses the event by choosing which method to call.
     */
    static void trackApiFailureEvent(ConnectionDetails connectionDetails, JSONObject properties, int errorCode, String errorMessage) throws JSONException {
        JSONObject jsonObject;

        // Set the properties
        if (properties != null) {
            jsonObject = getMergedProperties(properties);
        } else {
            jsonObject = new JSONObject();
        }

        // The empty-string default keeps the message key present even with no message.
        if (!TextUtils.isEmpty(errorMessage)) {
            jsonObject.put(EventProperties.VPNErrorMessage, errorMessage);
        } else {
            jsonObject.put(EventProperties.VPNErrorMessage, "");
        }

        // Zero codes are reported too.
        jsonObject.put(EventProperties.VPNErrorCode, errorCode);

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put(EventProperties.UUID, connectionDetails.getUUID());
                jsonObject.put(EventProperties.TimeTakenToGenerateUser,
                        connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put(EventProperties.SpeedTestMethod,
                            connectionDetails.getFastestServerFindingMethod());
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put(EventProperties.SelectedCountry,
                            connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put(EventProperties.IsSmartDialingEnabled,
                            connectionDetails.isSmartDialingEnabled());
                    jsonObject.put(EventProperties.IsDialedWithSmartDialing,
                            connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put(EventProperties.IsOptimizationEnabled,
                            connectionDetails.isOptimizationEnabled());
                    jsonObject.put(EventProperties.IsDialedWithOptimization,
                            connectionDetails.isDialedWithOptimization());
                }
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put(EventProperties.SpeedTestServerType,
                                connectionDetails.getServerType());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put(EventProperties.SpeedTestResponse,
                                connectionDetails.getFastestServerFindingApiResponse());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1())) {
                        jsonObject.put(EventProperties.SpeedTestServer1, connectionDetails.getFastestServer1());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put(EventProperties.SpeedTestServer2, connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put(EventProperties.SpeedTestServer3, connectionDetails.getFastestServer3());
                    }
                    jsonObject.put(EventProperties.SpeedTestServerCode,
                            connectionDetails.getFastestServerFindingApiCode());
                    jsonObject.put(EventProperties.TimeTakenToFindFastestServer,
                            connectionDetails.getTimeTakenToFindFastestServer());
                }
            }

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put(EventProperties.ServerAddress, connectionDetails.getServerAddress());
            }

            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put(EventProperties.ServerIP, connectionDetails.getServerIP());
            }

            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                jsonObject.put(EventProperties.Psk, connectionDetails.getPSK());
            }

            jsonObject.put(EventProperties.IsMultiportEnabled, connectionDetails.isMultiportEnabled());
            jsonObject.put(EventProperties.IsDialedWithMultiport, connectionDetails.isDialedWithMultiport());
            jsonObject.put(EventProperties.IsAutomaticPortEnabled, connectionDetails.isAutomaticPortEnabled());
            jsonObject.put(EventProperties.ManualPort, connectionDetails.getManualPort());

            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put(EventProperties.DialedPort, connectionDetails.getDialedPort());
            }

            jsonObject.put(EventProperties.IsSplitTunnelingEnabled, connectionDetails.isSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put(EventProperties.OVPNConfigVersion, connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put(EventProperties.ConnectionAttempts, connectionDetails.getConnectionAttempts());

            // As in the error tracker, only the protocol names and the selected-protocol match are
            // written here.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put(EventProperties.DialedProtocol, connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put(EventProperties.SelectedProtocol,
                            connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, true);
                    } else {
                        jsonObject.put(EventProperties.IsDialedWithSelectedProtocol, false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {
                jsonObject.put(EventProperties.ChannelId, connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    jsonObject.put(EventProperties.ChannelName,
                            connectionDetails.getChannel().getName());
            }

            if (connectionDetails.getCity() != null) {
                jsonObject.put(EventProperties.CityId, connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    jsonObject.put(EventProperties.CityName,
                            connectionDetails.getCity().getName());
            }

            applyServerFilterProperties(connectionDetails, jsonObject);

            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put(EventProperties.IsUseFailoverEnabled, connectionDetails.isUseFailoverEnabled());

            String time = getTime();
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }

            String date = getDate();
            if (!TextUtils.isEmpty(date)) {
                jsonObject.put(EventProperties.DateOfEvent, date);
            }

            track(Event.API_FAILURE, jsonObject);
        }
    }

    /**
     * Writes the five step timings and a derived Sdk_TotalTimeTakenBySDK, then returns the same
     * object it was given. The total always includes the server-queue build time. It adds the
     * internet-check time only when vpnProperties is non-null with doCheckInternetConnectivity
     * set, and the multiport scan time only when the dialed protocol is "TCP" in any case. Host
     * validation and optimization times are written but never summed.
     */
    private static JSONObject applyTimeTakenProperties(JSONObject jsonObject, AtomManager.TimeTaken timeTaken, String dialedProtocol, VPNProperties vpnProperties) {
        try {
            // timeTaken is dereferenced directly. A null throws NullPointerException, which the
            // catch below does not handle, so it propagates out of the tracker and no event is
            // posted.
            jsonObject.put(EventProperties.TimeTakenToCheckInternet, timeTaken.getTimeTakenToCheckInternet());
            jsonObject.put(EventProperties.TimeTakenToBuildServerQueue, timeTaken.getTimeTakenToBuildServerQueue());
            jsonObject.put(EventProperties.TimeTakenToMultiportScan, timeTaken.getTimeTakenToMultiPortScan());
            jsonObject.put(EventProperties.TimeTakenToValidateHost, timeTaken.getTimeTakenToValidateHost());
            jsonObject.put(EventProperties.TimeTakenToOptimize, timeTaken.getTimeTakenToOptimize());

            // Example: check 0.4, scan 1.5 and queue 0.6, with the check enabled and protocol
            // "tcp", give 0.4 + 1.5 + 0.6 = 2.5. The same timings over "UDP" give 1.0, and with
            // the check disabled over "TCP" they give 2.1.
            double totalTimeTaken = 0.0;

            // vpnProperties may be null; the internet-check time is then left out of the total,
            // though it was still written above.
            if (vpnProperties != null && vpnProperties.doCheckInternetConnectivity) {
                totalTimeTaken += timeTaken.getTimeTakenToCheckInternet();
            }

            // The TextUtils check keeps a null name from throwing. Callers reach here only with a
            // non-null protocol object, but its name may still be empty.
            if (!TextUtils.isEmpty(dialedProtocol) && dialedProtocol.equalsIgnoreCase("TCP")) {
                totalTimeTaken += timeTaken.getTimeTakenToMultiPortScan();
            }

            // The queue build time is always counted, whatever the protocol or settings.
            totalTimeTaken += timeTaken.getTimeTakenToBuildServerQueue();

            jsonObject.put(EventProperties.TotalTimeTakenBySDK, totalTimeTaken);

        } catch (JSONException jsonException) {
        }

        // On a JSONException, for which org.json raises one on a NaN or infinite number, the keys
        // already put stay and the rest are missing. The exception is swallowed, so the tracker
        // still posts.
        return jsonObject;
    }

    /**
     * Adds the four filter keys in place and returns the same object; callers ignore the return.
     * The NAS identifier is put as returned, so a null removes that key.
     */
    private static JSONObject applyServerFilterProperties(ConnectionDetails connectionDetails, JSONObject jsonObject) throws JSONException {
        jsonObject.put(EventProperties.NASIdentifier, connectionDetails.getNasIdentifier());
        jsonObject.put(EventProperties.IsFilterEnabled, connectionDetails.isFilterEnabled());
        // toString() needs a non-null filter type. A null throws NullPointerException out of the
        // calling tracker before track runs, so that event is lost.
        jsonObject.put(EventProperties.ServerFilterType, connectionDetails.getFilterType().toString());
        jsonObject.put(EventProperties.IsDialedWithFilter, connectionDetails.isFiltered());

        return jsonObject;
    }

    /**
     * Adds the connection type's toString() only when one is set, changing the object in place.
     */
    private static JSONObject applyConnectionTypeProperties(ConnectionDetails connectionDetails, JSONObject jsonObject) throws JSONException {
        if (connectionDetails.getConnectionType() != null) {
            jsonObject.put(EventProperties.ConnectionType, connectionDetails.getConnectionType().toString());
        }

        return jsonObject;
    }

    /**
     * track particular event
     *
     * @param eventName  event name
     * @param properties values related to event
     */
    private static void track(String eventName, JSONObject properties) {
        // Every event in this class passes through here. Removing Sdk_Psk at this point covers all
        // trackers at once, so the Psk value the builders add never reaches MPValidator. The null
        // check serves direct callers; the trackers always pass an object.
        if (properties != null) {
            properties.remove(EventProperties.Psk);
        }
        // Validation and posting happen in MPValidator; this method adds nothing else and does not
        // check the event name.
        MPValidator.validateAndPostEvent(eventName, properties);
    }

    /**
     * use this method to merge two or more JSONObjects
     *
     * @param jsonObjects multiple JSONObjects that needs to merge
     * @return single JSONObject of all provided JSONObjects
     */
    static JSONObject getMergedProperties(JSONObject... jsonObjects) {
        // Copies the top-level keys of each argument, in argument order, into a new object, and a
        // key seen again is overwritten by the later argument. Example: merging {"a":1,"b":2} with
        // {"b":3} gives {"a":1,"b":3}. Values are shared, not deep-copied.
        JSONObject mergedJSONObject = new JSONObject();
        try {
            // An explicit null array returns an empty object.
            if (jsonObjects != null) {
                // A null element inside the array throws NullPointerException on keys(). The outer
                // catch swallows it, so the merge stops there and the keys copied so far are
                // returned.
                for (JSONObject jsonObject : jsonObjects) {
                    Iterator<String> keys = jsonObject.keys();
                    if (keys != null) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            mergedJSONObject.put(key, jsonObject.get(key));
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Logs the result before returning it, whether partial or empty.
        Common.printJSON("MPAnalyticsManager.getMergedProperties()",
                mergedJSONObject);
        return mergedJSONObject;
    }

    /**
     * Formats the current UTC date and time of day, joined by a literal 'T'. Locale.US keeps
     * the digits ASCII whatever the device locale. Any failure returns "", and callers then leave
     * "time" out.
     */
    private static String getTime() {
        try {
            // A new formatter is made per call; SimpleDateFormat instances are not thread-safe, so
            // none is shared between calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Without this, the formatter would use the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Formats the current UTC calendar date as year-month-day with a four-digit year, under
     * Locale.US for ASCII digits. It returns "" on any failure, and callers then leave
     * Sdk_DateOfEvent out. It takes its own clock reading, separate from getTime.
     */
    private static String getDate() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // UTC rather than the device zone, so the date uses the same zone as getTime.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date());
        } catch (Exception e) {
            return "";
        }
    }
}
