/*
 * Turns engine state updates into SDK callbacks along one path: updateState hops to the main
 * looper, and onState branches on the level into the connected, not-connected and in-progress
 * cases. init and every setter must run before the first update is delivered, because onState uses
 * each list and listener without null checks. Two per-instance flags, mConnecting and mIsCancel,
 * carry one attempt's context from update to update, while the static fields are shared with other
 * code. After a connected state, two deferred checks follow: a browsing check and one location
 * request per location listener.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectedLocationListener;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.EventListener;
import com.lorrovia.sdk.android.VPNStateListener;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;

import java.util.Calendar;
import java.util.List;

/**
 * Bridge from the OpenVPN engine to the SDK: follows VpnStatus and turns its state changes into the SDK's
 * listener callbacks, on the main thread. An attempt runs from the first connecting state to connected or
 * to not-connected; not-connected during an attempt is a failure handed to the unable-to-connect listener,
 * unless the attempt was cancelled (AtomManager reports the cancel itself); not-connected after connected
 * is a disconnect. AtomManager's vpnState follows the states handed on, as AtomManager keeps it for the other engine.
 */
public class StatusListener implements VpnStatus.StateListener {

    /** Stamped by AtomManager just before dialing, "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String mConnectToServerStartTime = "";
    /** When the tunnel came up, same format; "" while not connected. */
    public static String mLastConnectedTime = "";
    /** True while a connected tunnel's end is still to be reported. */
    public static boolean shouldCallDisconnect;

    public interface UnableToConnectListener {
        void onUnableToConnect(AtomException exception, ConnectionDetails details);
    }

    private Context mContext;
    private List<VPNStateListener> mVpnStateListeners;
    private List<ConnectedLocationListener> mConnectedLocationListeners;
    private UnableToConnectListener mUnableToConnectListener;
    private EventListener mAnalyticsEventListener;
    /**
     * Cleared on every not-connected state, so setIsCancel(true) has to come before the
     * not-connected update it is meant to mark.
     */
    private boolean mIsCancel;
    /**
     * Set by any in-progress level and cleared by connected and not-connected states; it tells a
     * failed attempt apart from the end of a working tunnel.
     */
    private boolean mConnecting;

    public void init(Context context) {
        mContext = context;
        VpnStatus.addStateListener(this);
    }

    public void setVPNStateListeners(List<VPNStateListener> listeners) {
        mVpnStateListeners = listeners;
    }

    public void setConnectedLocationListeners(List<ConnectedLocationListener> listeners) {
        mConnectedLocationListeners = listeners;
    }

    public void setUnableToConnectListener(UnableToConnectListener listener) {
        mUnableToConnectListener = listener;
    }

    public void setAnalyticsEventListener(EventListener listener) {
        mAnalyticsEventListener = listener;
    }

    public void setIsCancel(boolean isCancel) {
        mIsCancel = isCancel;
    }

    @Override
    public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level) {
        // Engine updates can arrive on any thread; posting keeps every listener call and flag
        // change on the main thread, in arrival order.
        new Handler(Looper.getMainLooper()).post(() -> onState(state, level));
    }

    private void onState(String state, ConnectionStatus level) {
        ConnectionDetails details = ConnectionDetails.getConnectionDetails();
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            mConnecting = false;
            shouldCallDisconnect = true;
            setVpnState("CONNECTED");
            mLastConnectedTime = Common.getCurrentTime(Calendar.getInstance());
            // The connect time is also kept in the default shared preferences under
            // lastConnectedTime; the static field is cleared on disconnect but the stored copy is
            // not.
            Preferences.getDefaultSharedPreferences(mContext).edit().putString("lastConnectedTime", mLastConnectedTime).apply();
            // Each listener gets all three calls, in this order, before the next listener is
            // called.
            for (VPNStateListener listener : mVpnStateListeners) {
                listener.onStateChange("Connected");
                listener.onConnected(details);
                listener.onConnected();
            }
            mAnalyticsEventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null, details);
            checkBrowsing();
            reportConnectedLocation();
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            mLastConnectedTime = "";
            // When mIsCancel is set and no connected tunnel is waiting to be reported, both
            // branches are skipped and nothing is reported.
            if (mConnecting && !mIsCancel) {
                // UNREACHABLE gives 5064 and every other not-connected state gives 5063; the raw
                // state travels as the inner exception's message.
                int code = "UNREACHABLE".equals(state) ? 5064 : 5063;
                mUnableToConnectListener.onUnableToConnect(new AtomException(code, Errors.getErrorMessage(code), new AtomException(0, state)), details);
            } else if (shouldCallDisconnect) {
                shouldCallDisconnect = false;
                setVpnState("DISCONNECTED");
                details.setCancelled(mIsCancel);
                for (VPNStateListener listener : mVpnStateListeners) {
                    listener.onStateChange("Disconnected");
                    listener.onDisconnected(details);
                    listener.onDisconnected(mIsCancel);
                }
                // The same mIsCancel value picks the event name and is passed to the listeners
                // before both flags are reset below.
                mAnalyticsEventListener.onAnalyticsEvent(mIsCancel ? "AnalyticsCancelledEvent" : "AnalyticsDisconnectedEvent", null, details);
            }
            mConnecting = false;
            mIsCancel = false;
        } else {
            // first is true only for the opening update of an attempt, so onConnecting fires once
            // per attempt while onStateChange fires on every update.
            boolean first = !mConnecting;
            mConnecting = true;
            // Example: START, then a level with no reply yet, then SERVER_REPLIED gives
            // Connecting, then Waiting for server reply, then Server replied. Any level other than
            // the two named maps to the waiting label.
            String label = level == ConnectionStatus.LEVEL_START ? "Connecting"
                    : level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ? "Server replied" : "Waiting for server reply";
            setVpnState(label);
            for (VPNStateListener listener : mVpnStateListeners) {
                if (first) listener.onConnecting();
                listener.onStateChange(label);
            }
        }
    }

    /**
     * Does nothing when AtomManager has no instance, so states seen before it exists are not
     * recorded there.
     */
    private static void setVpnState(String state) {
        if (AtomManager.getInstance() != null) AtomManager.getInstance().vpnState = state;
    }

    private boolean stillConnected() {
        // The deferred callbacks use this to drop results that arrive after the tunnel went down;
        // it returns false when AtomManager has no instance.
        return AtomManager.getInstance() != null && AtomManager.getInstance().getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTED");
    }

    /** As AtomManager does for the other engine: 5 s after connecting, whether the tunnel browses; 5097 while still connected when not. */
    private void checkBrowsing() {
        // The connectivity result always updates lastConnectionWasUTB, even after a disconnect;
        // only the report itself requires a tunnel that is still connected.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Common.internetConnectivityAvailable(mContext, 4000, ApiUrls.getInstance(mContext), isBrowsing -> {
            ConnectionDetails details = ConnectionDetails.getConnectionDetails();
            details.setLastConnectionWasUTB(!isBrowsing);
            if (!isBrowsing && stillConnected()) {
                AtomException exception = new AtomException(5097, Errors.getErrorMessage(5097));
                mAnalyticsEventListener.onAnalyticsEvent("AnalyticsUnableToBrowseEvent", exception, details);
                for (VPNStateListener listener : mVpnStateListeners) listener.onUnableToAccessInternet(exception, details);
            }
        }), 5000);
    }

    /** Same hand-off as AtomManager makes for the other engine: the location, or 5110 when it cannot be had, while still connected. */
    private void reportConnectedLocation() {
        // Sends one location request per listener, and each answer is checked with stillConnected
        // when it arrives. A successful reply carries code 0 with an empty message; a null
        // location or any error carries 5110.
        for (ConnectedLocationListener listener : mConnectedLocationListeners) {
            AtomManager.getInstance().getConnectedLocation(new Callback<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (stillConnected()) listener.onConnectedLocation(location, location != null ? new AtomException(0, "") : new AtomException(5110, Errors.getErrorMessage(5110)));
                }

                @Override
                public void onError(AtomException atomException) {
                    if (stillConnected()) listener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                }

                @Override
                public void onNetworkError(AtomException atomException) {
                    if (stillConnected()) listener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                }
            });
        }
    }
}
