package com.lorrovia.sdk.android;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import javax.inject.Inject;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.strongswan.android.logic.VpnStateService;

/**
 * Exposes VPN state for both the OpenVPN and strongSwan stacks and caches the inventory lists
 * (countries, data centers, protocols) fetched through the repository. The state strings it
 * returns are "CONNECTED", "CONNECTING" and "DISCONNECTED".
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    OfflineInventoryProvider offlineInventoryProvider;
    @Inject
    AtomRepository atomRepository;

    private VPNCredentials vpnCredentials;

    private String vpnType;
    List<Country> mCountryList;
    private List<Country> mCountriesForSmartDialingList;
    List<DataCenter> mDataCenterList;
    List<InventoryCountry> mCountryInventoryList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    private String mLastDialedHost;
    private Protocol mLastDialedProtocol;
    private String mLastConnectedTime;
    private String mLastDialedHostMethod;
    private String mLastDialedHostServerType;
    private Context mContext;
    private String mSecretKey;
    public String vpnState;
    private VPNProperties vpnProperties;
    private ApiUrls mApiUrls;
    private int resellerId;
    Queue<Server> mServerQueue;
    List<Protocol> mProtocolList;
    private String uUID;
    private static AtomManager sInstance;

    private VpnStateService mIkevStateService;

    /**
     * Always returns one of "CONNECTED", "CONNECTING" or "DISCONNECTED". The stack type is read
     * from vpnType and is detected here only while vpnType is null.
     */
    public String getCurrentVpnStatus(Context context) {
        // OpenVPN is probed before strongSwan. Once vpnType holds a value, this method keeps it
        // and does not detect again.
        if (vpnType == null) {
            if (VpnStatus.isVPNActive()) {
                vpnType = "OPEN_VPN";
            } else if (mIkevStateService != null && mIkevStateService.getState().equals(VpnStateService.State.CONNECTED)) {
                vpnType = "STRONG_SWAN";
            } else {
                vpnType = null;
            }
        }

        // Neither stack is active and no type was set, so no log or service state is consulted.
        if (vpnType == null) {
            return "DISCONNECTED";
        }


        switch (vpnType) {
            case "OPEN_VPN":
                // Only the text before the first ':' is compared with the connected label. A log
                // of the form "<connected label>:details" therefore still counts as CONNECTED.
                String log = VpnStatus.getLastCleanLogMessage(context);
                if (log != null && !TextUtils.isEmpty(log)) {
                    String[] logSplit = log.split(":");
                    if (logSplit.length > 0) {
                        String logText = logSplit[0];
                        if (logText != null && logText.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_connected))) {
                            return "CONNECTED";
                        }
                    }
                }

                // These checks compare the whole log line, not a prefix, so extra text after the
                // label makes them miss.
                if (log != null && (log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_auth))
                        || log.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.building_configration))
                        || log.equalsIgnoreCase("Waiting for server reply"))) {
                    return "CONNECTING";
                }

                // vpnState holds the SDK's own phase labels. They count as CONNECTING even when
                // the OpenVPN log shows none of the states above. All comparisons ignore case.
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
            // The service state takes priority. A null service, or a state other than the four
            // listed, falls through to the vpnState labels below.
            case "STRONG_SWAN":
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

                // This list is shorter than the OpenVPN one and also accepts OpenVPN's "no
                // network" string as a connecting phase.
                if (vpnState != null && (vpnState.equalsIgnoreCase("Getting fastest server")
                        || vpnState.equalsIgnoreCase("Optimizing connection")
                        || vpnState.equalsIgnoreCase("Generating new user")
                        || vpnState.equalsIgnoreCase("Validating")
                        || vpnState.equalsIgnoreCase("Connecting dedicated hostname")
                        || vpnState.equalsIgnoreCase(context.getString(de.blinkt.openvpn.R.string.state_nonetwork)))) {
                    return "CONNECTING";
                }


        }

        // Reached when the strongSwan branch matches no label, or when vpnType holds a value not
        // handled by the switch.
        return "DISCONNECTED";
    }


    /**
     * When persistence is on, every call reloads the stored XStream copy into the static holder.
     * Any failure while reading or casting is ignored, and the current static value is returned.
     */
    public ConnectionDetails getConnectionDetails() {
        if(atomConfig.isPersistVPNDetails()){
            try {
                String connectionDetailsString = Common.getSaveData(mContext, "ConnectionDetails");
                if (!TextUtils.isEmpty(connectionDetailsString)) {
                    ConnectionDetails connectionDetails = (ConnectionDetails) Common.getObjectFromXStream(connectionDetailsString);
                    if (connectionDetails != null) {
                        ConnectionDetails.setConnectionDetails(connectionDetails);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return ConnectionDetails.getConnectionDetails();
    }

    /**
     * Parses StatusListener's connect time using the pattern "yyyy-MM-dd HH:mm:ss.SSS" in the US
     * locale. A new SimpleDateFormat is made per call because instances are not thread-safe.
     * Returns null when not connected, when no time is stored, or when the text does not parse.
     */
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
            // Clears the cached time whenever the status is not CONNECTED.
            mLastConnectedTime = "";
        }
        return null;
    }

    /**
     * Returns the stored time only if the log has text after its first ':' and that text contains
     * a comma. For example, "A:b,c" splits into "A" and "b,c", and "b,c" splits into two parts.
     * Any other case clears the cache and returns "".
     */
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

    /**
     * Has three paths. With a UUID but no credentials, a user is generated first. With
     * credentials, they are validated and then used. With neither, the call fails with 5008.
     */
    public void getLastConnectionDetails(final Callback<ConnectionDetails> callback) {
        if (uUID != null && vpnCredentials == null) {
            if (atomRepository != null) {
                atomRepository.generateUser(mApiUrls.getVam_generate(),
                        mApiUrls.getAuthAccessToken(), mSecretKey,
                        uUID, new Callback<VpnUserModel>() {
                            @Override
                            public void onError(AtomException exception) {
                                // Generation failures are wrapped as 5044 with the cause attached,
                                // and network failures stay on onNetworkError.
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
                                // Credentials must be stored before the next call, because the
                                // request reads the username from vpnCredentials.
                                setVPNCredentials(new VPNCredentials(vpnUserModel.getVpnUsername(), vpnUserModel.getVpnPassword()));
                                atomRepository.getLastConnectionDetail(mApiUrls.getCa_getLastConnectionDetails(),
                                        mApiUrls.getAuthAccessToken(), mSecretKey,
                                        vpnCredentials.getUsername(), callback);
                            }
                        });
            }
        } else if (vpnCredentials != null) {
            try {
                // A validation failure reaches onError and no request is sent.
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

    /**
     * Loads from storage only when nothing is held in memory and persistence is on. The loaded
     * value is also pushed into the singleton so later calls on it see the same object.
     */
    public VPNProperties getVPNProperties() {
        if(vpnProperties==null && atomConfig.isPersistVPNDetails()){
            String vpnPropertiesStr = Common.getSaveData(mContext, "VPNProperties");
            vpnProperties= ((VPNProperties) Common.getObjectFromXStream(vpnPropertiesStr));
            if(sInstance!=null){
                sInstance.setVpnProperties(vpnProperties);
            }
        }
        return vpnProperties;
    }


    public void getRecommendedCountry(Callback<Country> callback) {
        // Works only while DISCONNECTED. Any other status fails with 5113 without a request.
        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
             if(atomRepository!=null)
                atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(),
                        mApiUrls.getAuthAccessToken(), mSecretKey,
                        new Callback<IP2LocationResponse>() {
                            @Override
                            public void onError(AtomException exception) {
                                // On failure, this falls back to the offline default country,
                                // matched by name in mCountryList. The call fails with 5114 if
                                // there is no default or no match.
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
                                // and a miss falls back to the default country.
                                if (ip2LocationResponse != null) {
                                    if (mCountryList != null) {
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
                                    }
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


    /**
     * Created on first use. Later calls return the same queue instance.
     */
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

    /**
     * A non-empty cached list is reused. An empty or missing one is rebuilt from mCountryList.
     * Callers always receive a copy, so they cannot change the cache.
     */
    public void getCountriesForSmartDialing(CollectionCallback<Country> callback) {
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
                            // Both failure kinds reach the caller's onError.
                            callback.onError(exception);
                        }

                        @Override
                        public void onSuccess(List<Country> countries) {
                            // Reads mCountryList rather than the countries argument, so it relies
                            // on getRemoteCountries having filled that field before onSuccess.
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
                        // new Handler() binds to the calling thread's Looper and throws on a
                        // thread without one. That exception is swallowed here, so no retry is
                        // scheduled in that case.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> loadCountries(callback), 2000);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Unlike the remote path, an empty result here is still delivered as success; only
                // null gives 5056.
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

    /**
     * Fetches remotely only when nothing is cached. Otherwise it returns a copy of the cached
     * list.
     */
    public void getCountries(CollectionCallback<Country> callback) {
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

    /**
     * An empty source list fails with 5056. If no physical countries remain after filtering, it
     * fails with 5117.
     */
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

    /**
     * An empty source list fails with 5056. If no virtual countries remain after filtering, it
     * fails with 5116.
     */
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


    /**
     * Requires mCountryInventoryList. Data centers are fetched once when missing, and later calls
     * go straight to pinging. When mCountryInventoryList is null, nothing happens.
     */
    public void getOptimizedCountries(CollectionCallback<Country> callback) {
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
                    // The result is stored even when null, so a null reply triggers another fetch
                    // on the next call.
                    mInventoryDataCenterList = inventoryDataCenters;
                    if (mInventoryDataCenterList != null) {
                        doPingProcess(mCountryInventoryList, callback);
                    } else {
                        // Without data centers no ping is done, and countries come straight from
                        // the offline inventory.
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


    /**
     * Fetches remotely only when nothing is cached. Otherwise it returns a copy of the cached
     * protocol list.
     */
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
        // Under JUnit every id is accepted, so tests do not depend on this filter.
        if (Common.isJUnitTest()) {
            return true;
        }
        // Only "UDP" and "TCP" are accepted, ignoring case. A null or empty id returns false.
        if (!TextUtils.isEmpty(protocolId)) {
            return protocolId.equalsIgnoreCase("UDP") || protocolId.equalsIgnoreCase("TCP");
        }
        return false;
    }

    List<Country> getPhysicalCountryList(List<Country> countries) {
        return Linq.stream(countries).where(country -> isPhysicalCountry(country)).toList();
    }

      List<Country> getVirtualCountryList(List<Country> countries) {
        return Linq.stream(countries).where(Country::isVirtual).toList();
    }
}
