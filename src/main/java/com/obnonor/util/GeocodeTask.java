/*
 * Turns a latitude/longitude pair into a locality name on a background thread and hands it to a
 * LocationTracker. geocode returns the first address's locality. It returns null when there is no
 * connected network, the Geocoder throws, no address comes back, or the address has no locality.
 * deliverResult then stores that result, null included, in host.providerName. It passes the result
 * with host.lastLocation to host.callback if one is set.
 */
package com.obnonor.util;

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

public class GeocodeTask extends AsyncTask<Double, Integer, String> {
	
	final LocationTracker host;
	private Context context;
	
	public GeocodeTask(LocationTracker host_, Context context_) {
		host = host_;
		context = context_;
	}

	@Override
	protected String doInBackground(Double... lndLat) {
		return geocode(lndLat);
	}

	/**
	 * Arguments are read as latitude first, then longitude. Fewer than two throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected String geocode(Double... lndLat) {
		ConnectivityManager cm =
        		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {

            return null;
        }

        double lat = (double) lndLat[0];
        double lon = (double) lndLat[1];

        Geocoder g = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        StringBuffer sb = new StringBuffer();

        try {
            // Asks for at most one address.
            addresses = g.getFromLocation(lat, lon, 1);

        } catch (IllegalArgumentException e) {
            Log.e(context.getString(R.string.app_name),
            		"Geocoder failed to resolve address for location: " + lat + ", " + lon,
            		e);
            return null;
        } catch (IOException e) {
            Log.w(context.getString(R.string.app_name),
            		"Geocoder failed to resolve address for location: " + lat + ", " + lon);
            return null;
        } catch (SecurityException e) {
            Log.w(context.getString(R.string.app_name),
            		"Geocoder failed to resolve address for location: " + lat + ", " + lon);
            return null;
        }

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            if (address.getLocality() != null) {
                sb.append(address.getLocality());
            }
        }

        return sb.length() > 0 ? sb.toString() : null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	/**
	 * Runs on the UI thread after doInBackground. A failed lookup overwrites providerName with
	 * null.
	 */
	protected void deliverResult(String result) {
        super.onPostExecute(result);
        host.providerName = result;
        if (host.callback != null) {
            host.callback.onLocationFound(host.lastLocation, host.providerName);
        }
	}
}
