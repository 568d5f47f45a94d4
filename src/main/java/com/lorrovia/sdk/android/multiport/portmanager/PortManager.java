/*
 * Finds a reachable port for a protocol by probing candidate ports one at a time and reporting the
 * first that answers. Construction starts a background thread that builds the ordered candidate
 * set in scan and probes it with answersTcp or answersUdp. It then posts the outcome to the main
 * looper, where the optional profile is updated before the listener is told. Scans share no state;
 * each constructor call is its own scan.
 */
package com.lorrovia.sdk.android.multiport.portmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrovia.sdk.android.InventoryProtocol;
import com.lorrovia.sdk.android.common.Common;

import de.blinkt.openvpn.VpnProfile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Scans a protocol's default port, then its multiport range, against the acknowledgement server
 * and reports the first port that answers. The scan starts on construction, on its own thread.
 */
public class PortManager {
    /**
     * Per-port wait for both the TCP connect and the UDP reply, so a scan that finds nothing can
     * take up to about one second per candidate port.
     */
    private static final int TIMEOUT_MS = 1000;
    private static final byte[] PROBE = "ack".getBytes();

    public PortManager(Context context, String acknowledgementServer, InventoryProtocol protocol, PortSearchInterface listener) {
        this(context, acknowledgementServer, null, protocol, null, listener);
    }

    /**
     * When a profile is given, the port found is written into its last connection.
     */
    public PortManager(Context context, String acknowledgementServer, String host, InventoryProtocol protocol, VpnProfile profile, PortSearchInterface listener) {
        // An empty acknowledgement server falls back to host; the four-argument constructor passes
        // a null host.
        String target = !TextUtils.isEmpty(acknowledgementServer) ? acknowledgementServer : host;
        new Thread(() -> {
            int port = scan(target, protocol);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (port > 0) {
                    if (profile != null) {
                        // Runs on the main thread just before the listener call, so the listener
                        // already sees the chosen port in the profile's last connection.
                        profile.mConnections[profile.mConnections.length - 1].mServerPort = String.valueOf(port);
                    }
                    listener.onScanSuccess(port);
                } else {
                    listener.onScanFail();
                }
            });
        }).start();
    }

    private static int scan(String target, InventoryProtocol protocol) {
        // LinkedHashSet keeps insertion order and drops duplicates: a default of 1194 with the
        // range 1194-1196 scans 1194, 1195 and 1196 once each.
        Set<Integer> ports = new LinkedHashSet<>();
        if (protocol.getDefaultPortNumber() > 0) ports.add(protocol.getDefaultPortNumber());
        // Any bad entry, such as one with no dash or a non-numeric bound, ends range parsing;
        // ports added before it are still probed.
        try {
            for (String range : Common.portManipulation(protocol.getMultiportRange())) {
                String[] bounds = range.split("-");
                for (int p = Integer.parseInt(bounds[0].trim()); p <= Integer.parseInt(bounds[1].trim()); p++) ports.add(p);
            }
        } catch (Exception ignored) {
        }
        // Only a protocol name equal to UDP, ignoring case, probes by datagram; every other value
        // uses TCP.
        boolean udp = "UDP".equalsIgnoreCase(protocol.getProtocol());
        for (int port : ports) {
            if (udp ? answersUdp(target, port) : answersTcp(target, port)) return port;
        }
        // Zero means no port was found; the constructor treats any value not above zero as a
        // failure.
        return 0;
    }

    private static boolean answersTcp(String target, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean answersUdp(String target, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.connect(InetAddress.getByName(target), port);
            socket.send(new DatagramPacket(PROBE, PROBE.length));
            // Only a reply that arrives within the timeout counts; the probe content is fixed and
            // the reply's bytes are never examined.
            socket.receive(new DatagramPacket(new byte[64], 64));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
