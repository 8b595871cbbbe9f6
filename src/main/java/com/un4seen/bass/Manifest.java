/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.un4seen.bass;

public final class Manifest {
  public static final class permission {
    public static final String UNLOCK_REQUEST =
        "com.galrovex.nrg.player.permission.UNLOCK_REQUEST";
  }
}
