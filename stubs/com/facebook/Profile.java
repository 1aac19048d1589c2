// Stand-in for the Facebook SDK user profile, not the real library: a local profile held in memory.
package com.facebook;

public final class Profile {
    private static Profile current;
    private final String firstName;
    private final String middleName;
    private final String lastName;

    public Profile(String firstName, String middleName, String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    /** Replaces the current profile and tells the running ProfileTrackers when it changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) {
            ProfileTracker.dispatch(old, profile);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }
}
