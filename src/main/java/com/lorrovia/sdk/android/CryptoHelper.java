/*
 * Has one static method whose arguments are never read; it throws GeneralSecurityException on
 * every call.
 */
package com.lorrovia.sdk.android;

import java.security.GeneralSecurityException;

/**
 * Decrypt helper. No decryption is available in this build, so every call is refused and the
 * callers take their own failure paths.
 */
class CryptoHelper {

    static String decrypt(String data, String key) throws Exception {
        throw new GeneralSecurityException("decryption unavailable");
    }
}
