/*
 * Only forwards the given base factory to the superclass constructor and overrides nothing.
 */
package com.lorrovia.sdk.android.common.ssl;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory whose sockets have TLSv1.2 enabled; the wrapper itself is the core's.
 */
public class Tls12SocketFactory extends com.lorrovia.core.helper.Tls12SocketFactory {

    public Tls12SocketFactory(SSLSocketFactory base) {
        super(base);
    }
}
