// Stand-in for de.blinkt.openvpn.core.ConnectionStatus (the OpenVPN engine, not served): the tunnel's level.
package de.blinkt.openvpn.core;

/**
 * Only five of the engine's levels are defined here.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_WAITING,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
