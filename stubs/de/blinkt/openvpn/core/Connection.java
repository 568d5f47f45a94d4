// Stand-in for de.blinkt.openvpn.core.Connection (the OpenVPN engine, not served): one remote of a profile.
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
