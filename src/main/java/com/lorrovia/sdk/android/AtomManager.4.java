package com.lorrovia.sdk.android;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.google.gson.internal.LinkedHashTreeMap;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.silencedut.taskscheduler.Task;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener,
        InternetConnectivityListener {

    private static AtomManager sInstance;
    @Inject
    AtomRepository atomRepository;
    private String getServerRequestTime;
    private boolean isPingOptimizationSuccessful;
    private String lastMPKey;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<InventoryChannel> mChannelInventoryList;
    List<Channel> mChannelList;
    List<InventoryCity> mCityInventoryList;
    List<City> mCityList;
    private Context mContext;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    private boolean mIsCancel;
    List<InventoryProtocol> mProtocolInventoryList;
    Queue<Server> mServerQueue;
    List<String> mpEventsList;
    private int resellerId;
    private Protocol secondaryProtocol;
    private Protocol tertiaryProtocol;
    private VPNCredentials vpnCredentials;
    private VPNProperties vpnProperties;
    private String vpnType;
    private int updScannedPort;
    private TimeTaken timeTaken;
    OfflineInventoryProvider offlineInventoryProvider;
    InternetAvailabilityChecker mInternetAvailabilityChecker;
    private String mSecretKey;
    private ApiUrls mApiUrls;

    static String getIpAddress(String dns) {
        try {
            // getByName parses an IP literal directly and resolves a host name through DNS.
            InetAddress inetAddress = InetAddress.getByName(dns);
            // Only a non-loopback IPv4 address is returned. Loopback, IPv6 and lookup failures all
            // give an empty string.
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

    private void getBestServers() {
        getServerRequestTime = Common.getCurrentTime(Calendar.getInstance());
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
                // The elapsed time is stored before the cancel check, so a cancelled request still
                // records how long the server search took.
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                // These five codes trigger a redial instead of a dial error. Any other code is
                // shown to the listener via onDialError and posted with its own code and message.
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
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                // Only codes 5015 and 5014 lead to a redial here. Every other network error is
                // reported, and it is always posted as 5015 whatever code it carried.
                if (error.getCode() == 5015
                        || error.getCode() == 5014) {
                    tryRedialingIfAPIFails(error);
                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(error, connectionDetails);
                    if (atomRepository != null) {
                        // The message and code are both fixed to 5015 rather than taken from the
                        // error.
                        atomRepository.postVpnErrors(mApiUrls.getCa_postVpnError(), mApiUrls.getAuthAccessToken(), mSecretKey, vpnCredentials, Errors.getErrorMessage(5015), 5015);
                    }
                }
            }

            @Override
            public void onSuccess(SpeedTestBody result) {
                // As in the error paths, timing and the raw response are recorded before the
                // cancel check, so cancelled searches are still measured.
                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));
                ConnectionDetails.getConnectionDetails().setFastestServerFindingApiResponse(Common.objectToString(result));
                ConnectionDetails.getConnectionDetails().setFastestServerFindingApiCode(result.getHeader().getCode());
                /***
                 * No need to handle the situations which may originate because user has cancelled the API request
                 */
                if (mIsCancel) return;

                // With failover disabled, servers whose speed test method is "FO" or "LFO" are
                // dropped, so only directly tested servers are dialed.
                if (vpnProperties.isUseFailoverEnabled)
                    mServerQueue = result.getServerQueue();
                else {
                    List<Server> toBeDialedServerQueueList = Linq
                            .stream(result.getServerQueue())
                            .where(server -> isNotFailoverServer(server)).toList();
                    mServerQueue = new LinkedList<>(toBeDialedServerQueueList);
                }

                // The local failover fill applies only to parameter-based dials with failover
                // enabled. A PSK dial skips it and is marked as not optimized.
                if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                    String failoverServerStartTime = Common.getCurrentTime(Calendar.getInstance());
                    if (vpnProperties.isUseFailoverEnabled) {
                        // Only the most specific non-null selection is used: channel first, then
                        // city, then country. With none of them set, nothing is added and no build
                        // time is recorded.
                        if (vpnProperties.getChannel() != null) {
                            // The queue built just above is passed in, so it must be assigned
                            // before these calls.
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
                // The shared field is dialed, so a later getLinuxServer works on this same queue.
                dialVpnUsingServers(mContext, mServerQueue);
            }

            boolean isNotFailoverServer(Server server) {
                boolean isNotFailoverServer = !server.getSpeedTestMethod().equals("FO") && !server.getSpeedTestMethod().equals("LFO");
                return isNotFailoverServer;
            }
        });
    }

    /**
     * A null type is reported as "OPEN_VPN".
     */
    private String getCurrentVPNType() {
        if(this.vpnType!=null)
            return this.vpnType;
        else
            return "OPEN_VPN";

    }

    private String getCurrentVpnLog(Context context)
    {
        // This reads the field directly, so a null vpnType yields "Not Open VPN" even though
        // getCurrentVPNType reports "OPEN_VPN" for it.
        if("OPEN_VPN".equals(vpnType))
            return VpnStatus.getLastCleanLogMessage(context);
        else
            return "Not Open VPN";
    }

    private void getDataCenters(final CollectionCallback<InventoryDataCenter> callback) {
        // Once the list is cached, it is returned as is on every call. With no repository and no
        // cache, the callback is never invoked.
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
                            // The result is cached, so later calls are answered from memory
                            // without a request. A null body calls no callback at all.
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

    private HashMap<Integer, InventoryDataCenter> getDataCentersHashMap(List<InventoryDataCenter> mInventoryDataCenterList) {
        // Null entries are skipped. If two data centers share an id, the later one in the list
        // replaces the earlier.
        HashMap<Integer, InventoryDataCenter> dataCenterList = new HashMap<Integer, InventoryDataCenter>();
        for (InventoryDataCenter dataCenters : mInventoryDataCenterList) {
            if (dataCenters != null) {
                dataCenterList.put(dataCenters.getId(), dataCenters);
            }
        }
        return dataCenterList;
    }

    private int getDefaultPorNumber(InventoryProtocol protocol) {
        int defaultPortNumber = 0;
        if (protocol != null) {
            // A positive port from the inventory wins. Otherwise "TCP" gives 80 and "UDP" gives
            // 53, matched case-sensitively. Any other protocol, or a null one, gives 0.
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

    private String getDeviceType(Context context) {
        if (runningOnAndroidTV(context)) {
            return "androidtv";
        } else {
            return "android";
        }

    }

    /**
     * This can return null until sInstance has been assigned.
     */
    public static AtomManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else
            return null;
    }

    private Server getLinuxServer() {
        // Each poll removes the server from the shared queue. Non-linux servers skipped here are
        // gone for later dials, and a miss leaves the queue empty.
        if (mServerQueue == null || mServerQueue.isEmpty()) return null;
        Server linuxServer;
        while (!mServerQueue.isEmpty()) {
            linuxServer = mServerQueue.poll();
            if (linuxServer != null && !TextUtils.isEmpty(linuxServer.getServerType())) {
                // The match ignores case, so "Linux" and "LINUX" also count. Servers with a null
                // or empty type are dropped.
                if (linuxServer.getServerType().equalsIgnoreCase("linux")) {
                    return linuxServer;
                }
            }
        }
        return null;
    }

    private void getLocalDataFromS3Url() {
        if (atomRepository != null) {
            atomRepository.getLocalData(getLocalDataUrl(), new Callback() {
                @Override
                public void onError(AtomException error) {
                    // On either failure path, the inventory is loaded from the API and the pending
                    // analytics events are still saved and built.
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
                    // A null result does nothing, with no API fallback. A parse failure or a
                    // reseller mismatch falls back to the API inventory.
                    if (result != null) {
                        try {
                            InventoryResponse response = Common.getObjectFromGSON(Common.getJSON(result, LinkedHashTreeMap.class), InventoryResponse.class);
                            if (isValidResellerId(response)) {
                                // The file is written on a background task. The in-memory
                                // inventory is filled from the local file only after that write
                                // returns "success"; a failed write leaves it as it was.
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
                                            // Data centers are pinged and the connectivity
                                            // listener registered only while no ping optimization
                                            // has succeeded yet.
                                            if (!isPingOptimizationSuccessful) {
                                                pingAllDataCenters();
                                                mInternetAvailabilityChecker.addInternetConnectivityListener(AtomManager.sInstance);
                                            }
                                                /***
                                                 if vpn is not protected, get acknowledgment server and test port for better optimisation
                                                 */
                                            if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
                                                // The port scan runs only while the VPN is
                                                // disconnected and both lists are loaded. It uses
                                                // the DNS of the first acknowledgement server and
                                                // the first UDP protocol found.
                                                if (mProtocolInventoryList != null && mAcknowledgementServerInventoryList != null) {
                                                    InventoryProtocol protocol = Linq.stream(mProtocolInventoryList).where(candidate -> isUdpProtocol(candidate)).firstOrNull();
                                                    if (protocol != null) {
                                                        new PortManager(mContext, mAcknowledgementServerInventoryList.get(0).getDns(), protocol, new PortSearchInterface() {
                                                            @Override
                                                            public void onScanFail() {
                                                            }

                                                            @Override
                                                            public void onScanSuccess(int port) {
                                                                // The scanned port is kept, and the pings are
                                                                // repeated so they can use it. A failed scan changes
                                                                // nothing.
                                                                updScannedPort = port;
                                                                pingAllDataCenters();
                                                            }

                                                        });
                                                    }
                                                }
                                            }

                                            // The analytics instance is rebuilt only when the key
                                            // differs from the last one, ignoring case, so
                                            // repeated loads with the same key reuse it.
                                            if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                                lastMPKey = getMPKey();
                                                // Create a MPAnalyticsManager instance
                                                MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, lastMPKey));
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

    private String getLocalDataUrl() {
        // The reseller id is appended before the extension. For example, id 42 ends the path in
        // "localdata_42.json". An id of zero or less yields an empty string.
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

    private void getMPEvents(final CollectionCallback<String> mCallback) {
        // Without a repository, no request is made and the callback is never called.
        if (atomRepository != null) {
            getRemoteMPAnalyticsEvents(mCallback);
        }
    }

    private String getMPKey() {
        try {
            if (offlineInventoryProvider != null) {
                if (offlineInventoryProvider.getLocalFileData() != null && offlineInventoryProvider.getLocalFileData().getBody() != null) {
                    // The staging flag from the local data picks the first key argument. Without
                    // local data, or on any exception, the telemetry key is used.
                    return offlineInventoryProvider.getLocalFileData().getBody().isStaging() ?
                            dcMPKey(Xyz.getAS(), Xyz.getDC()) :
                            dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
                }
            }
        } catch (Exception ignore) {
        }
        return dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
    }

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
                        // Only a non-null body replaces the cached acknowledgement servers and
                        // reaches the callback.
                        mAcknowledgementServerInventoryList = offlineInventoryProvider.getInventoryAcknowledgmentServersFromInventory(result);
                        callback.onSuccess(mAcknowledgementServerInventoryList);
                    }
                }
            });
        }
    }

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
                        // Callers get a copy, so changing the returned list leaves the cached
                        // mChannelList untouched.
                        List<Channel> sendingCompanyChannels = new ArrayList<>(mChannelList);
                        callback.onSuccess(sendingCompanyChannels);
                    }
                }
            });
        }
    }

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
                        // As with channels, a copy is handed out so the cached city list is not
                        // shared with the caller.
                        List<City> sendingCompanyCities = new ArrayList<>(mCityList);
                        callback.onSuccess(sendingCompanyCities);
                    }
                }
            });
        }
    }
}
