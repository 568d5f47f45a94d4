/*
 * Receives one outcome per PortManager scan: the port found, or a failure.
 */
package com.lorrovia.sdk.android.multiport.portmanager;

/**
 * Result of a port scan, delivered on the main thread.
 */
public interface PortSearchInterface {
    void onScanSuccess(int port);

    void onScanFail();
}
