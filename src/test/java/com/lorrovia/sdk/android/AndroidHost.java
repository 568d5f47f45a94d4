/*
 * Gives tests the Android runtime pieces the SDK needs around it: one kept instance per service
 * class, started activities launched and recorded in screens, and a main-looper clock advanced in
 * 100 ms steps. The constructor clears static state with fresh() and brings up the two VPN engine
 * services. run() then advances the clock step by step and feeds every intent the app started into
 * service() or launch(). Static helpers start the API server and save its URLs into the SDK's
 * settings, make dead URLs and check exception codes, and Outcome turns SDK callbacks into a value
 * a test can wait for.
 */
package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.di.AtomController;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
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
 * service the app starts or binds, the activities its intents name, and the clock. Shared by the
 * SDK's and the app's tests, with the API server replacement's start and the static resets.
 */
public class AndroidHost {

    /**
     * Resolved against the working directory the tests run in.
     */
    public static final File DATA = new File("stubs/apiserver/data.json");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service's class name, so a repeated start or bind reuses the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every activity launch() created, in order; opened() searches it by type.
     */
    public final List<Activity> screens = new ArrayList<>();

    /** A new process with the engine services running; the user has given the VPN consent. */
    public AndroidHost() throws Exception {
        fresh();
        // A null prepare result means VpnService.prepare asks for no consent screen.
        ShadowVpnService.setPrepareResult(null);
        // OpenVPN's service is given its START_SERVICE action; service() also registers both
        // services for binding.
        service(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        service(new Intent(app, VpnStateService.class));
    }

    /** As in a new process: no manager, configuration, details, tunnel or second engine bridge left by an earlier test. */
    public static void fresh() throws Exception {
        // These statics outlive a single test, so they are cleared by reflection; a test that
        // follows gets no earlier manager or listener.
        for (String name : new String[]{"sInstance", "appInstance", "eventListener"}) set(AtomManager.class, name, null);
        set(ApiUrls.class, "instance", null);
        set(ConnectionDetails.class, "connectionDetails", null);
        set(VpnStatus.class, "mLastLevel", ConnectionStatus.LEVEL_NOTCONNECTED);
        set(VpnStatus.class, "mLastStateMessage", "");
        set(VpnStatus.class, "mLastStateResId", de.blinkt.openvpn.R.string.state_noprocess);
        // Removes every state listener except AtomController.mStatus from VpnStatus's own list,
        // since removeIf changes the list the field holds and leaves the single bridge.
        Field bridges = VpnStatus.class.getDeclaredField("stateListeners");
        bridges.setAccessible(true);
        ((List<?>) bridges.get(null)).removeIf(bridge -> bridge != AtomController.mStatus);
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class; passing null as the
        // target works because these fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the API server replacement on 127.0.0.1 and points the SDK at it by its own settings: saved API URLs, last good base URL. */
    public static ApiServer api(File data) throws Exception {
        // Port 0 lets the server take a free port, which baseUrl() then reports.
        ApiServer api = new ApiServer(data, 0);
        api.start();
        Application app = RuntimeEnvironment.getApplication();
        // Reads the URL list from the server itself, so the saved URLs are whatever it publishes;
        // only the reply's body object is kept.
        String text = new String(new URL(api.baseUrl() + "android/3.3.0/api_urls.json").openStream().readAllBytes(), StandardCharsets.UTF_8);
        ApiUrls.setInstance(app, Common.getObjectFromGSON(JsonParser.parseString(text).getAsJsonObject().get("body").toString(), ApiUrls.class));
        // Saved under the key for the last base URL that worked.
        Common.saveData(app, "last_success_url", api.baseUrl());
        return api;
    }

    /** Saved API URLs with these base URLs and the built-in paths. */
    public static void pointAt(String primary, String secondary) {
        // Only base_url and secondary_base_url go into the JSON, which is built by concatenation,
        // so both arguments must be plain URLs without quotes.
        ApiUrls.setInstance(RuntimeEnvironment.getApplication(), Common.getObjectFromGSON("{\"base_url\":\"" + primary
                + "\",\"secondary_base_url\":\"" + secondary + "\"}", ApiUrls.class));
    }

    /** A base URL on this machine where nothing listens. */
    public static String deadUrl() throws Exception {
        // Binding port 0 takes a free port; the socket closes before the URL is returned, so
        // nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** The one instance of the intent's service; its binder answers binds with intents like this one. */
    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            // Only onCreate runs here; run() calls onStartCommand for each start intent.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            services.put(name, service);
            // Registers this instance's binder for this exact intent, so a bindService with an
            // equal intent connects to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        screens.add(activity);
        return activity;
    }

    /** Advances the clock in steps of 100 ms, up to ms, until done. */
    public boolean run(long ms, BooleanSupplier done) throws Exception {
        // done is checked before each step, so a condition already true costs no time. ms is
        // rounded up to whole 100 ms steps, e.g. 250 gives steps at 0, 100 and 200, three in all.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads, such as network calls, time to work between
            // clock steps.
            Thread.sleep(20);
            // Drains every service start since the last step; startId is always 1.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service(i).onStartCommand(i, 0, 1);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents without a component, such as implicit ones, are skipped.
                if (i.getComponent() != null) launch(i);
            }
        }
        // Evaluated once more, so true means the condition held within the time.
        return done.getAsBoolean();
    }

    public boolean opened(Class<? extends Activity> screen) {
        return screens.stream().anyMatch(screen::isInstance);
    }

    public interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws an AtomException with exactly this code. A normal return fails
     * naming the code, and any other exception becomes an AssertionError. fail's AssertionError is
     * an Error, so neither catch swallows it.
     */
    public static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (AtomException e) {
            assertEquals(code, e.getCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records the first outcome of a callback; await runs the main looper until it arrives. */
    public static class Outcome<T> implements Callback<T>, CollectionCallback<T> {
        /**
         * volatile because callbacks may run on background threads while await polls on the test
         * thread.
         */
        private volatile String kind;
        private volatile Object value;

        @Override public void onSuccess(T response) { set("success", response); }
        @Override public void onSuccess(List<T> response) { set("success", response); }
        @Override public void onError(AtomException exception) { set("error", exception); }
        @Override public void onNetworkError(AtomException exception) { set("network", exception); }

        /**
         * Only the first outcome is kept and later callbacks are ignored. value is written before
         * kind, so a reader that sees kind set also sees its value.
         */
        private synchronized void set(String kind, Object value) {
            if (this.kind == null) {
                this.value = value;
                this.kind = kind;
            }
        }

        @SuppressWarnings("unchecked")
        public <R> R await(String expected) {
            // Polls up to 1000 times with a 10 ms sleep, about ten seconds plus looper time, and
            // runs main-looper tasks each pass since many callbacks are posted there.
            for (int i = 0; i < 1000 && kind == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // The message shows what actually arrived, e.g. the AtomException when an error came
            // instead of success.
            assertEquals(expected + ": " + value, expected, kind);
            return (R) value;
        }
    }
}
