/*
 * Fetches nearby venues from the Foursquare venue search API off the UI thread and shows them in
 * the owning PlacesList. The task posts message 0 to the list's handler when it starts and picks a
 * location: the list's own, else the last fix of the best enabled coarse provider. It then
 * requests up to 32 venues and hands the JSON to the list for parsing. The background step records
 * the HTTP status and any error text in fields. The UI-thread step reads them to fill the list
 * with a VenueAdapter, close the activity when no venues came back, or show an error toast.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorrebex.api.FoursquareVenue;
import com.obnonor.notes.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

class FoursquareSearchTask extends AsyncTask<Void, Void, List<FoursquareVenue>> {
	
	final PlacesList placesList;
	private Context context;
	/**
	 * Zero until a response status is read, and still zero after a thrown exception, so the UI
	 * step takes its error branch.
	 */
	private int responseCode = 0;
	/**
	 * Set only when an exception is caught; while null, the error text is derived from
	 * responseCode instead.
	 */
	private String errorMessage;
	
	public FoursquareSearchTask(PlacesList placesList, Context context) {
		this.placesList = placesList;
		this.context = context;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		placesList.handler.sendEmptyMessage(0);
	}

	@Override
	protected List<FoursquareVenue> doInBackground(Void... params) {
		HttpsURLConnection connection = null;
		ArrayList<FoursquareVenue> venues = null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = placesList.location;
		// With no location from the list, the best enabled provider meeting coarse accuracy is
		// asked for its last fix. If there is none, a blank Location is used so the request still
		// goes out.
		if (placesList.location == null) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String providerName = locationManager.getBestProvider(criteria, true);
			location = providerName == null ? null : placesList.locationManager.getLastKnownLocation(providerName);
			if (location == null) {
				location = new Location(LocationManager.PASSIVE_PROVIDER);
			}
		}
		// Joined as "lat,lng" for the ll query parameter.
		String ll = location.getLatitude() + "," + location.getLongitude();
		Locale locale = Locale.getDefault();
		String localeString = locale == null ? null : locale.getLanguage();
		try {
			String authClient = "YOUR_FOURSQUARE_CLIENT_ID";
			String authSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";
			String tmpVersion = "20120501";
			int tmpLimit = 32;
			URL urlObject = new URL("https://api.foursquare.com/v2/venues/search?ll=" + ll + "&limit=" + tmpLimit + "&client_id=" + authClient  + "&client_secret=" + authSecret + "&v=" + tmpVersion);
			connection = (HttpsURLConnection) urlObject.openConnection();
			// Both the connect and the read phases have a timeout.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// Accept-Language is sent only for a non-empty language code.
			if (localeString != null && localeString.length() > 0) {
				connection.addRequestProperty("Accept-Language", localeString);
			}
			int code = connection.getResponseCode();
			if (code == 200) {
				InputStream inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
				String jsonResponse = readStream(inputStream);
				venues = placesList.parseVenues(jsonResponse);
				// The raw body is kept on the list alongside the parsed venues.
				placesList.jsonResponse = jsonResponse;
			}
			// Stored after the body has been parsed. If anything above throws, responseCode stays 0
			// and the error branch shows errorMessage.
			responseCode = code;
			
		} catch (SocketTimeoutException e) {
			Log.e(context.getString(R.string.app_name), "timed out retrieving foursquare venues", e);
			errorMessage = context.getString(R.string.toast_foursquare_timeout);
			
		} catch (Exception e) {
			Log.e(context.getString(R.string.app_name), "caught an exception retrieving foursquare venues", e);
			errorMessage = context.getString(R.string.toast_foursquare_error);
			
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Sorts the venues by their natural ordering before they reach the UI step.
		if (venues != null && venues.size() > 0) {
			Collections.sort(venues);
		}
		return venues;
	}

	protected void onPostExecute(List<FoursquareVenue> result) {
		showVenues(result);
	}
	
	protected void showVenues(List<FoursquareVenue> result) {
		super.onPostExecute(result);
		// Nothing is shown once the fragment is detached from its activity.
		if (placesList.getActivity() != null) {
			if (responseCode == 200) {
				if (result.size() > 0) {
					placesList.adapter = new VenueAdapter(placesList, placesList.getActivity(), R.layout.nova_place_list_cell, android.R.id.text1, result);
					placesList.getListView().setAdapter(placesList.adapter);
				} else {
					Toast.makeText(context, R.string.toast_foursquare_empty, Toast.LENGTH_LONG).show();
					placesList.getActivity().finish();
				}
				// A second message 0 tells the handler that loading stopped, which refreshes the
				// options menu again.
				placesList.handler.sendEmptyMessage(0);
			} else {
				if (errorMessage == null) {
					// Reached only for a non-200 status with no caught exception. A 503 gets its
					// own message; for example, a 404 gives the error-code string formatted with
					// 404.
					if (responseCode == 503) {
						errorMessage = context.getString(R.string.toast_foursquare_unavailable);
					} else {
						errorMessage = context.getString(R.string.toast_foursquare_error_code, responseCode);
					}
				}
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private String readStream(InputStream is) {
		String s = "";
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token. An empty stream throws, and "" is returned.
			Scanner scanner = new Scanner(is).useDelimiter("\\A");
			s = scanner.next();
		} catch (NoSuchElementException e) {
			// empty stream
		}
		return s;
	}
}
