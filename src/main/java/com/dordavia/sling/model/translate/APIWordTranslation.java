/*
 * Gson reads either data or error. The translations sit one level down, inside the nested
 * TranslationData.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped reply of the translate API: the translations under "data", or an "error" object.
 */
public class APIWordTranslation {

    @SerializedName("data")
    private TranslationData translation;

    /**
     * Declared as Object, so a JSON object here deserializes into a map of its keys rather than a
     * typed class.
     */
    @SerializedName("error")
    private Object translationError;

    public TranslationData getTranslation() {
        return translation;
    }

    public Object getTranslationError() {
        return translationError;
    }

    public static class TranslationData {

        @SerializedName("translations")
        private List<Translations> translation;

        public List<Translations> getTranslation() {
            return translation;
        }
    }
}
