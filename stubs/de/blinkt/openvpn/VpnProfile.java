// Stand-in for de.blinkt.openvpn.VpnProfile (the OpenVPN engine, not served): a client profile with the public
// fields the SDK sets and reads; saved whole by ProfileManager.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String INLINE_TAG = "[[INLINE]]";

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public Connection[] mConnections = new Connection[0];
    public String mCaFilename;
    public String mUsername;
    public String mPassword;
    /** true with an empty set: every app goes through the tunnel; false: only the listed packages. */
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mUseCustomConfig;
    public String mCustomConfigOptions;
    public String mServerName;
    public String mServerPort;

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
