/*
 * Abstract base for a note-capture screen that builds a note's text, place and target spaces.
 * onActivityCreated binds the editor and location views, then either restores the NoteCapture.*
 * values written by onSaveInstanceState or reads the launching intent and arguments. Location
 * state lives in locationState: requestLocation starts an address lookup, tracker callbacks and
 * venue-picker results update it, and updateLocationViews renders it. Provider updates are
 * registered in onResume and removed in onPause. Changes to the geotag preference arrive through
 * the shared-preference listener and post a view refresh through handler.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.api.AddressListener;
import com.lorrebex.api.FoursquareVenue;
import com.lorrebex.api.LocationInfo;
import com.lorrebex.widget.WatcherEditor;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.ResultCallback;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.Hashtags;
import com.obnonor.util.LocationCallback;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.StreamMap;

import java.util.List;

public abstract class CaptureFragment extends SherlockFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        TextWatcher, View.OnClickListener, AddressListener, ResultCallback, LocationCallback {

    static final String[] projection = new String[] {
            "_id",
            "stream_contributor_count",
    };

    protected LocationTracker locationTracker;
    protected LocationManager locationManager;
    protected SharedPreferences preferences;

    protected WatcherEditor noteEditor;
    protected TextView locationText;
    protected LinearLayout locationContainer;
    protected TagPickerFragment tagPicker;
    protected StreamMap spaceSelector;
    
    /**
     * While this task is pending or running, the spaces and done menu items are disabled.
     */
    protected AsyncTask task;
    /**
     * Single place and venue state shared by the lookup callbacks, the click handler, activity
     * results and the saved-state code.
     */
    protected LocationInfo locationState = new LocationInfo();
    /**
     * Copied from the application in onActivityCreated. It gates provider updates and, in
     * updateLocationViews, whether the whole fragment view is shown.
     */
    protected boolean locationAvailable;
    protected boolean locationVisible;
    protected boolean tagsVisible;
    protected float textScale = 1.0f;
    /**
     * Read only by onPrepareOptionsMenu, so a change shows once the menu is invalidated.
     */
    protected boolean spacesVisible = false;

    private static final int MESSAGE_REFRESH = 0;
    private static final int MESSAGE_UPDATE_LOCATION_VIEWS = 1;

    public CaptureFragment() {
        setHasOptionsMenu(true);
    }

    protected Handler handler = new CaptureMessageHandler(this);

    /**
     * Returns true only for the two codes below. Any other code is reported as unhandled.
     */
    protected boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case MESSAGE_REFRESH: {
                ret = true;
                // The fragment may already be detached when a queued message arrives.
                if (getSherlockActivity() != null) {
                    getSherlockActivity().invalidateOptionsMenu();
                }
                break;
            }
            case MESSAGE_UPDATE_LOCATION_VIEWS: {
                ret = true;
                updateLocationViews();
                break;
            }
        }
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        Context appCtx = activity.getApplicationContext();

        // Registers only once per instance. onDestroy removes the listener again.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(appCtx);
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        textScale = NotePreferencesController.getTextScale(getActivity());

        noteEditor = (WatcherEditor) activity.findViewById(android.R.id.edit);
        // Multiplies the current pixel size, so 16 px with a scale of 1.25 becomes 20 px.
        noteEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteEditor.getTextSize() * textScale);

        locationContainer = (LinearLayout) activity.findViewById(R.id.location_container);
        locationText = (TextView) activity.findViewById(R.id.location);
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, locationText.getTextSize() * textScale);
        locationText.setOnClickListener(this);

        NotesApplication application = (NotesApplication) activity.getApplication();
        locationAvailable = application.hasLocation;
        locationManager = (LocationManager) appCtx.getSystemService(Context.LOCATION_SERVICE);
        locationTracker = new LocationTracker(activity, this);

        Location passedLocation = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        boolean geoTag = prefs.getBoolean(NotePreferencesController.KEY_GEOTAG, true);
        // The geotag preference is read here with a default of true, so a location is requested
        // unless the preference is stored as false.
        if (locationAvailable && geoTag) {
            // A location passed in the arguments is used only on first creation. After a restore,
            // a fresh location is requested.
            if (savedInstanceState == null && getArguments() != null
                    && getArguments().containsKey("Capture.location")) {
                passedLocation = (Location) getArguments().getParcelable("Capture.location");
            }
            requestLocation(passedLocation);
        } else {
            locationState.enabled = false;
        }

        long[] mapped = null;

        if (savedInstanceState != null) {
            if (noteEditor != null) {
                noteEditor.setText(savedInstanceState.getString("NoteCapture.text"));
                // A saved cursor position past the restored text's end throws; it is ignored and
                // the default selection stays.
                try {
                    noteEditor.setSelection(savedInstanceState.getInt("NoteCapture.cursor_position"));
                } catch (IndexOutOfBoundsException e) {
                }
            }
            if (savedInstanceState.containsKey("NoteCapture.place_description")) {
                locationState.address = savedInstanceState.getString("NoteCapture.place_description");
            }
            if (savedInstanceState.containsKey("NoteCapture.place_venue")) {
                locationState.venue = savedInstanceState.getParcelable("NoteCapture.place_venue");
            }
            if (savedInstanceState.containsKey("NoteCapture.mapped_spaces")) {
                mapped = savedInstanceState.getLongArray("NoteCapture.mapped_spaces");
            }
        } else {
            mapped = getActivity().getIntent().getLongArrayExtra("com.lorrebex.nova.Capture.extra.SPACES");
            if (mapped == null) {
                // With no spaces given by the intent, the note maps to space id 1.
                mapped = new long[] { 1 };
            }
        }

        spaceSelector = new StreamMap(appCtx);
        if (mapped != null && mapped.length > 0) {
            spaceSelector.markStreamsOn(mapped, true);
        }

        tagPicker = (TagPickerFragment) getFragmentManager().findFragmentById(R.id.tag_picker);
        if (tagPicker != null) {
            // The tag picker is scoped to the first mapped space, or to 0 when none is mapped.
            long showForStream = 0;
            if (mapped != null && mapped.length > 0) {
                showForStream = mapped[0];
            }
            tagPicker.show(true, showForStream, noteEditor);

            if (noteEditor == null) {
                setTagsVisible(false);
            }
        }

        if (noteEditor != null) {
            noteEditor.setOnFocusChangeListener(new CaptureFocusListener(this));
            noteEditor.addTextChangedListener(this);
            noteEditor.setOnEditorSelectionChangedListener(new CaptureEditorWatcher(this));
        }

        updateLocationViews();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resumes provider updates only when location exists and is enabled. This pairs with the
        // removal in onPause.
        setLocationUpdates(locationAvailable && locationState.enabled);

        if (getView() != null && getView().getVisibility() != View.VISIBLE) {
            getView().setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        setLocationUpdates(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Text and cursor are saved only for a non-empty editor, so an empty note restores with
        // nothing put back.
        if (noteEditor != null && noteEditor.length() > 0) {
            outState.putString("NoteCapture.text", noteEditor.getText().toString());
            outState.putInt("NoteCapture.cursor_position", noteEditor.getSelectionStart());
        }
        if (locationState != null) {
            if (locationState.address != null) {
                outState.putString("NoteCapture.place_description", locationState.address);
            }
            if (locationState.venue != null) {
                outState.putParcelable("NoteCapture.place_venue", locationState.venue);
            }
        }
        if (spaceSelector != null) {
            long[] selectedIds = spaceSelector.getSelectedIds();
            if (selectedIds != null) {
                outState.putLongArray("NoteCapture.mapped_spaces", selectedIds);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener must be cleared while the view is still referenced. Later calls to
        // updateLocationViews are guarded by the null check on locationText.
        locationText.setOnClickListener(null);
        noteEditor = null;
        locationContainer = null;
        locationText = null;
        tagPicker = null;
    }

    @Override
    public void onDestroy() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 0 is the venue picker started from onClick. A returned venue takes
            // priority over the clear-location flag.
            case 0: {
                if (data != null) {
                    if (data.hasExtra("PlacesList.extra.VENUE")) {
                        FoursquareVenue venue = data.getParcelableExtra("PlacesList.extra.VENUE");
                        if (venue != null) {
                            locationState.venue = venue;
                            updateLocationViews();
                        }
                    } else if (data.getBooleanExtra("PlacesList.extra.CLEAR_LOCATION", false)) {
                        locationState.enabled = false;
                        locationState.address = null;
                        locationState.venue = null;
                        updateLocationViews();
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nova_capture_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // PENDING and RUNNING both count as busy; a FINISHED task re-enables the items.
        boolean taskRunning = task != null
                && (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING);
        if (menu.findItem(R.id.menu_item_spaces) != null) {
            menu.findItem(R.id.menu_item_spaces).setEnabled(!taskRunning);
            menu.findItem(R.id.menu_item_spaces).setVisible(spacesVisible);
        }
        if (menu.findItem(R.id.menu_item_done) != null) {
            menu.findItem(R.id.menu_item_done).setEnabled(!taskRunning);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_item_spaces: {
                // Sends the ids, names and states as parallel arrays matched by index. The chosen
                // states come back through onResult and are applied to spaceSelector.
                CatchDialogFragment newFragment = CatchDialogFragment.newInstance(11);
                newFragment.getArguments().putLongArray("stream_ids", spaceSelector.getIds());
                newFragment.getArguments().putStringArray("stream_names", spaceSelector.getNames());
                newFragment.getArguments().putBooleanArray("stream_enableds", spaceSelector.getStates());
                try {
                    newFragment.show(getFragmentManager(), "dialog");
                } catch (IllegalStateException e) {}
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit re-runs the hashtag filter against the text before the cursor.
        updateTagPicker(noteEditor);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (NotePreferencesController.KEY_GEOTAG.equals(key)) {
            // Turning geotagging on starts a new lookup with no passed location. Turning it off
            // keeps any stored place but marks it disabled.
            if (sharedPreferences.getBoolean(NotePreferencesController.KEY_GEOTAG, true)) {
                locationState.enabled = true;
                requestLocation(null);
            } else {
                locationState.enabled = false;
            }
            // The view refresh is queued on handler rather than done inline inside the preference
            // callback.
            handler.sendEmptyMessage(MESSAGE_UPDATE_LOCATION_VIEWS);
        }
    }

    @Override
    public void onClick(View view) {
        // Three outcomes. With geotagging off, dialog 21 is shown. With it on and location
        // enabled, the venue picker opens with the current location. With it on but location
        // disabled, location is re-enabled, the stored place is cleared and provider updates
        // restart.
        if (view == locationText) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean geoTag = preferences.getBoolean(NotePreferencesController.KEY_GEOTAG, true);
            if (geoTag) {
                if (locationState.enabled) {
                    Intent i = new Intent("com.lorrebex.nova.Places.action.PICK_VENUE");
                    i.putExtra("com.lorrebex.nova.Places.extra.LOCATION", locationState.location);
                    startActivityForResult(i, 0);
                } else {
                    locationState.enabled = true;
                    locationState.address = null;
                    locationState.venue = null;
                    setLocationUpdates(locationAvailable && locationState.enabled);
                    updateLocationViews();
                }
            } else {
                try {
                    CatchDialogFragment newFragment = CatchDialogFragment.newInstance(21);
                    newFragment.show(getFragmentManager(), "dialog");
                } catch (IllegalStateException e) {}
            }
        }
    }

    @Override
    public void onResult(boolean[] states) {
        spaceSelector.setStates(states);
    }

    @Override
    public void onLocationFound(Location result, String address) {
        locationState.location = result;
        locationState.address = address;
        updateLocationViews();
    }

    @Override
    public void onAddressResolved(String address) {
        updateLocationViews();
    }

    public boolean hasText() {
        // Requires noteEditor, which is set only between onActivityCreated and onDestroyView.
        return noteEditor.getText().length() > 0;
    }

    public void setLocationVisible(boolean visible) {
        locationVisible = visible;
        // Requires locationContainer to be bound, as it is after onActivityCreated.
        locationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSpacesVisible(boolean visible) {
        spacesVisible = visible;
    }

    public void setTagsVisible(boolean visible) {
        tagsVisible = visible;
        // The controller gives the default, and a stored KEY_EDITOR_TAG_PICKER value overrides it
        // while an activity is attached.
        boolean tagEnabled = NotePreferencesController.isTagPickerEnabled(getActivity());
        if (getActivity() != null) {
            tagEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    NotePreferencesController.KEY_EDITOR_TAG_PICKER, tagEnabled);
        }
        if (tagPicker != null) {
            tagPicker.getView().setVisibility(visible && tagEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the text from the start up to the cursor and looks at its last '#'. For "see #gro"
     * with the cursor at the end, lastHash is 4 and the candidate is "#gro". If Hashtags accepts
     * it, the filter becomes "gro". With no '#' or a rejected candidate, the filter is cleared. An
     * out-of-range selection throws and is swallowed, leaving the filter unchanged.
     */
    protected void updateTagPicker(EditText editor) {
        CharSequence hashtag = null;
        TagPickerFragment picker = tagPicker;
        try {
            if (picker != null && editor != null) {
                CharSequence firstCharsToCursor = editor.getText().subSequence(0,
                        editor.getSelectionStart());
                int lastHash = firstCharsToCursor.toString().lastIndexOf('#');
                if (lastHash > -1) {
                    hashtag = firstCharsToCursor.subSequence(lastHash, firstCharsToCursor.length());
                }
                if (hashtag != null && Hashtags.isHashtag(hashtag)) {
                    tagPicker.setFilter(hashtag.subSequence(1, hashtag.length()).toString());
                } else {
                    tagPicker.setFilter(null);
                }
            }
        } catch (IndexOutOfBoundsException exception) {}
    }

    protected void updateLocationViews() {
        if (getActivity() != null && locationText != null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean geoTag = preferences.getBoolean(NotePreferencesController.KEY_GEOTAG, true);
    
            int iconId = locationState.enabled ? R.drawable.ic_location_on
                    : R.drawable.ic_location_off;
            int editId = locationState.enabled ? R.drawable.ic_location_edit : 0;
            int selectorId = locationState.enabled ? R.drawable.nova_location_text_selector
                    : R.drawable.nova_location_disabled_text_selector;
            locationText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, editId, 0);
            locationText.setTextColor(getResources().getColorStateList(selectorId));
            // When location is unavailable, the whole fragment view is hidden, not just the text.
            getView().setVisibility(locationAvailable ? View.VISIBLE : View.GONE);
            // Text priority: the enable prompt when geotagging is off; otherwise, if enabled, the
            // venue name, then the address, then the lookup placeholder; if disabled, the
            // add-location prompt.
            if (!geoTag) {
                locationText.setText(R.string.location_lookup_enable);
            } else if (locationState.enabled) {
                boolean hasVenue = locationState.venue != null && locationState.venue.name != null;
                if (hasVenue) {
                    locationText.setText(locationState.venue.name);
                } else if (locationState.address != null) {
                    locationText.setText(locationState.address);
                } else {
                    locationText.setText(R.string.noteview_geotext_lookup);
                }
            } else {
                locationText.setText(R.string.location_lookup_add);
            }
        }
    }

    /**
     * Registers the tracker with the enabled network and GPS providers, each with a 5000 ms
     * minimum interval and a 10 m minimum distance. Disabling removes the tracker from every
     * provider.
     */
    private void setLocationUpdates(boolean enable) {
        if (enable) {
            List<String> providers = locationManager.getProviders(true);
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
                        locationTracker);
            }
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationTracker);
            }
        } else {
            locationManager.removeUpdates(locationTracker);
        }
    }

    private void requestLocation(Location location) {
        locationState.enabled = true;

        // Fallback chain: the passed location, then the last known fix from the best enabled
        // coarse-accuracy provider, then an empty passive-provider Location.
        if (location == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider != null) {
                location = locationManager.getLastKnownLocation(bestProvider);
            }
        }
        if (location == null) {
            locationState.location = new Location(LocationManager.PASSIVE_PROVIDER);
        } else {
            locationState.location = location;
        }

        // This fragment is registered before the lookup starts, so onAddressResolved can refresh
        // the views when the address arrives.
        locationState.addListener(this);
        locationState.lookupAddress(getActivity().getApplicationContext());
    }

    protected boolean isAutosave() {
        // False when there are no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean("Capture.autosave", false);
    }

    protected long getReminderTime() {
        // -1 means no reminder, whether the arguments or the key are missing.
        return getArguments() != null ? getArguments().getLong("Capture.reminder", -1) : -1;
    }

}
