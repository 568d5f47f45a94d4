/*
 * Sets up process-wide state the SDK needs before use. The constructor applies the PRNG fixes and
 * registers two notification channels on Android O and later. It also starts the shared static
 * StatusListener once and builds the dependency graph from the given Application. getComponent
 * returns that graph, or builds one itself if no controller has been constructed yet, so callers
 * can reach the graph either way.
 */
package com.lorrovia.sdk.android.di;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.lorrovia.sdk.android.di.component.AtomSDKComponent;
import com.lorrovia.sdk.android.di.component.DaggerAtomSDKComponent;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

public class AtomController {

    /**
     * Shared by every instance. The null check in the constructor stops a second controller from
     * replacing or re-initializing it.
     */
    public static StatusListener mStatus;
    private static AtomSDKComponent component;

    public AtomController(Application application) {
        PRNGFixes.apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(application.getApplicationContext());
        }
        if (mStatus == null) {
            mStatus = new StatusListener();
            mStatus.init(application.getApplicationContext());
        }
        // Runs on every construction, so the newest controller replaces the component that
        // getComponent hands out. No API module is supplied, so the builder falls back to a
        // default one.
        component = DaggerAtomSDKComponent.builder()
                .atomApplicationModule(new AtomApplicationModule(application))
                .atomNetworkModule(new AtomNetworkModule())
                .build();
    }

    /**
     * Registers two channels: a minimal-importance background channel with lights off, and a
     * low-importance status channel with blue lights. Each uses a fixed ID, and the platform keeps
     * one channel per ID, so repeated construction does not create duplicates.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = context.getString(R.string.channel_name_background);
        NotificationChannel mChan = new NotificationChannel("openvpn_bg", name, NotificationManager.IMPORTANCE_MIN);
        mChan.setDescription(context.getString(R.string.channel_description_background));
        mChan.enableLights(false);
        mChan.setLightColor(Color.DKGRAY);
        // getSystemService can return null. In that case the channel object is built but never
        // registered.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChan);
        }

        name = context.getString(R.string.channel_name_status);
        mChan = new NotificationChannel("openvpn_newstat", name, NotificationManager.IMPORTANCE_LOW);
        mChan.setDescription(context.getString(R.string.channel_description_status));
        mChan.enableLights(true);
        mChan.setLightColor(Color.BLUE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChan);
        }
    }

    public static AtomSDKComponent getComponent(Application application) {
        // Lazy path for callers that never constructed an AtomController. Only the first call's
        // Application is used; later arguments are ignored once a component exists.
        if (component == null) {
            component = DaggerAtomSDKComponent.builder()
                    .atomApplicationModule(new AtomApplicationModule(application))
                    .atomNetworkModule(new AtomNetworkModule()).build();
        }
        return component;
    }

}
