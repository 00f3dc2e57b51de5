package com.obnonor.util;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

public class LocationTracker implements LocationListener {
    /**
     * 1000 * 60 * 2 = 120,000 ms.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Compared with accuracy differences, which Location reports in meters.
     */
    private static final int MIN_DIFF_SIGNAL_LEVEL = 200;

    private final Context context;
    /**
     * Volatile so other threads see the latest reference.
     */
    public volatile String providerName;
    public volatile Location lastLocation;
    private boolean hasLocation = false;
    private GeocodeTask geocodeTask;

    /**
     * Callback to report the results of a location lookup.
     */
    LocationCallback callback;

    public LocationTracker(Context context, LocationCallback locationCallback) {
        this.context = context;
        callback = locationCallback;

        LocationManager locManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        Location gpsLocation = null;
        Location networkLocation = null;
        // Each provider is looked up on its own, so a missing GPS provider does not skip the network lookup.
        try {
            gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            // provider not available; keep whatever was obtained
        }
        try {
            networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            // provider not available; keep whatever was obtained
        }

        // If either location was obtained, then set lastLocation to the most recent non-null value
        long now = System.currentTimeMillis();
        if (gpsLocation != null) {
            // Picks the fix with the smaller age; equal ages keep GPS.
            if (networkLocation != null && (now - networkLocation.getTime()) < (now - gpsLocation.getTime())) {
                // Copied so the tracker holds its own Location object.
                lastLocation = new Location(networkLocation);
                hasLocation = true;
            } else {
                lastLocation = new Location(gpsLocation);
                hasLocation = true;
            }
        } else {
            if (networkLocation != null) {
                lastLocation = new Location(networkLocation);
                hasLocation = true;
            } else {
                hasLocation = false;
            }
        }
    }

    @Override
    public void onStatusChanged (String name, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled (String name) {
    }

    @Override
    public void onProviderDisabled (String name) {
    }

    @Override
    public void onLocationChanged (Location location) {
        // Always update to the available data if it is a "better" location value
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = new Location(location);
            // A pending or running lookup is cancelled before a new one starts, so at most one is
            // active from here.
            if (geocodeTask != null &&
                    (geocodeTask.getStatus() == AsyncTask.Status.PENDING ||
                            geocodeTask.getStatus() == AsyncTask.Status.RUNNING)) {
                geocodeTask.cancel(true);
            }
            // Look up the new location in the background
            geocodeTask = new GeocodeTask(this, context);
            geocodeTask.execute(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        // Set even when the new fix was rejected as not better.
        hasLocation = true;
    }

    /**
     * Decides whether a new location fix should replace the current best one.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // location must be non-null; only currentBestLocation may be null.
        boolean isBetter = false;

        if (currentBestLocation == null) {
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewerFix = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlderFix = timeDelta < (-1 * TWO_MINUTES);
            boolean isNewerFix = timeDelta > 0;

            // Bail out early if the new fix is significantly older
            if (isSignificantlyOlderFix) {
                return false;
            }

            // A significantly newer fix is always used
            if (isSignificantlyNewerFix) {
                return true;
            }

            // The cast truncates toward zero: 30.9 m against 30.2 m gives 0, so neither more nor
            // less accurate.
            int accuracyDifference = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDifference > 0;
            boolean isMoreAccurate = accuracyDifference < 0;
            // True only when worse by more than 200 m, e.g. 201.
            boolean isSignificantlyLessAccurate = accuracyDifference > MIN_DIFF_SIGNAL_LEVEL;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                // A more accurate fix wins even if up to two minutes older.
                isBetter = true;
            } else if (isNewerFix && !isLessAccurate) {
                isBetter = true;
            } else if (isNewerFix && !isSignificantlyLessAccurate && isFromSameProvider) {
                // A newer fix from the same provider may be up to 200 m less accurate.
                isBetter = true;
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean stringsEqual(String a, String b) {
        // Two null providers count as the same.
        return a == null ? b == null : a.equals(b);
    }


    // Builds a geo: URI for the coordinates, labelled with the first line of the text if one is given
    public static Uri buildGeoUri(String text, double lat, double lon) {
        Uri uri;

        if (text == null) {
            // Without text the query is the bare coordinates, at zoom 16.
            uri = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "&z=16");
        } else {
            String[] lines = text.split("\n");
            String addr;
            // lines is empty only when text is all newlines, e.g. "\n\n".
            if (lines.length > 0) {
                addr = NoteTextUtils.stripTags(lines[0].trim());
            } else {
                addr = NoteTextUtils.stripTags(text.trim());
            }

            if (addr.length() > 64) {
                // 61 characters plus "..." caps the label at 64, e.g. 100 characters become 64.
                addr = addr.substring(0, 61) + "...";
            } else if (addr.length() == 0) {
                addr = "...";
            }

            // Replace any standalone 'to' or 'from' with their cyrillic lookalikes
            String encodedAddress = Uri.encode(addr.replaceAll("\\bto\\b", "t\u043e").replaceAll("\\bfrom\\b", "fr\u043em"));
            // The label goes in parentheses after the coordinates.
            uri = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "+(" + encodedAddress + ")&z=16");
        }
        return uri;
    }

    /**
     * Get the last known location from either the NETWORK or GPS provider and insert it into the ContentValues.
     */
    public static void putLastKnownLocation(Context context, ContentValues values) {
        Location location;
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (service != null) {
            Location gps = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps != null || net != null) {
                if (gps == null) {
                    location = net;
                } else if (net == null) {
                    location = gps;
                } else {
                    // Equal times choose GPS.
                    if (gps.getTime() >= net.getTime()) {
                        location = gps;
                    } else {
                        location = net;
                    }
                }
                // Nothing is written when both providers return null.
                putLocationValues(location, values);
            }
        }
    }

    /**
     * Put all non-empty values of location coordinates into the passed in ContentValues.
     */
    public static void putLocationValues(Location location, ContentValues values) {
        // A null location leaves values unchanged.
        if (location != null) {
            // Latitude and longitude are always written; the other keys only when the fix reports
            // them.
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            if (location.hasAltitude()) {
                values.put("altitude", location.getAltitude());
            }
            if (location.hasSpeed()) {
                values.put("speed", location.getSpeed());
            }
            if (location.hasBearing()) {
                values.put("bearing", location.getBearing());
            }
            if (location.hasAccuracy()) {
                values.put("accuracy_position", location.getAccuracy());
            }
        }
    }
}
