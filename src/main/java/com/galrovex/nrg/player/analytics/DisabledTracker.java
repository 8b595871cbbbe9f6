/*
 * A concrete Tracker with no behaviour, which Analytics uses as its initial tracker.
 */
package com.galrovex.nrg.player.analytics;

public final class DisabledTracker extends Tracker {

    public DisabledTracker() {
    }
}
