/*
 * Holds UI settings (the default flag, bar resource id, bottom bar mode, and capture and color
 * picker state) and writes them to or reads them from a Parcel.
 */
package com.obnonor.util;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreUIState implements Parcelable {
	public static final Parcelable.Creator CREATOR = new CoreUIStateCreator();

	public boolean isDefault;
	public int barResourceId;
	public int bottomBarMode;
	public boolean captureOpen;
	public boolean colorPickerOpen;
	public long colorPickerId;

	public CoreUIState() {

	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them, with booleans stored as
	 * ints where nonzero means true. Adding a field means changing both methods in step.
	 */
	public CoreUIState(Parcel in) {
		isDefault = in.readInt() != 0;
		barResourceId = in.readInt();
		bottomBarMode = in.readInt();
		captureOpen = in.readInt() != 0;
		colorPickerOpen = in.readInt() != 0;
		colorPickerId = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isDefault ? 1 : 0);
		dest.writeInt(barResourceId);
		dest.writeInt(bottomBarMode);
		dest.writeInt(captureOpen ? 1 : 0);
		dest.writeInt(colorPickerOpen ? 1 : 0);
		dest.writeLong(colorPickerId);
	}
	
	@Override
	public String toString() {
		// The bar resource id is printed in hex.
		return "isDefault = " + isDefault + "\nbarResourceId = 0x" +
				Integer.toHexString(barResourceId) + "\nbottomBarMode = " +
				bottomBarMode + "\ncaptureOpen = " + captureOpen + "\ncolorPickerOpen = " +
				colorPickerOpen + "\ncolorPickerId = " + colorPickerId;
	}

}
