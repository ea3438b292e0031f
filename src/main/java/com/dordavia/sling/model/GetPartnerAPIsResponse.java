package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped carrier partner endpoints of the user's country.
 */
public class GetPartnerAPIsResponse {

    @SerializedName("countryAPIMappingList")
    private ArrayList<CountryAPI> countryAPIMappingList;

    public ArrayList<CountryAPI> getCountryAPIMappingList() {
        return countryAPIMappingList;
    }
}
