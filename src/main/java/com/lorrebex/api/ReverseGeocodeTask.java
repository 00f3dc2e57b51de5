/*
 * Turns a latitude and longitude into a locality name off the main thread and hands it to the
 * owning LocationInfo. doInBackground calls resolveAddress, which checks for a connected network,
 * asks the platform Geocoder for one match and keeps only its locality. onPostExecute then passes
 * the result, which may be null, to deliverAddress. deliverAddress stores it on the LocationInfo
 * and notifies its listeners. The two doubles must be given in latitude, longitude order.
 */
package com.lorrebex.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obnonor.notes.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronous task to resolve a (latitude, longitude) pair to a human-readable address.
 */
class ReverseGeocodeTask extends AsyncTask<Double, Void, String> {
    /**
     * The LocationInfo whose address field and listeners receive the result.
     */
    final LocationInfo locationInfo;

    private Context context;

    public ReverseGeocodeTask(LocationInfo locationInfo, Context context) {
        this.locationInfo = locationInfo;
        this.context = context;
    }

    @Override
    protected String doInBackground(Double... params) {
        return resolveAddress(params);
    }

    /**
     * Returns null when there is no connected network, when the Geocoder throws, or when the match
     * has no locality.
     */
    protected String resolveAddress(Double... params) {
        String address = null;

        ConnectivityManager connMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                // params[0] is the latitude and params[1] the longitude, matching the order used
                // in LocationInfo.lookupAddress.
                double latitude = params[0];
                double longitude = params[1];

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                StringBuffer addressBuffer = new StringBuffer();

                List<android.location.Address> addresses = null;

                try {
                    // Asks for at most one result, so only the best match is considered.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IllegalArgumentException e) {
                    // Catch invalid latitude or longitude values
                    Log.e(context.getString(R.string.app_name),
                            "Geocoder failed to resolve address for location: " + latitude +
                            ", " + longitude, e);
                    return address;
                } catch (IOException e) {
                    // Catch network or other IO problems
                    Log.w(context.getString(R.string.app_name),
                            "Geocoder failed to resolve address for location: " + latitude +
                            ", " + longitude);
                    return address;
                } catch (SecurityException e) {
                    // No permission
                    Log.w(context.getString(R.string.app_name),
                            "Geocoder failed to resolve address for location: " + latitude +
                            ", " + longitude);
                    return address;
                }

                // Handle case where no address was found
                if (addresses != null && addresses.size() > 0) {
                    Address addressEntry = addresses.get(0);

                    // Only the locality of the first match is kept. A result with a street and a
                    // locality yields just the locality.
                    if (addressEntry.getLocality() != null) {
                        addressBuffer.append(addressEntry.getLocality());
                    }
                }

                // An empty buffer leaves address null rather than an empty string.
                if (addressBuffer.length() > 0) {
                    address = addressBuffer.toString();
                }
            }

        return address;
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
        // AsyncTask runs onPostExecute on the main thread, so listeners are called there.
        deliverAddress(address);
    }

    protected void deliverAddress(String address) {
          // The address is assigned even when null, which replaces any earlier value.
          locationInfo.address = address;

          if (locationInfo.listeners != null) {
              // Every listener is called, including when the address is null; listeners stay
              // registered afterward.
              for (AddressListener l : (List<AddressListener>) locationInfo.listeners) {
                  l.onAddressResolved(address);
              }
          }
    }
}
