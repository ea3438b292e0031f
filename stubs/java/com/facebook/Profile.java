// Stand-in for the Facebook SDK's Profile: there is no Facebook sign-in here, so no profile is ever current.
package com.facebook;

public class Profile {

    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getName() {
        return null;
    }
}
