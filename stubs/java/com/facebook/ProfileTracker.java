// Stand-in for the Facebook SDK's ProfileTracker: hears when the current Profile changes while tracking.
package com.facebook;

public abstract class ProfileTracker {
    private static final Trackers<ProfileTracker> TRACKING = new Trackers<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyTrackers(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : TRACKING.current()) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
