/*
 * Callback set for VPN connection events. It receives a state string through onStateChange, plus
 * connect, disconnect, dial-error, redial and no-internet events that carry ConnectionDetails, and
 * the error events also carry an AtomException. The deprecated overloads without details have no
 * default body, so every listener must still implement them.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.core.exceptions.AtomException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface VPNStateListener {


    void onStateChange ( String state);

    @Deprecated
    void onDisconnected (boolean wasDisconnected);

    void onDisconnected (ConnectionDetails details);

    @Deprecated
    void onConnecting ();

    @Deprecated
    void onConnected();

    void onConnected(ConnectionDetails details);

    void onDialError(AtomException exception, ConnectionDetails details);

    @Deprecated
    void onPacketsTransmitted(String inPackets, String outPackets);

    void onUnableToAccessInternet (final AtomException exception, ConnectionDetails details);

    void onRedialing (final AtomException exception, ConnectionDetails details);



    /**
     * Source-only annotation whose constants are readable state texts. It is discarded at compile
     * time, so the constants act as plain strings to compare against.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface VPNState {
        String CONNECTING = "Connecting";
        String DISCONNECTED = "Disconnected";
        String CONNECTED = "Connected";
        String VALIDATING = "Validating";
        String RECONNECTING = "Reconnecting";
        String PINGING_SERVER = "Optimizing connection";
        String CONNECTING_DEDICATED_HOSTNAME = "Connecting dedicated hostname";
        String GENERATING_NEW_USER = "Generating new user";
        String WAITING_FOR_SERVER_REPLY = "Waiting for server reply";
        String WAITING_FOR_NETWORK = "Waiting for usable network";
        String AUTHENTICATION_FAILED = "Authentication failed";
        String SERVER_REPLIED = "Server replied";
        String NO_NETWORK_AVAILABLE = "No network available";
        String GETTING_FASTEST_SERVER = "Getting fastest server";
        String GENERIC_VPN_ERROR = "Generic Vpn Error";
        String UNKNOWN = "unknown";
    }
}
