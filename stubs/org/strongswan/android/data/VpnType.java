// Stand-in for org.strongswan.android.data.VpnType (the strongSwan engine, not served).
package org.strongswan.android.data;

/**
 * Only IKEV2_EAP is defined, of the several IKEv2 types strongSwan offers.
 */
public enum VpnType {
    IKEV2_EAP
}
