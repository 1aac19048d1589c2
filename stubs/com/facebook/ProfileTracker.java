// Stand-in for the Facebook SDK profile tracker, not the real library: constructing one starts it.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    public ProfileTracker() {
        synchronized (TRACKERS) {
            TRACKERS.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        synchronized (TRACKERS) {
            TRACKERS.remove(this);
        }
    }

    static void dispatch(Profile oldProfile, Profile newProfile) {
        List<ProfileTracker> snapshot;
        synchronized (TRACKERS) {
            snapshot = new ArrayList<>(TRACKERS);
        }
        // Calls each tracker directly on the caller's thread; the SDK delivers profile changes
        // through a local broadcast.
        for (ProfileTracker tracker : snapshot) {
            tracker.onCurrentProfileChanged(oldProfile, newProfile);
        }
    }
}
