/*
 * Holds a boolean in a volatile field, so writes are visible to later reads on other threads.
 */
package com.galrovex.nrg.player.utils;

public final class MutableFlag {

    public volatile boolean enabled;

    public MutableFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
