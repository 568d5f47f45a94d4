package com.lorrovia.sdk.android;

import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.sdk.android.common.Common;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the reseller's allowed analytics event names and posts only those events. Without a
 * built list nothing is posted. No method throws.
 */
final class MPValidator {
    private static final String KEY = "mp_events";
    private static volatile List<String> saved;
    private static volatile Set<String> allowed;

    /**
     * Persists the names in the app's preferences (memory only when no context is known).
     */
    static void saveMPEvents(Context context, List<String> events) {
        if (events == null) return;
        saved = new ArrayList<>(events);
        Context ctx = context != null ? context : AtomManager.getAppInstance();
        try {
            if (ctx != null) Common.saveData(ctx, KEY, new JSONArray(saved).toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * Loads the persisted names, falling back to the last names handed in.
     */
    static void build(Context context) {
        try {
            List<String> names = saved;
            Context ctx = context != null ? context : AtomManager.getAppInstance();
            String json = ctx != null ? Common.getSaveData(ctx, KEY) : null;
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                names = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) names.add(array.optString(i));
            }
            allowed = Collections.unmodifiableSet(names != null ? new HashSet<>(names) : new HashSet<>());
        } catch (Exception ignore) {
        }
    }

    /**
     * Posts the event with the common properties first, so the event's own keys win.
     */
    static void validateAndPostEvent(String eventName, JSONObject properties) {
        try {
            Set<String> names = allowed;
            MixpanelAPI api = MPAnalyticsManager.getMixpanelAPI();
            if (names == null || api == null || eventName == null || !names.contains(eventName)) return;
            api.track(eventName, MPAnalyticsManager.getMergedProperties(MPAnalyticsManager.getProperties(),
                    properties != null ? properties : new JSONObject()));
        } catch (Exception ignore) {
        }
    }
}
