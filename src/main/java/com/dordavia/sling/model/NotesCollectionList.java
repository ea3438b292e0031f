package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The notes collection as saved to its JSON file; a new one is empty.
 */
public class NotesCollectionList {

    @SerializedName("notesList")
    private ArrayList<NotesCollectionItem> notesList = new ArrayList<>();

    public ArrayList<NotesCollectionItem> getNotesList() {
        return notesList;
    }

    public void setNotesList(ArrayList<NotesCollectionItem> notesList) {
        this.notesList = notesList;
    }
}
