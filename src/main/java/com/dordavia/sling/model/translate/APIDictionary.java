package com.dordavia.sling.model.translate;

/**
 * The word being looked up, with its translation, its meaning and the page the meaning came
 * from, handed to the screens with each dictionary event.
 */
public class APIDictionary {
    private String wordToFind;
    private String translateWord;
    private String wordMeaning;
    private String wordDescriptionUrl;

    public String getWordToFind() {
        return wordToFind;
    }

    public void setWordToFind(String wordToFind) {
        this.wordToFind = wordToFind;
    }

    public String getTranslateWord() {
        return translateWord;
    }

    public void setTranslateWord(String translateWord) {
        this.translateWord = translateWord;
    }

    public String getWordMeaning() {
        return wordMeaning;
    }

    public void setWordMeaning(String wordMeaning) {
        this.wordMeaning = wordMeaning;
    }

    public void setWordDescriptionUrl(String wordDescriptionUrl) {
        this.wordDescriptionUrl = wordDescriptionUrl;
    }
}
