/*
 * Pings one data center's address over ICMP and writes the result back into that same DataCenter
 * object, which it then returns. It is run as a Callable, usually on a pool thread. The returned
 * value is the instance passed in, not a copy, so callers see the changes through either
 * reference.
 */
package com.lorrovia.core.ping

import android.text.TextUtils
import com.lorrovia.core.models.DataCenter
import java.util.concurrent.Callable
import org.icmp4j.IcmpPingUtil

class PingCallable(@JvmField val dataCenter: DataCenter) : Callable<DataCenter> {

    override fun call(): DataCenter {
        try {
            // If the thread is already interrupted, no ping is sent and the object comes back with
            // reachable and responseTime unchanged.
            if(!Thread.currentThread().isInterrupted){
                // TextUtils.isEmpty is true for null or "", so a missing address skips pinging and
                // is marked unreachable below.
                if (!TextUtils.isEmpty(dataCenter.pingIpAddress)) {
                    var attemptsLeft = 2 // ping at most twice

                    // Trace: if the first try succeeds, attemptsLeft becomes 0, the decrement
                    // makes it -1 and the loop ends. If it fails, 2 becomes 1, one retry runs, and
                    // 1 becomes 0 ends the loop.
                    while (attemptsLeft > 0) {
                        try {
                            val pingRequest = IcmpPingUtil.createIcmpPingRequest()

                            pingRequest.timeout = 1000L // wait for 1 sec only

                            pingRequest.packetSize = 24

                            pingRequest.host = dataCenter.pingIpAddress
                            val pingResponse = IcmpPingUtil.executePingRequest(pingRequest)

                            if (pingResponse.successFlag) {
                                dataCenter.reachable = true
                                // responseTime is written only on success, so after a failed run
                                // it keeps whatever value it held before.
                                dataCenter.responseTime = pingResponse.rtt
                                attemptsLeft = 0
                            } else {
                                dataCenter.reachable = false

                            }

                        } catch (e: Exception) {
                            dataCenter.reachable = false
                        }

                        attemptsLeft--
                    }
                } else {
                    dataCenter.reachable = false
                }
            }
        } catch (e: Exception) {
            dataCenter.reachable = false
        }


        return dataCenter
    }
}
