// Stand-in for org.strongswan.android.logic.VpnStateService (the strongSwan engine, not served): the local bound
// service that holds the tunnel's state and reports it to its listeners on the main thread. No tunnel can run
// here: for the profile CharonVpnService hands over it goes CONNECTING, then CONNECTED when the gateway is this
// machine (127.0.0.1 or localhost; the address line goes to files/charon.log as the engine logs it), or
// DISABLED with ErrorState.UNREACHABLE for any other gateway; disconnect() goes through DISCONNECTING to DISABLED.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    /** The address the stand-in tunnel gives this device. */
    private static final String TUNNEL_ADDRESS = "10.10.0.2";
    private static final long STEP_MS = 500;
    private static State sCurrentState = State.DISABLED;

    private final IBinder mBinder = new LocalBinder();
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;

    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged(State state);
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    void connect(VpnProfile profile) {
        mHandler.removeCallbacksAndMessages(null);
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        String gateway = profile.getGateway();
        boolean local = "127.0.0.1".equals(gateway) || "localhost".equalsIgnoreCase(gateway);
        mHandler.postDelayed(() -> {
            if (local && writeLog("installing new virtual IP " + TUNNEL_ADDRESS + "\n")) setState(State.CONNECTED, ErrorState.NO_ERROR);
            else setState(State.DISABLED, local ? ErrorState.GENERIC_ERROR : ErrorState.UNREACHABLE);
        }, STEP_MS);
    }

    public static State getCurrentVPNState() {
        return sCurrentState;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        if (mState == State.DISABLED) return;
        setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        stopService(new Intent(this, CharonVpnService.class));
        mHandler.post(() -> setState(State.DISABLED, ErrorState.NO_ERROR));
    }

    private boolean writeLog(String line) {
        try (FileWriter log = new FileWriter(new File(getFilesDir(), "charon.log"))) {
            log.write(line);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void setState(State state, ErrorState error) {
        mState = state;
        sCurrentState = state;
        mError = error;
        for (VpnStateListener listener : new ArrayList<>(mListeners)) {
            listener.stateChanged(state);
        }
    }
}
