package com.eltetro.snaptube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Does the part of Android that Robolectric leaves to the caller: one running instance of each
 * service the app starts or binds, the activities its intents name, and the clock.
 */
public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    public final List<Activity> screens = new ArrayList<>();

    public AndroidHost() throws Exception {
        // A manager left by an earlier run in this JVM belongs to another Application.
        for (String name : new String[]{"sInstance", "appInstance"}) {
            Field f = AtomManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowVpnService.setPrepareResult(null); // the user has given the VPN consent
        service(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        service(new Intent(app, VpnStateService.class));
    }

    /** Points the SDK at the API server replacement by its own settings: saved API URLs, last good base URL. */
    public static void useApi(ApiServer api) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String text = new String(new URL(api.baseUrl() + "android/3.3.0/api_urls.json").openStream().readAllBytes(), StandardCharsets.UTF_8);
        ApiUrls.setInstance(app, Common.getObjectFromGSON(JsonParser.parseString(text).getAsJsonObject().get("body").toString(), ApiUrls.class));
        Common.saveData(app, "last_success_url", api.baseUrl());
    }

    /** The one instance of the intent's service; its binder answers binds with intents like this one. */
    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            services.put(name, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws Exception {
        T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        screens.add(activity);
        return activity;
    }

    /** Advances the clock in steps of 100 ms, up to ms, until done. */
    public boolean run(long ms, BooleanSupplier done) throws Exception {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service(i).onStartCommand(i, 0, 1);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) launch(i);
            }
        }
        return done.getAsBoolean();
    }

    public boolean opened(Class<? extends Activity> screen) {
        return screens.stream().anyMatch(screen::isInstance);
    }
}
