/*
 * Wraps an Android Location with an optional venue and a cached human-readable address.
 * setLocation creates or updates the Location and clears the address when either coordinate
 * changes. lookupAddress starts a ReverseGeocodeTask, which later writes address and calls each
 * registered AddressListener. putValues copies the coordinates, whatever optional readings the
 * Location reports, and the venue as annotations JSON into database ContentValues.
 */
package com.lorrebex.api;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This class maps a location-based object.
 */
public class LocationInfo {

    public String address;

    /**
     * When false, putValues writes nothing and returns null, even if a location is set.
     */
    public boolean enabled = true;

    public Location location;

    public FoursquareVenue venue;

    /* If non-null, these are notified when the address is resolved */
    List listeners;

    public LocationInfo() {
        // Empty constructor intentional
    }

    public LocationInfo(double latitude, double longitude, float accuracy, double altitude,
            float bearing, float speed, String venueJson) {
        setLocation(latitude, longitude, accuracy, altitude, bearing, speed, venueJson);
    }

    public boolean hasCoordinates() {
        // location must already be set. An exact 0 in either coordinate counts as no fix, so a
        // point on the equator reports false.
        return (location.getLatitude() != 0) && (location.getLongitude() != 0);
    }

    public void lookupAddress(Context context) {
        if (context != null && location != null) {
            // Returns at once; the address arrives later through ReverseGeocodeTask, which sets
            // address and notifies listeners. Without a context or location nothing happens.
            new ReverseGeocodeTask(this, context).execute(
                location.getLatitude(), location.getLongitude());
        }
    }

    public void addListener(AddressListener listener) {
        // The list is created on first use; the same listener added twice is called twice.
        if (listeners == null) {
            listeners = new ArrayList();
        }

        listeners.add(listener);
    }

    public void setLocation(double latitude, double longitude, float accuracy, double altitude,
            float bearing, float speed, String venueJson) {

        if (location == null) {
            location = new Location(LocationManager.PASSIVE_PROVIDER);
        }

        // The address is cleared only when a coordinate actually changes, so repeating the same
        // coordinates keeps an already resolved address.
        if (latitude != location.getLatitude()) {
            location.setLatitude(latitude);
            address = null; // Invalidate address
        }

        if (longitude != location.getLongitude()) {
            location.setLongitude(longitude);
            address = null; // Invalidate address
        }

        // The remaining readings are overwritten on every call, with no change check.
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setSpeed(speed);

        // A null or empty venue string leaves any earlier venue in place rather than clearing it.
        if (venueJson != null && venueJson.length() > 0) {
            venue = FoursquareVenue.fromJson(venueJson);
        }
    }

    /*
       Writes the location columns (and the venue annotations, if any) into the
       given values; returns the venue annotations JSON, or null.
    */
    public String putValues(ContentValues contentValues, String noteId) {
        String venueJson = null;

        if (contentValues != null && location != null && enabled) {
            contentValues.put("latitude", location.getLatitude());
            contentValues.put("longitude", location.getLongitude());

            // Optional readings are written only when the Location reports them, so absent columns
            // keep whatever the caller's values already hold.
            if (location.hasAccuracy()) {
                contentValues.put("accuracy_position", location.getAccuracy());
            }

            if (location.hasAltitude()) {
                contentValues.put("altitude", location.getAltitude());
            }

            if (location.hasBearing()) {
                contentValues.put("bearing", location.getBearing());
            }

            if (location.hasSpeed()) {
                contentValues.put("speed", location.getSpeed());
            }

            if (venue != null) {
                try {
                    // If building the JSON fails, no annotations are written and null is returned.
                    venueJson = FoursquareVenue.addToJson(venue, noteId);
                    contentValues.put("annotations", venueJson);
                } catch (JSONException e) {
                    // No annotation is set
                }
            }
        }

        return venueJson;
    }
}
