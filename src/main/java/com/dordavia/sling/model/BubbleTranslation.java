/*
 * Carries one bubble's translation. The constructor fixes the bubble id, the translation code and
 * the bubble's position, while the translated text, description and font type are filled in by
 * setters or from the JSON keys. translationCode and bubblePosition have no setters, and the text
 * field has no setter either.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class BubbleTranslation {
    @SerializedName("bubbleId")
    private long bubbleId;

    @SerializedName("translatedText")
    private String translatedText;

    @SerializedName("translationDescription")
    private String translationDescription;

    @SerializedName("fontType")
    private String fontType;

    /**
     * Has no JSON name annotation and no setter; getTranslationCode returns the value given to the
     * constructor.
     */
    private String translationCode;

    /**
     * Distinct from translatedText; no method in this class assigns it, so it holds whatever the
     * "text" key supplied when the object was parsed, or null.
     */
    @SerializedName("text")
    private String text;

    private int bubblePosition;

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public BubbleTranslation(long bubbleId, String translationCode, int bubblePosition) {
        this.bubbleId = bubbleId;
        this.translationCode = translationCode;
        this.bubblePosition = bubblePosition;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public long getBubbleId() {
        return bubbleId;
    }

    public String getTranslationCode() {
        return translationCode;
    }

    public int getBubblePosition() {
        return bubblePosition;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getTranslationDescription() {
        return translationDescription;
    }

    public void setTranslationDescription(String translationDescription) {
        this.translationDescription = translationDescription;
    }

    public String getFontType() {
        return fontType;
    }

    public String getText() {
        return text;
    }
}
