/*
 * Static checks of the running API level: whether it is exactly 19, or at least a given level.
 */
package com.galrovex.nrg.player.utils;

import android.os.Build;

public final class AndroidVersion {
   public static boolean isKitKat() {
      return Build.VERSION.SDK_INT == 19;
   }

   public static boolean isApiLevelAtLeast(int apiLevel) {
      return Build.VERSION.SDK_INT >= apiLevel;
   }
}
