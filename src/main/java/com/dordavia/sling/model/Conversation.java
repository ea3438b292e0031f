/*
 * Models a tree that Gson maps to and from JSON: a Conversation holds one Sentence, which holds a
 * list of Word corrections and a list of Translation lookups, each pointing into the message
 * through SelectedTextIndices. A Word builds its Correction in its own constructor, while a
 * Translation has no constructor or setter, so its range only comes from JSON.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The corrections and translations made on one chat message, kept as JSON in
 * ChatConversation.updateActionString. Indices are character ranges of the message text.
 */
public class Conversation {

    /**
     * Null on a new Conversation and after reading JSON that has no "sentence" key, so readers
     * check it before going down the tree.
     */
    @SerializedName("sentence")
    private Sentence sentence;

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    public static class Sentence {

        @SerializedName("words")
        private ArrayList<Word> words;

        @SerializedName("translation")
        private List<Translation> translation;

        public ArrayList<Word> getWords() {
            return words;
        }

        /**
         * Copies into a new ArrayList because the field must be an ArrayList while callers may
         * pass any List; later changes to the caller's list don't reach this one, and null stays
         * null.
         */
        public void setWords(List<Word> words) {
            this.words = words != null ? new ArrayList<>(words) : null;
        }

        public List<Translation> getTranslation() {
            return translation;
        }

        /**
         * Unlike setWords, this keeps the caller's list itself, so later changes to that list show
         * up here.
         */
        public void setTranslation(List<Translation> translation) {
            this.translation = translation;
        }
    }

    /**
     * A struck-through word and the text that corrects it.
     */
    public static class Word {

        @SerializedName("correction")
        private Correction correction;

        /**
         * Correction has no constructor or setters, so its two ranges are filled here through the
         * outer class's access to its private fields; Gson fills them when reading JSON.
         */
        public Word(SelectedTextIndices inCorrect, SelectedTextIndices correct) {
            correction = new Correction();
            correction.inCorrect = inCorrect;
            correction.correct = correct;
        }

        public Correction getCorrection() {
            return correction;
        }

        public static class Correction {

            @SerializedName("inCorrect")
            private SelectedTextIndices inCorrect;

            @SerializedName("correct")
            private SelectedTextIndices correct;

            public SelectedTextIndices getInCorrect() {
                return inCorrect;
            }

            public SelectedTextIndices getCorrect() {
                return correct;
            }
        }
    }

    /**
     * A range of the message whose meaning was looked up.
     */
    public static class Translation {

        @SerializedName("selectedTextIndices")
        private SelectedTextIndices selectedTextIndices;

        public SelectedTextIndices getSelectedTextIndices() {
            return selectedTextIndices;
        }
    }
}
