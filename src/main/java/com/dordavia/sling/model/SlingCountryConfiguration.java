package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Country settings of the server configuration: the bot font, a file name under assets/fonts.
 */
public class SlingCountryConfiguration {

    @SerializedName("fontType")
    private String fontType;

    public String getFontType() {
        return fontType;
    }
}
