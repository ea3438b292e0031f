/*
 * Holds the six profile values, set once by the constructor and written by Gson under the
 * annotated keys. Nothing here checks formats, such as the ISO code or the email.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of a profile edit. The contact number may be null.
 */
public class EditProfileDetails {

    /**
     * userName has no getter; it is read only when Gson writes the request.
     */
    @SerializedName("userName")
    private String userName;

    @SerializedName("countryISOCode")
    private String countryISOCode;

    /**
     * With Gson's default settings a null field is left out of the JSON, so a null contact number
     * sends no "contactNo" key rather than an empty one.
     */
    @SerializedName("contactNo")
    private String contactNo;

    @SerializedName("fullName")
    private String fullName;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("email")
    private String email;

    public EditProfileDetails(String userName, String countryISOCode, String contactNo, String fullName,
                              String displayName, String email) {
        this.userName = userName;
        this.countryISOCode = countryISOCode;
        this.contactNo = contactNo;
        this.fullName = fullName;
        this.displayName = displayName;
        this.email = email;
    }

    public String getCountryISOCode() {
        return countryISOCode;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
