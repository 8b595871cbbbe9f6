/*
 * An empty final class that declares no members.
 */
package com.galrovex.nrg.player.startup;

public final class StartupUtils {
}
