// Stand-in for the Facebook SDK's AccessTokenTracker: hears when the current AccessToken changes while tracking.
package com.facebook;

public abstract class AccessTokenTracker {
    private static final Trackers<AccessTokenTracker> TRACKING = new Trackers<>();

    /**
     * Unlike the SDK's constructor, this one needs no prior sdkInitialize call.
     */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : TRACKING.current()) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
