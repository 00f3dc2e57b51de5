/*
 * Rebuilds RecentActivity objects from a Parcel through the RecentActivity Parcel constructor, and
 * allocates activity arrays of the requested size.
 */
package com.lorrebex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator class to recreate RecentActivity objects.
 *
 */
final class RecentActivityCreator implements Parcelable.Creator<RecentActivity> {
    public RecentActivity createFromParcel(Parcel source) {
      return new RecentActivity(source);
    }

    public RecentActivity[] newArray(int size) {
        return new RecentActivity[size];
    }
}
