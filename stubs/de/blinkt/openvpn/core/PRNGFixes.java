// Stand-in for de.blinkt.openvpn.core.PRNGFixes (the OpenVPN engine, not served). The fixes concern the
// SecureRandom of Android 4.1-4.3 (API 16-18) only; the app's minSdkVersion is 21, so there is nothing to fix.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    private PRNGFixes() {
    }

    public static void apply() {
    }
}
