/*
 * An Android Service that offers no binding: onBind returns null, so no client ever receives an
 * IBinder from it.
 */
package com.lorrovia.sdk.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that follows the OpenVPN connection status; nothing binds to it.
 */
public class OVPNStatusListener extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
