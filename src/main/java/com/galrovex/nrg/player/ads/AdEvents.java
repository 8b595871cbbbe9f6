/*
 * Declares a final class with no members, so it carries no behaviour.
 */
package com.galrovex.nrg.player.ads;

public final class AdEvents {
}
