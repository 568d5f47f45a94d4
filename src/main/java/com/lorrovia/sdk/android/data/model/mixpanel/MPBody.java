/*
 * Gson fills the list from mixpanel_event; if the key is absent, the getter returns null, not an
 * empty list.
 */
package com.lorrovia.sdk.android.data.model.mixpanel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Names of the analytics events the reseller allows.
 */
public class MPBody {

    @SerializedName("mixpanel_event")
    private List<String> mpEvent;

    public List<String> getMpEvent() {
        return mpEvent;
    }
}
