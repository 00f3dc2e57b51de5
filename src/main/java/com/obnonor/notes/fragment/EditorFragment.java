/*
 * Hosts the note text editor together with a tag picker, an attachment summary strip and a geotag
 * line. onCreateView inflates the views and wires listeners; onActivityCreated then starts
 * analytics, hands the editor to the tag picker and applies the stored text size, and onResume
 * shows or hides the picker from a preference. Every text or selection change runs detectTag,
 * which narrows the picker to the hashtag just before the cursor. setAttachments and setGeotag
 * fill the strips, and setGeotag and the location checkbox both redraw through
 * setGeotagDecoration, which reads the shared mGeotagEnabled, mGeoUri and mLocationString.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrebex.widget.WatcherEditor;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.NotePreferences;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.util.TagUtil;
import com.obnonor.util.TextUtil;

public class EditorFragment extends Fragment implements TextWatcher, WatcherEditor.OnEditorSelectionChangedListener {
  public static final String ARG_TEXT            = "EditorFragment.ARG_TEXT";
  public static final String ARG_CURSOR_POSITION = "EditorFragment.ARG_CURSOR_POSITION";

  public static final String TAG                 = "EditorFragment";

  private TagPickerFragment  mTagPicker          = null;
  private LinearLayout       mAttachmentContainer;
  private TextView           mAttachmentCountImages;
  private TextView           mAttachmentCountRecordings;
  private TextView           mAttachmentCountFiles;
  private TextView           mAttachmentReminder;

  private WatcherEditor      mEditor;

  /**
   * Starts true, so a geotag with a URI is drawn as a link until the location checkbox is
   * unchecked.
   */
  public boolean             mGeotagEnabled      = true;
  private LinearLayout       mLocationContainer;
  private TextView           mLocation;
  private CheckBox           mLocationToggle;
  private String             mLocationString     = null;
  private Uri                mGeoUri             = null;
  private GoogleAnalyticsTracker mTracker;

  /**
   * Constructor that ensures an empty argument bundle is present.
   */
  public EditorFragment() {
    // Every instance gets a non-null argument bundle from construction, so callers can put values
    // into getArguments() directly.
    setArguments(new Bundle());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mTracker = GoogleAnalyticsTracker.getInstance();
    mTracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, getActivity());
    mTracker.trackPageView("/EditorFragment");

    // mEditor was set in onCreateView, which runs before this; the picker is null when no fragment
    // with the tag_picker id exists, hence the check.
    mTagPicker = getTagPicker();
    if (mTagPicker != null) {
      mTagPicker.editText = mEditor;
    }

    if (mEditor != null) {
      final String defaultTextSize = NotePreferences.getEditorDefaultTextSize(getActivity());
      // The preference is stored as a string, falling back to the default from NotePreferences
      // when the user has never set it.
      final String textSize = PreferenceManager.getDefaultSharedPreferences(getActivity())
          .getString("noteprefs_editortextsize", defaultTextSize);
      try {
        final float size = Float.parseFloat(textSize);
        // Units are sp, so a stored "18" gives 18sp text that follows the system font scale.
        mEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
      } catch (NumberFormatException e) {
        // On a malformed value the editor keeps its layout text size; the error is logged only
        // while the fragment is attached.
        if (getActivity() != null) {
          Log.e(getActivity().getString(R.string.app_name), "malformed text size value in prefs: \"" + textSize + "\"");
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Defaults to true, so the picker is visible until the user turns it off.
    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("noteprefs_editortagpicker", true)) {
      getTagPicker().getView().setVisibility(View.VISIBLE);
    } else {
      getTagPicker().getView().setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mTracker != null) {
      mTracker.stop();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.editor, container, false);

    mLocationContainer = (LinearLayout) view.findViewById(R.id.location_container);
    mLocation = (TextView) view.findViewById(R.id.location);
    mLocationToggle = (CheckBox) view.findViewById(R.id.location_toggle);
    mEditor = (WatcherEditor) view.findViewById(R.id.editor);
    mAttachmentContainer = (LinearLayout) view.findViewById(R.id.attachments);
    mAttachmentCountImages = (TextView) view.findViewById(R.id.attachment_images);
    mAttachmentCountRecordings = (TextView) view.findViewById(R.id.attachment_recordings);
    mAttachmentCountFiles = (TextView) view.findViewById(R.id.attachment_files);
    mAttachmentReminder = (TextView) view.findViewById(R.id.attachment_reminder);

    // Both the text watcher and the selection listener lead to detectTag, so the picker filter
    // follows both typing and cursor moves.
    mEditor.addTextChangedListener(this);
    mEditor.setOnEditorSelectionChangedListener(this);
    mLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mGeotagEnabled = isChecked;
        setGeotagDecoration();
        // The event value is 1 when geotagging was enabled and 0 when disabled.
        mTracker.trackEvent("EditorFragment", "GeotagEnable", "Clicked", mGeotagEnabled ? 1 : 0);
      }
    });

    return view;
  }

  public void setAttachments(int images, int recordings, int files, long reminder) {
    // Read once so the reminder text visibility and the container visibility compare against the
    // same instant.
    final long now = System.currentTimeMillis();
    mAttachmentCountImages.setText(Integer.toString(images));
    mAttachmentCountRecordings.setText(Integer.toString(recordings));
    mAttachmentCountFiles.setText(Integer.toString(files));
    mAttachmentReminder.setText(TextUtil.timestampToRelativeDateTimeString(getActivity(), reminder));

    // Each count is shown only when positive; a reminder is shown only if it lies in the future,
    // so a reminder of 0 stays hidden.
    mAttachmentCountImages.setVisibility((images > 0) ? View.VISIBLE : View.GONE);
    mAttachmentCountRecordings.setVisibility((recordings > 0) ? View.VISIBLE : View.GONE);
    mAttachmentCountFiles.setVisibility((files > 0) ? View.VISIBLE : View.GONE);
    mAttachmentReminder.setVisibility((reminder > now) ? View.VISIBLE : View.GONE);

    // The container appears when at least one item above is visible, e.g. images=0, recordings=2
    // shows it with only the recordings count.
    mAttachmentContainer
        .setVisibility((images > 0 || recordings > 0 || files > 0 || reminder > now) ? View.VISIBLE : View.GONE);
  }

  public void setGeotag(String location, Uri geoUri) {
    mLocationString = location;
    mGeoUri = geoUri;
    setGeotagDecoration();

    // display the location string
    if (mLocationContainer.getVisibility() == View.GONE && location != null && getActivity() != null) {
      mLocationContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_in));
      mLocationContainer.getAnimation().start();
    }
    // A null location hides the whole container, whatever the URI.
    mLocationContainer.setVisibility((mLocationString == null) ? View.GONE : View.VISIBLE);
  }

  private void setGeotagDecoration() {
    // With geotagging on and a URI, the text becomes a link whose href is the URI and whose label
    // is the location string; otherwise plain text with no click handler.
    if (mGeotagEnabled && mGeoUri != null) {

      mLocation.setText(Html.fromHtml("<a href=\"" + mGeoUri + "\">" + mLocationString + "</a>"));
      mLocation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener reads the field when clicked, so it opens whatever URI is current at that
          // moment.
          if (mGeoUri != null) {
            final Intent geoIntent = new Intent(Intent.ACTION_VIEW, mGeoUri);
            // A chooser lets the user pick which app opens the geo URI.
            getActivity().startActivity(
                Intent.createChooser(geoIntent, getActivity().getString(R.string.menu_item_map_label)));
            mTracker.trackEvent("EditorFragment", "GeotagLink", "Clicked", 0);
          }
        }
      });

    } else {
      mLocation.setText(mLocationString);
      mLocation.setOnClickListener(null);
    }
  }

  public EditText getEditor() {
    return mEditor;
  }

  // TextWatcher implementation
  @Override
  public void afterTextChanged(Editable s) {}

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    detectTag();
  }

  // OnEditorSelectionChangedListener implementation
  @Override
  public void onEditorSelectionChanged(int selStart, int selEnd) {
    detectTag();
  }

  /**
   * Narrows the tag picker to the hashtag being typed before the cursor, if any.
   * 
   * Called on every text change and every selection change.
   */
  protected void detectTag() {
    if (getTagPicker() != null && mEditor != null) {
      // Only the text from the start up to the cursor is searched, so a hashtag after the cursor
      // is ignored.
      final CharSequence subText = mEditor.getText().subSequence(0, mEditor.getSelectionStart());

      // find last hashtag
      CharSequence tag = null;
      // Example: "buy #gro" with the cursor at the end gives lastHash 4 and tag "#gro"; with no
      // '#', tag stays null and the filter is cleared.
      final int lastHash = subText.toString().lastIndexOf('#');
      if (lastHash > -1) {
        tag = subText.subSequence(lastHash, subText.length()); // get the last hashtag!
      }

      if (tag != null && TagUtil.isSingleTag(tag)) {

        // strip hash
        getTagPicker().setFilter(tag.subSequence(1, tag.length()).toString());

      } else {
        getTagPicker().setFilter(null);
      }
    }
  }

  /**
   * Caches the picker after the first successful lookup; a null result is not cached, so the
   * lookup repeats on the next call.
   */
  private TagPickerFragment getTagPicker() {
    if (mTagPicker != null) {
      return mTagPicker;
    }

    return mTagPicker = (TagPickerFragment) getFragmentManager().findFragmentById(R.id.tag_picker);
  }

}
