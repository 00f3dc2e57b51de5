package com.obnonor.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator for {@link SpaceScrollSelectionMap} instances.
*/
final class SpaceScrollSelectionMapCreator implements Parcelable.Creator<SpaceScrollSelectionMap>
{
	@Override
	public SpaceScrollSelectionMap createFromParcel(Parcel in)
	{
	    // Field reading is left to SpaceScrollSelectionMap's Parcel constructor, so the read order
	    // is kept there.
	    return createSelectionMap(in);
	}

	@Override
	public SpaceScrollSelectionMap[] newArray(int size)
	{
	    return newSelectionMapArray(size);
	}
	
	/**
	 * @param in the Parcel to read data from
	 * @return a new SpaceScrollSelectionMap instance loaded with the data from passed in
	 */
	public SpaceScrollSelectionMap createSelectionMap(Parcel in) {
	    return new SpaceScrollSelectionMap(in);
	}
	
	/**
	 * @param size the length of the array
	 * @return a new, empty SpaceScrollSelectionMap array
	 */
	public SpaceScrollSelectionMap[] newSelectionMapArray(int size) {
	    // The array holds only nulls until it is filled.
	    return new SpaceScrollSelectionMap[size];
	}
}
