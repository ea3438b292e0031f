package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The audio collection as saved to its JSON file; a new one is empty.
 */
public class AudioCollectionList {

    @SerializedName("audioList")
    private ArrayList<AudioCollectionItem> audioList = new ArrayList<>();

    public ArrayList<AudioCollectionItem> getAudioList() {
        return audioList;
    }

    public void setAudioList(ArrayList<AudioCollectionItem> audioList) {
        this.audioList = audioList;
    }
}
