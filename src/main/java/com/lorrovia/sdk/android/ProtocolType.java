/*
 * The same three source-only string constants as ProtocolName, kept as a separate annotation type.
 */
package com.lorrovia.sdk.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ProtocolType {

    String UDP = "UDP";
    String TCP = "TCP";
    String IKEV = "IKEV";
}
