package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped server configuration, cached as JSON under "SERVER_CONFIG".
 */
public class ServerConfiguration {

    @SerializedName("slingCountryConfiguration")
    private SlingCountryConfiguration slingCountryConfiguration;

    public SlingCountryConfiguration getSlingCountryConfiguration() {
        return slingCountryConfiguration;
    }
}
