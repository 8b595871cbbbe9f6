/*
 * Wraps android.util.Log and drops messages whose level is below a static threshold, compared
 * against the Log priorities debug 3, warn 5 and error 6. The static initializer leaves logLevel
 * at 6, so only error and errorWithThrowable produce output.
 */
package com.galrovex.nrg.player.utils;

import android.util.Log;

import java.util.HashMap;

public final class Logger {
   private static int logLevel;
   private static String tag;
   private static HashMap<String, Long> timers;

   public static void debug(String logTag, String msg) {
      if(logLevel <= 3) {
         Log.d(logTag, msg);
      }

   }

   public static void debugWithThrowable(String logTag, String msg, Throwable e) {
      if(logLevel <= 3) {
         Log.d(logTag, msg, e);
      }

   }

   public static void error(String logTag, String msg) {
      if(logLevel <= 6) {
         Log.e(logTag, msg);
      }

   }

   public static void errorWithThrowable(String logTag, String msg, Throwable e) {
      if(logLevel <= 6) {
         Log.e(logTag, msg, e);
      }

   }

   public static void warn(String logTag, String msg) {
      if(logLevel <= 5) {
         Log.w(logTag, msg);
      }

   }

   public static void warnWithThrowable(String logTag, String msg, Throwable e) {
      if(logLevel <= 5) {
         Log.w(logTag, msg, e);
      }

   }

   static {
      logLevel = 2;
      logLevel = 6;
      tag = "Stopwatch";
      timers = new HashMap<>();
   }
}
