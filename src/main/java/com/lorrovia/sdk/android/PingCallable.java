/*
 * Pings one data center's address over ICMP through icmp4j, records the outcome on that same
 * data-center object, and returns it from call(). Each instance owns its own request, so several
 * can run side by side on an executor. Every path returns the object. Interruption, a blank
 * address or any exception marks it unreachable, and only a successful reply also stores the
 * round-trip time.
 */
package com.lorrovia.sdk.android;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;

class PingCallable implements Callable<InventoryDataCenter> {


    private final InventoryDataCenter dataCenter;
    private final IcmpPingRequest request;

    {
        // Created once per callable, so concurrent calls never share one request; each call sets
        // timeout, size and host on its own request before sending it.
        request = IcmpPingUtil.createIcmpPingRequest();
    }

    PingCallable(InventoryDataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public InventoryDataCenter call() {

        try {

            // Checked before any network work, so a thread that is already interrupted reports
            // unreachable without sending a ping.
            if (Thread.currentThread().isInterrupted()) {
                dataCenter.setReachable(false);
                return dataCenter;
            }

            if (TextUtils.isEmpty(dataCenter.getPingIpAddress())) {
                dataCenter.setReachable(false);
                return dataCenter;
            }

            try {
                request.setTimeout(1000L);
                request.setPacketSize(24);
                request.setHost(dataCenter.getPingIpAddress());

                IcmpPingResponse response =
                        IcmpPingUtil.executePingRequest(request);

                if (response.getSuccessFlag()) {
                    dataCenter.setReachable(true);
                    dataCenter.setResponseTime(response.getRtt());
                } else {
                    dataCenter.setReachable(false);
                }

            } catch (Exception ex) {
                dataCenter.setReachable(false);
            }

        } catch (Exception ex) {
            dataCenter.setReachable(false);
        }

        return dataCenter;
    }

}
