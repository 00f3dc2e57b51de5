/*
 * Rebuilds FoursquareVenue objects from a Parcel through the FoursquareVenue Parcel constructor,
 * and allocates venue arrays of the requested size.
 */
package com.lorrebex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator class to recreate Foursquare Venue objects.
 *
 */
final class FoursquareVenueCreator implements Parcelable.Creator<FoursquareVenue> {
    public FoursquareVenue createFromParcel(Parcel source) {
      return new FoursquareVenue(source);
    }

    public FoursquareVenue[] newArray(int size) {
        return new FoursquareVenue[size];
    }
}
