/*
 * One entry of the host check reply: the configuration text and its version, filled by Gson,
 * read-only, and null when absent.
 */
package com.lorrovia.sdk.android.data.model.verifyhost;

import com.google.gson.annotations.SerializedName;

public class Configuration {

    @SerializedName("configuration_version")
    private String configurationVersion;

    @SerializedName("configuration")
    private String configuration;

    public String getConfigurationVersion() {
        return configurationVersion;
    }

    public String getConfiguration() {
        return configuration;
    }
}
