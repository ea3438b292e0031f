package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped translation language: its code and its display name.
 */
public class Language {

    @SerializedName("language")
    private String language;

    @SerializedName("name")
    private String name;

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
