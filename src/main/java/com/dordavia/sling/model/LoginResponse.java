/*
 * Receives the server's login reply through Gson. Several yes/no flags arrive as integers, and the
 * boolean accessors treat only 1 as true, so 0, 2 and -1 all read as false. The matching setters
 * write back 1 for true and 0 for false, keeping the stored value in that two-value form.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    /**
     * This flag is a real JSON boolean, unlike the int-coded flags that follow.
     */
    @SerializedName("isOtherCountry")
    private boolean isOtherCountry;

    @SerializedName("userName")
    private String userName;

    @SerializedName("isFirstLogin")
    private int isFirstLogin;

    @SerializedName("role")
    private int role;
    @SerializedName("isUserOld")
    private int isUserOld;
    @SerializedName("isProfileMandatory")
    private int isProfileMandatory;
    /**
     * groupId is read here as an int, while LoginRequest sends its groupId as a String.
     */
    @SerializedName("groupId")
    private int groupId;

    @SerializedName("creationDate")
    private long creationDate;

    public boolean isOtherCountry() {
        return isOtherCountry;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isFirstLogin() {
        return isFirstLogin == 1;
    }

    public void setFirstLogin(boolean isFirstLogin) {
        this.isFirstLogin = isFirstLogin ? 1 : 0;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isUserOld() {
        return isUserOld == 1;
    }

    public void setUserOld(boolean isUserOld) {
        this.isUserOld = isUserOld ? 1 : 0;
    }

    public boolean isProfileMandatory() {
        return isProfileMandatory == 1;
    }

    public void setIsProfileMandatory(boolean userIsProfileMandatory) {
        this.isProfileMandatory = userIsProfileMandatory ? 1 : 0;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
