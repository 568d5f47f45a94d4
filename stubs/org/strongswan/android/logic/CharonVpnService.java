// Stand-in for org.strongswan.android.logic.CharonVpnService (the strongSwan engine's tunnel service, not served):
// started with the id of a stored profile (extra VpnProfileDataSource.KEY_ID), it hands the profile to the bound
// VpnStateService, which runs the stand-in tunnel.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Unlike strongSwan's service, it builds no VPN interface. A profile that arrives before the bind
 * completes waits in mPending, and only the latest one is kept.
 */
public class CharonVpnService extends VpnService {
    private VpnStateService mState;
    private VpnProfile mPending;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mState = ((VpnStateService.LocalBinder) service).getService();
            if (mPending != null) mState.connect(mPending);
            mPending = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mState = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = new VpnProfileDataSource(this).open().getVpnProfile(intent.getLongExtra(VpnProfileDataSource.KEY_ID, 0));
        if (profile != null && mState != null) mState.connect(profile);
        else if (profile != null) mPending = profile;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }
}
