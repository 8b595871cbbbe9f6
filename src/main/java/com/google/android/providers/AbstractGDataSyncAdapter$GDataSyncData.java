/*
 * Extends the sync-data type with one public map, field a, backed by a TreeMap so that iteration
 * follows key order.
 */
package com.google.android.providers;

import android.content.TempProviderSyncAdapter;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

public final class AbstractGDataSyncAdapter$GDataSyncData
  extends TempProviderSyncAdapter.SyncData
{
  private static Parcelable.Creator b = new b();
  public final Map a = new TreeMap();
}
