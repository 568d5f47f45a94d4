/*
 * Stateless, package-private static accessors, each returning the same constant on every call.
 */
package com.lorrovia.sdk.android;

/**
 * Key holder. No key is kept in this build: both methods answer an empty key.
 */
class Xyz {

    static String getAS() {
        return "";
    }

    static String getDC() {
        return "";
    }
}
