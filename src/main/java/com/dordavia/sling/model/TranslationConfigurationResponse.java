/*
 * Holds a translation configuration that Gson reads from JSON using the serialized names on its
 * fields: a list of languages and two translation codes. Callers read the list and codes through
 * getters and can test whether a code appears among the languages.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.translate.Language;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TranslationConfigurationResponse {

    @SerializedName("languages")
    private ArrayList<Language> languages;
    @SerializedName("primaryTranslationCode")
    private String primaryTranslationCode;
    @SerializedName("customTranslationCode")
    private String customTranslationCode;

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public String getPrimaryTranslationCode() {
        return primaryTranslationCode;
    }

    public void setPrimaryTranslationCode(String primaryTranslationCode) {
        this.primaryTranslationCode = primaryTranslationCode;
    }

    public String getCustomTranslationCode() {
        return customTranslationCode;
    }

    public void setCustomTranslationCode(String customTranslationCode) {
        this.customTranslationCode = customTranslationCode;
    }

    /**
     * Scans the languages in order and stops at the first whose getLanguage() equals the argument;
     * an empty list gives false. The list is only filled by Gson, since there is no setter for it,
     * so it must have been read before this is called.
     */
    public boolean isLanguageCodePresent(final String languageCode) {
        for (Language language : getLanguages()) {
            if (language.getLanguage().equals(languageCode)) {
                return true;
            }
        }
        return false;
    }
}
