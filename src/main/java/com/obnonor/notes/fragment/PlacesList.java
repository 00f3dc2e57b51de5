/*
 * Lists nearby venues for the user to pick, based on a location from the host intent, the device's
 * last known coarse fix, or an empty placeholder. A FoursquareSearchTask fetches results in the
 * background, jsonResponse holds the raw reply, parseVenues turns it into venue objects, and a
 * VenueAdapter shows them sorted. The raw reply and the location are saved with instance state, so
 * a recreated fragment parses again instead of fetching. While the fragment is resumed,
 * LocationTracker updates keep the location current. Picking a venue or the clear-location item
 * ends the activity with a result intent.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.api.FoursquareVenue;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.Places;
import com.obnonor.notes.R;
import com.obnonor.util.LocationCallback;
import com.obnonor.util.LocationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesList extends SherlockListFragment implements
        AdapterView.OnItemClickListener, LocationCallback {

    LocationManager locationManager;
    private LocationTracker locationListener;
    private View footerView;
    private FoursquareSearchTask fetchTask;
    Handler handler = new PlacesListHandler(this);
    /**
     * Copied from the application's location flag; when false, onResume requests no updates.
     */
    private boolean locationEnabled;
    private boolean darkTheme;
    /**
     * False when the host intent sets NO_CLEAR, which hides the clear-location menu item.
     */
    private boolean canClearLocation;
    Location location;
    VenueAdapter adapter;
    /**
     * Raw search reply, saved with instance state; a refresh sets it to null before starting a new
     * fetch.
     */
    String jsonResponse;

    public PlacesList() {
        // Enabled in the constructor so the refresh and clear-location items get added to the
        // action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.nova_places_list,
                container, false);
        footerView = inflater.inflate(R.layout.nova_places_list_footer, null,
                false);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        canClearLocation = !getActivity().getIntent().getBooleanExtra(
                "com.lorrebex.nova.Places.extra.NO_CLEAR", false);
        locationEnabled = ((NotesApplication) getActivity().getApplication()).hasLocation;
        locationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        locationListener = new LocationTracker(getActivity()
                .getApplicationContext(), this);
        // The footer inflated in onCreateView is added here, before any adapter is set on the
        // list.
        getListView().addFooterView(footerView);
        getListView().setOnItemClickListener(this);

        // The theme flag comes only from a Places host; with any other host the light refresh icon
        // is used.
        if (getActivity() instanceof Places) {
            darkTheme = ((Places) getActivity()).hasColorCode;
        }

        if (savedInstanceState != null) {
            location = savedInstanceState
                    .getParcelable("PlacesList.location");
            jsonResponse = savedInstanceState.getString("PlacesList.json_response");
            // A saved non-empty reply is parsed again and sorted by the venue type's own ordering;
            // if no venues result, a toast is shown and the activity closes, and a missing reply
            // starts a new search instead.
            if (jsonResponse != null && jsonResponse.length() != 0) {
                ArrayList venues = parseVenues(jsonResponse);

                if (venues != null && venues.size() > 0) {
                    Collections.sort(venues);
                    adapter = new VenueAdapter(this, getActivity(),
                            R.layout.nova_place_list_cell, android.R.id.text1, venues);

                    getListView().setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_foursquare_empty, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            } else {
                fetchTask = new FoursquareSearchTask(this, getActivity()
                        .getApplicationContext());
                fetchTask.execute();
            }
        } else {
            location = getActivity()
                    .getIntent()
                    .getParcelableExtra(
                            "com.lorrebex.nova.Places.extra.LOCATION");
            if (location == null) {
                // No location came from the intent, so the best enabled provider at coarse
                // accuracy is asked; with no provider or no last fix, a blank passive-provider
                // Location is used, so location is never null when the search starts.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String provider = locationManager.getBestProvider(criteria,
                        true);
                Location lastLoc = null;

                if (provider != null) {
                    lastLoc = locationManager.getLastKnownLocation(provider);
                }
                if (lastLoc == null) {
                    lastLoc = new Location(LocationManager.PASSIVE_PROVIDER);
                }
                location = lastLoc;
            }
            fetchTask = new FoursquareSearchTask(this, getActivity()
                    .getApplicationContext());
            fetchTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates run only between onResume and onPause, and only when the app reports location
        // support.
        setLocationUpdates(locationEnabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        setLocationUpdates(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("PlacesList.location", location);
        outState.putString("PlacesList.json_response", jsonResponse);
        super.onSaveInstanceState(outState);
    }

    private void setLocationUpdates(boolean isBeingShown) {
        if (isBeingShown) {
            // Network and GPS are each requested if enabled, at most every 5 seconds (5 * 1000 ms)
            // or every 10 metres of movement, and both feed the same tracker.
            final List<String> providers = locationManager.getProviders(true);

            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5 * 1000, 10,
                        locationListener);
            }

            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 5 * 1000, 10,
                        locationListener);
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onLocationFound(Location location, String jsonUri) {
        // The tracker's fix replaces the location returned with a pick; jsonUri is ignored.
        this.location = location;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nova_places_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While a search task exists and hasn't finished, the action bar spinner shows and both
        // the refresh and clear-location items are hidden.
        boolean isFinished = fetchTask == null
                || fetchTask.getStatus() == AsyncTask.Status.FINISHED;
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
                !isFinished);

        if (menu.findItem(R.id.menu_item_clear_location) != null) {
            menu.findItem(R.id.menu_item_clear_location).setVisible(
                    isFinished && canClearLocation);
        }

        if (menu.findItem(R.id.menu_item_refresh) != null) {
            menu.findItem(R.id.menu_item_refresh).setIcon(darkTheme ? R.drawable.ab_refresh_dark : R.drawable.ab_refresh);
            menu.findItem(R.id.menu_item_refresh).setVisible(isFinished);
        }
    }

    @Override
    public boolean onOptionsItemSelected(
            com.actionbarsherlock.view.MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_item_clear_location:
                Intent intent = new Intent();
                // Clearing returns OK with only the CLEAR_LOCATION flag and no venue.
                intent.putExtra("PlacesList.extra.CLEAR_LOCATION", true);
                getSherlockActivity().setResult(Activity.RESULT_OK, intent);
                getSherlockActivity().finish();
                result = true;
                break;

            case R.id.menu_item_refresh:
                // A refresh is ignored while a search is running, so this menu never starts a
                // second concurrent task.
                if (fetchTask == null
                        || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
                    jsonResponse = null;
                    fetchTask = new FoursquareSearchTask(this, getActivity()
                            .getApplicationContext());
                    fetchTask.execute();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        try {
            Intent intent = new Intent();
            intent.putExtra("com.lorrebex.nova.Places.extra.LOCATION",
                    location);
            intent.putExtra("PlacesList.extra.VENUE",
                    (Parcelable) adapter.getItem(position
                            - getListView().getHeaderViewsCount()));
            getSherlockActivity().setResult(Activity.RESULT_OK, intent);
            getSherlockActivity().finish();
        } catch (IndexOutOfBoundsException ex) {
            // clicks that don't map to a venue are ignored
        } catch (IllegalStateException ex) {
            // clicks that don't map to a venue are ignored
        }
    }

    /**
     * Walks response.venues, keeping only entries that have a name; the distance becomes the rank
     * when present, and the address is optional. Any parse error is logged and the venues built so
     * far are returned, so the list may be partial or empty but is never null.
     */
    ArrayList parseVenues(String jsonString) {
        ArrayList venues = new ArrayList();

        try {
            final JSONObject json = new JSONObject(jsonString);

            if (json.has("response")) {
                final JSONObject response = json.getJSONObject("response");

                if (response.has("venues")) {
                    final JSONArray venuesArray = response
                            .getJSONArray("venues");
                    for (int i = 0; i < venuesArray.length(); i++) {
                        final JSONObject curVenue = venuesArray
                                .getJSONObject(i);
                        if (curVenue.has("name")) {
                            final FoursquareVenue venue = new FoursquareVenue(
                                    curVenue.getString("id"),
                                    curVenue.getString("name")
                            );

                            if (curVenue.has("location")) {
                                final JSONObject location = curVenue
                                        .getJSONObject("location");
                                if (location.has("distance")) {
                                    venue.rank = location.getInt("distance");
                                }

                                if (location.has("address")) {
                                    venue.address = location
                                            .getString("address");
                                }
                            }
                            if (curVenue.has("id")) {
                                venue.id = curVenue.getString("id");
                            }

                            venues.add(venue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(getString(R.string.app_name),
                    "caught an exception parsing foursquare venues", ex);
        }

        return venues;
    }

}
