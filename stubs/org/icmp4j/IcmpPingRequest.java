// Stand-in for org.icmp4j's IcmpPingRequest (the icmp4j library is not served): the fields a ping reads.
package org.icmp4j;

public class IcmpPingRequest {

    private long timeout;
    private int packetSize;
    private String host;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
