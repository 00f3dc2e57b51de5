/*
 * Rebuilds CoreUIState objects for Android's Parcelable mechanism. createFromParcel delegates to
 * createState, which calls CoreUIState's Parcel constructor. newArray delegates to
 * createStateArray, which allocates an array of null entries.
 */
package com.obnonor.util;

import android.os.Parcel;
import android.os.Parcelable;

final class CoreUIStateCreator implements Parcelable.Creator<CoreUIState>
{
    @Override
    public CoreUIState createFromParcel(Parcel in)
    {
        return createState(in);
    }

    @Override
    public CoreUIState[] newArray(int size)
    {
        return createStateArray(size);
    }

    public CoreUIState createState(Parcel in)
    {
        return new CoreUIState(in);
    }

    public CoreUIState[] createStateArray(int size)
    {
        return new CoreUIState[size];
    }
}
