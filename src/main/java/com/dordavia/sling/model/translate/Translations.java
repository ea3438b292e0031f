package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

/**
 * One translation of the translate API's reply.
 */
public class Translations {

    @SerializedName("translatedText")
    private String translatedText;

    public String getTranslatedText() {
        return translatedText;
    }
}
