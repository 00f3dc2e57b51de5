package com.obnonor.util;

import android.content.Context;
import android.location.Location;

/**
 * Location updates for a note being written: a LocationTracker whose geocoded fixes go to a
 * {@link GeotagListener}, plus a lookup of a location handed in from outside.
 */
public class GeoUtil extends LocationTracker implements LocationCallback {

	/** Told of each new location and its address text (null when it could not be resolved). */
	public interface GeotagListener {
		void onLocationChanged(Location location, String address);
	}

	private final Context context;
	private final GeotagListener listener;

	public GeoUtil(Context context, GeotagListener listener) {
		super(context, null);
		this.context = context;
		this.listener = listener;
		callback = this;
	}

	@Override
	public void onLocationFound(Location location, String address) {
		listener.onLocationChanged(location, address);
	}

	/** Takes the given location as the current one and looks up its address. */
	public void manualGeocoder(Location location) {
		lastLocation = new Location(location);
		new GeocodeTask(this, context).execute(location.getLatitude(), location.getLongitude());
	}

	public boolean hasLocation() {
		return lastLocation != null;
	}

	public Location getLocation() {
		return lastLocation;
	}
}
