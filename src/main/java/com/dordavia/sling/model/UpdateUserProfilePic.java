package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body telling whether the user's profile picture was uploaded (1) or removed (0).
 */
public class UpdateUserProfilePic {

    @SerializedName("userName")
    private String userName;

    @SerializedName("isProfilePicUploaded")
    private int isProfilePicUploaded;

    public UpdateUserProfilePic(String userName, int isProfilePicUploaded) {
        this.userName = userName;
        this.isProfilePicUploaded = isProfilePicUploaded;
    }
}
