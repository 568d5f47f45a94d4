/*
 * Source-only annotation holding the protocol strings UDP, TCP and IKEV; it is discarded after
 * compilation.
 */
package com.lorrovia.sdk.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ProtocolName {

    String UDP = "UDP";
    String TCP = "TCP";
    String IKEV = "IKEV";
}
