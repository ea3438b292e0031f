// Stand-in for the Facebook SDK's Profile: there is no Facebook sign-in here, so no profile is current until one is set.
package com.facebook;

public class Profile {

    private static Profile currentProfile;

    private String name;

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }
}
