// Stand-in for org.icmp4j's IcmpPingUtil (the icmp4j library is not served). Raw ICMP needs
// privileges, so the reachability check is InetAddress.isReachable within the request's timeout;
// the round trip is measured and is at least 1 ms for a reply. Only this machine (127.0.0.1,
// localhost) is probed; any other host counts as unreachable.
package org.icmp4j;

import java.io.IOException;
import java.net.InetAddress;

public class IcmpPingUtil {

    public static IcmpPingRequest createIcmpPingRequest() {
        return new IcmpPingRequest();
    }

    public static IcmpPingResponse executePingRequest(IcmpPingRequest request) throws IOException {
        String host = request.getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
            return new IcmpPingResponse(false, 0);
        }
        long start = System.nanoTime();
        boolean reached = InetAddress.getByName(host).isReachable((int) request.getTimeout());
        int rtt = (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
        return new IcmpPingResponse(reached, reached ? rtt : 0);
    }
}
