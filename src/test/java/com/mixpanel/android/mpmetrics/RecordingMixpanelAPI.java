/*
 * Takes the place of MixpanelAPI so that tests can read every tracked event: track appends the
 * name and the properties to two static lists at the same index, and last returns the properties
 * of the latest event with that name, or null if there is none. create clears both lists first, so
 * a test that installs a new instance starts from empty.
 */
package com.mixpanel.android.mpmetrics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A test-owned analytics client that records the events posted to it. It is allocated without
 * running the library's constructor, which would open its database and start its network worker.
 */
public class RecordingMixpanelAPI extends MixpanelAPI {
    public static final List<String> NAMES = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> PROPERTIES = new CopyOnWriteArrayList<>();

    private RecordingMixpanelAPI() {
        super(null, null, null, false, null, false);
    }

    public static MixpanelAPI create() throws Exception {
        NAMES.clear();
        PROPERTIES.clear();
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return (MixpanelAPI) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, RecordingMixpanelAPI.class);
    }

    @Override
    public void track(String eventName, JSONObject properties) {
        NAMES.add(eventName);
        PROPERTIES.add(properties);
    }

    public static JSONObject last(String eventName) {
        int i = NAMES.lastIndexOf(eventName);
        return i < 0 ? null : PROPERTIES.get(i);
    }
}
