// Part of the Facebook SDK stand-in: the trackers currently listening, kept for AccessTokenTracker and ProfileTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

final class Trackers<T> {
    private final List<T> tracking = new ArrayList<>();

    synchronized void add(T tracker) {
        if (!tracking.contains(tracker)) {
            tracking.add(tracker);
        }
    }

    synchronized void remove(T tracker) {
        tracking.remove(tracker);
    }

    /** The trackers at this moment, to be told of a change. */
    synchronized List<T> current() {
        return new ArrayList<>(tracking);
    }
}
