// Stand-in for the Facebook SDK's Profile: the signed-in user's name; changes of the current one reach the ProfileTrackers.
package com.facebook;

public final class Profile {
    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        if (old != profile) {
            ProfileTracker.notifyTrackers(old, profile);
        }
    }

    public String getName() {
        return name;
    }
}
