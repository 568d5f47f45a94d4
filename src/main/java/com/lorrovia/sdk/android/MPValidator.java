/*
 * saveMPEvents stores the allowed names in preferences as a JSON array string. build reads them
 * back into a fresh set and publishes it through the volatile field. validateAndPostEvent checks
 * each event name against that set before tracking it with Mixpanel. Saving does not refresh the
 * set, so build must run again for new names to take effect.
 */
package com.lorrovia.sdk.android;

import android.content.Context;

import com.lorrovia.sdk.android.common.Common;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the reseller's allowed analytics event names in the app's preferences and posts only
 * those events. Before the first build nothing is posted. A null context means the application's.
 */
final class MPValidator {
    private static final String KEY = "mp_events";
    /**
     * Replaced whole and never modified, so a reader holding the old set still sees a consistent
     * one.
     */
    private static volatile Set<String> allowed;

    static void saveMPEvents(Context context, List<String> events) {
        Common.saveData(context != null ? context : AtomManager.getAppInstance(), KEY, new JSONArray(events).toString());
    }

    static void build(Context context) {
        try {
            String json = Common.getSaveData(context != null ? context : AtomManager.getAppInstance(), KEY);
            Set<String> names = new HashSet<>();
            // No saved value yields an empty set, which blocks every event.
            if (json != null) {
                // A malformed array throws before the assignment, so the previous set stays in
                // force.
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) names.add(array.getString(i));
            }
            allowed = names;
        } catch (JSONException ignore) {
        }
    }

    /**
     * Posts the event with the common properties first, so the event's own keys win.
     */
    static void validateAndPostEvent(String eventName, JSONObject properties) {
        // Read once into a local, so the check uses one set even if build swaps it in the
        // meantime.
        Set<String> names = allowed;
        MixpanelAPI api = MPAnalyticsManager.getMixpanelAPI();
        if (names != null && api != null && names.contains(eventName)) {
            api.track(eventName, MPAnalyticsManager.getMergedProperties(MPAnalyticsManager.getProperties(), properties));
        }
    }
}
