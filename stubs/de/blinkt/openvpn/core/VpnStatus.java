// Stand-in for de.blinkt.openvpn.core.VpnStatus (the OpenVPN engine, not served): the tunnel's current state,
// level and log line, and the listeners that follow them.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.blinkt.openvpn.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
    }

    public static void addStateListener(StateListener listener) {
        // A new listener is not told the current state here, whereas the engine's VpnStatus calls
        // it at once with the last state.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            mLastState = state;
            mLastStateMessage = message;
            mLastStateResId = resId;
            mLastLevel = level;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** The state's text, then ":" and the message when there is one, e.g. "Connected:SUCCESS,10.8.0.2,...". */
    public static synchronized String getLastCleanLogMessage(Context context) {
        String text = context.getString(mLastStateResId);
        return TextUtils.isEmpty(mLastStateMessage) ? text : text + ":" + mLastStateMessage;
    }

    public static void logException(Throwable e) {
        Log.e("OpenVPN", "state " + mLastState, e);
    }
}
