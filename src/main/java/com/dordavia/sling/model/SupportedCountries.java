package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped list of supported countries, kept as JSON in settings.
 */
public class SupportedCountries {

    @SerializedName("supportedCountryList")
    private ArrayList<SupportedCountry> supportedCountryList;

    public ArrayList<SupportedCountry> getSupportedCountryList() {
        return supportedCountryList;
    }
}
