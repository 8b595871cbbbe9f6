/*
 * Holds the sync progress of one feed: last update time, number of entries fetched, whether more
 * entries remain, the last entry id, and an end index. It can be parcelled and printed for logs.
 * writeToParcel uses a fixed order of long, long, int flag, string, int, and any reader must
 * consume the fields in that same order.
 */
package com.google.android.providers;

import android.os.Parcel;
import android.os.Parcelable;

public class AbstractGDataSyncAdapter$GDataSyncData$FeedData
  implements Parcelable
{
  public static final Parcelable.Creator CREATOR = new a();
  private long lastUpdatedTime;
  private long numEntriesFetched;
  private boolean moreEntriesToFetch;
  private String lastId;
  private int endIndex;

  public AbstractGDataSyncAdapter$GDataSyncData$FeedData(long lastUpdatedTime, long numEntriesFetched, boolean moreEntriesToFetch, String lastId, int endIndex)
  {
    this.lastUpdatedTime = lastUpdatedTime;
    this.numEntriesFetched = numEntriesFetched;
    this.moreEntriesToFetch = moreEntriesToFetch;
    this.lastId = lastId;
    this.endIndex = endIndex;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("FeedData:");
    sb.append(" lastUpdatedTime: " + this.lastUpdatedTime);
    sb.append(" numEntriesFetched: " + this.numEntriesFetched);
    sb.append(" moreEntriesToFetch: " + this.moreEntriesToFetch);
    // A null lastId prints as "<null>", so a missing id and a present one are easy to tell apart
    // in logs.
    sb.append(" lastId: " + (this.lastId != null ? this.lastId : "<null>"));
    sb.append(" endIndex: " + this.endIndex);
    return sb.toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int parcelableFlags)
  {
    parcel.writeLong(this.lastUpdatedTime);
    parcel.writeLong(this.numEntriesFetched);
    // Parcel has no boolean write in this call sequence, so the flag is stored as an int: 1 for
    // true and 0 for false.
    parcel.writeInt(this.moreEntriesToFetch ? 1 : 0);
    parcel.writeString(this.lastId);
    parcel.writeInt(this.endIndex);
  }
}
