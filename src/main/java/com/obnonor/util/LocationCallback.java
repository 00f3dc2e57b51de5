package com.obnonor.util;

import android.location.Location;

/**
 * Receives a Location object together with its associated address text.
 */
public interface LocationCallback {
    /**
     * Implemented by the caller that passes it to the LocationTracker constructor.
     */
    public void onLocationFound(Location location, String addrNewLineDelimited);
}
