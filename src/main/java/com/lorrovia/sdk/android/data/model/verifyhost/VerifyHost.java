/*
 * Gson fills the list from configurations; it is null, not empty, when the key is missing, so
 * callers must check before iterating.
 */
package com.lorrovia.sdk.android.data.model.verifyhost;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the dedicated host check: the OpenVPN configurations usable with that host.
 */
public class VerifyHost {

    @SerializedName("configurations")
    private List<Configuration> configurations;

    public List<Configuration> getConfigurations() {
        return configurations;
    }
}
