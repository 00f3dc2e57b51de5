/*
 * A HashMap from Long keys to Integer values that can travel in a Parcel, written as the entry
 * count followed by each key/value pair.
 */
package com.obnonor.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpaceScrollSelectionMap extends HashMap implements Parcelable {
	public final static Parcelable.Creator CREATOR = new SpaceScrollSelectionMapCreator();
	
	public SpaceScrollSelectionMap() {
		
	}
	
	/**
	 * Reads the count, then the pairs, in the order writeToParcel writes them.
	 */
	public SpaceScrollSelectionMap(Parcel in) {
		int len = in.readInt();
		for (int i = 0; i < len; i++) {
			put(in.readLong(), in.readInt());
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		Iterator i = entrySet().iterator();
		Map.Entry entry;
		while(i.hasNext()) {
			entry = (Map.Entry) i.next();
			// A key that is not a Long, or a value that is not an Integer, throws
			// ClassCastException here.
			dest.writeLong((Long) entry.getKey());
			dest.writeInt((Integer) entry.getValue());
		}
	}

}
