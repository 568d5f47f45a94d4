package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.StatusListener;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener {

    private Context mContext;

    @Inject
    AtomRepository atomRepository;

    private String mLastDialedHostServerType, mLastDialedHostMethod, mLastDialedHost;

    //AtomSDK Module Vars
    private String mSecretKey;
    private boolean mIsCancel;

    //Vpn Module Vars
    private String vpnType;
    private VPNCredentials vpnCredentials;
    private VPNProperties vpnProperties;
    private VpnProfile mIkev2Profile;
    private VpnProfileDataSource mDataSource;
    private TimeTaken timeTaken;
    private ApiUrls mApiUrls;

    //OpenVPN Module Vars
    private static String PROFILE_NAME = "Atom";
    private de.blinkt.openvpn.VpnProfile ovpnProfile;

    //List to hold Multi Port Info
    List<InventoryProtocol> mProtocolInventoryList;
    List<Protocol> mProtocolList;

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

                if (!TextUtils.isEmpty(server.getConfiguration())) {
                    vpnProfileSetup(context, PROFILE_NAME, server);
                } else {
                    Connection mConnection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
                    mConnection.mUseUdp = server.getProtocol().equals("UDP");
                    if (!TextUtils.isEmpty(server.getHost())) mConnection.mServerName = server.getHost();

                    if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {
                        if (!TextUtils.isEmpty(server.getPortNumber())) {
                            try {
                                if (Integer.parseInt(server.getPortNumber()) > 0) {
                                    mConnection.mServerPort = server.getPortNumber();
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        String defaultPort = (mConnection.mUseUdp ? "53" : "80");
                        mConnection.mServerPort = defaultPort;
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

                        if (Common.isConnected(mContext)) startDialing(context);
                        else
                            onDialError(new AtomException(5041, Errors.getErrorMessage(5041)), mConnectionDetails);

                    } else {
                        onDialError(new AtomException(5034, Errors.getErrorMessage(5034)), mConnectionDetails);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5087, Errors.getErrorMessage(5087))), mConnectionDetails);
                }
                break;

            case "IKEV":

                vpnType = "STRONG_SWAN";
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                ConnectionDetails.getConnectionDetails().setDialedPort(0);

                if (server.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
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

    private void startDialing(Context context) {
        if (!mIsCancel) {
            Intent intent = new Intent(context, LaunchVPN.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", ovpnProfile.getUUID().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void setupPropertiesToVpnProfileWithMultiPort(Context context, Server server, de.blinkt.openvpn.VpnProfile selectedProfile, boolean isCustomizePort, int actualDialedPort) {
        if (server != null) {
            setConnectionDetails(server, vpnProperties);
            if (mProtocolInventoryList != null) {

                InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList).where(protocol -> matchesServerInventoryProtocol(server, protocol)).firstOrNull();
                if (inventoryProtocol != null) {
                    // a given port is used only when no port scan is requested; otherwise the port is scanned
                    if (actualDialedPort != 0 && !isCustomizePort) {
                        try {
                            try {
                                //to check customize port
                                InventoryProtocol mProtocol = Linq.stream(mProtocolInventoryList).where(p -> matchesInventoryProtocols(inventoryProtocol, p)).firstOrNull();
                                Preconditions.Conditions.checkMultiPortProtocolSupport(mProtocol, vpnProperties.manualPortNumber);

                                ConnectionDetails.getConnectionDetails().setDialedPort(actualDialedPort);
                                server.setPortNumber(String.valueOf(actualDialedPort));
                            } catch (Exception ex) {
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

}
