/*
 * Speed-test strategy keyed by location and protocol. Common.getVpnPropertiesParam turns the
 * stored properties into request parameters when getServers runs, and the credentials go to the
 * repository with them, unlike the PSK strategy, which drops them. The servers or the failure
 * arrive only through the callback.
 */
package com.lorrovia.sdk.android.connection.speedTest;

import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.remote.AtomRepository;

/**
 * Servers for the country, city or channel and protocols of the VPN properties.
 */
public class SpeedTestParams implements SpeedTestStrategy {
    private final VPNProperties vpnProperties;

    public SpeedTestParams(VPNProperties vpnProperties) {
        this.vpnProperties = vpnProperties;
    }

    @Override
    public void getServers(ApiUrls apiUrls, AtomRepository atomRepository, String secretKey, VPNCredentials credentials, Callback<SpeedTestBody> callback) {
        atomRepository.getServers(apiUrls.getSpeedtest_getServers(), apiUrls.getAuthAccessToken(), secretKey, Common.getVpnPropertiesParam(vpnProperties), credentials, callback);
    }
}
