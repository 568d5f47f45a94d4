/*
 * Keeps the single Application object in a static field when the process starts, and sets up the
 * VPN SDK lazily. getAtomManager builds an AtomConfiguration from the secret key only when no
 * AtomManager instance exists yet, then returns whatever instance the SDK holds.
 */
package com.eltetro.snaptube;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.sdk.android.AtomManager;

public class MyApplication extends Application {

    /**
     * The reseller's secret key for the VPN SDK.
     */
    public static final String SECRET_KEY = "local-secret-key";

    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application is
     * created.
     */
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Initialises the SDK on the first call.
     */
    public AtomManager getAtomManager() {
        // A failed initialise is only logged, so the value returned below can still be null and
        // callers must check it.
        if (AtomManager.getInstance() == null) {
            try {
                AtomManager.initialize(this, new AtomConfiguration.Builder(SECRET_KEY).build(), null);
            } catch (AtomValidationException e) {
                GFX.setLog("initialize : " + e);
            }
        }
        return AtomManager.getInstance();
    }
}
