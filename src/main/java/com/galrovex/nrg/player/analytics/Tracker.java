/*
 * Declares an empty abstract base type that DisabledTracker extends.
 */
package com.galrovex.nrg.player.analytics;

public abstract class Tracker {
}
