// Stand-in for org.icmp4j's IcmpPingResponse (the icmp4j library is not served): the outcome of one ping.
package org.icmp4j;

public class IcmpPingResponse {

    private final boolean successFlag;
    private final int rtt;

    IcmpPingResponse(boolean successFlag, int rtt) {
        this.successFlag = successFlag;
        this.rtt = rtt;
    }

    public boolean getSuccessFlag() {
        return successFlag;
    }

    public int getRtt() {
        return rtt;
    }
}
