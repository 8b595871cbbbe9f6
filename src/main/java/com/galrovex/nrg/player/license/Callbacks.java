/*
 * Declares the one-method listener through which license checks report their numeric state code.
 */
package com.galrovex.nrg.player.license;

public final class Callbacks {
    public interface Listener {
        void onResult(int result);
    }
}
