/*
 * Speed-test strategy keyed by the pre-shared key. It sends the PSK that it reads from the VPN
 * properties when getServers runs, together with the token path and the secret key, and ignores
 * the credentials argument. The result arrives only through the callback handed to the repository,
 * since the method returns nothing.
 */
package com.lorrovia.sdk.android.connection.speedTest;

import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.remote.AtomRepository;

/**
 * Servers for a pre-shared key.
 */
public class SpeedTestPSK implements SpeedTestStrategy {
    private final VPNProperties vpnProperties;

    public SpeedTestPSK(VPNProperties vpnProperties) {
        this.vpnProperties = vpnProperties;
    }

    @Override
    public void getServers(ApiUrls apiUrls, AtomRepository atomRepository, String secretKey, VPNCredentials credentials, Callback<SpeedTestBody> callback) {
        atomRepository.getServers(apiUrls.getSpeedtest_getServers(), apiUrls.getAuthAccessToken(), secretKey, vpnProperties.getPSK(), callback);
    }
}
