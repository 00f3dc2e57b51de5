package com.obnonor.notes.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.QuickNote;
import com.obnonor.notes.R;
import com.obnonor.notes.SetReminder;
import com.obnonor.notes.VoiceRecorder;

/**
 * Fragment that responds to clicks on the note list, tags, voice-note, settings, etc. buttons.
 */
public class DashboardFragment extends Fragment {
  /**
   * Tag name for this fragment.
   */
  public static final String          TAG            = "DashboardFragment";

  private GoogleAnalyticsTracker      mTracker;

  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The tracker is started only here, with the host activity. Each button handler below relies
    // on it having run before the first click.
    mTracker = GoogleAnalyticsTracker.getInstance();
    mTracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, getActivity());
    mTracker.trackPageView("/Dashboard");
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // mTracker stays null if the fragment is destroyed before onActivityCreated ran, so stop() is
    // only called on a tracker this fragment started.
    if (mTracker != null) {
      mTracker.stop();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.dashboard, container, false);

    // bind buttons to actions
    View dashboardNotes = v.findViewById(R.id.dashboard_notelist_button);
    // The dashboard layout must contain all eight button ids. A missing one leaves a null here,
    // and setOnClickListener below throws.
    View dashboardTags = v.findViewById(R.id.dashboard_tags_button);
    View dashboardTextNote = v.findViewById(R.id.dashboard_text_note_button);
    View dashboardCameraNote = v.findViewById(R.id.dashboard_camera_note_button);
    View dashboardGalleryNote = v.findViewById(R.id.dashboard_gallery_note_button);
    View dashboardVoiceNote = v.findViewById(R.id.dashboard_voice_note_button);
    View dashboardReminderNote = v.findViewById(R.id.dashboard_reminder_note_button);
    View dashboardSettings = v.findViewById(R.id.dashboard_settings_button);

    // Each listener only forwards to the public onClick method of the same name. The inner v is
    // the clicked button, not the inflated root.
    dashboardNotes.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickNoteList(v);
          }
        });

    dashboardTags.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickTags(v);
          }
        });

    dashboardTextNote.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickTextNote(v);
          }
        });

    dashboardCameraNote.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickCameraNote(v);
          }
        });

    dashboardGalleryNote.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickGalleryNote(v);
          }
        });

    dashboardVoiceNote.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickVoiceNote(v);
          }
        });

    dashboardReminderNote.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickReminderNote(v);
          }
        });

    dashboardSettings.setOnClickListener(
        new View.OnClickListener(){
          @Override public void onClick(View v) {
            onClickSettings(v);
          }
        });

    return v;
  }
  
  /**
   * Handle a press to the "view note list" button. Launch the Notes activity.
   * @param v The button pressed.
   */
  public void onClickNoteList(View v){
    startActivity(new Intent(getActivity(), Notes.class));
    mTracker.trackEvent("Dashboard", "ClickedDashboardNotes", "", 0);
  }
  /**
   * Handle a press to the "view tags" button. Launch tag list in Notes activity.
   * @param v The button pressed.
   */
  public void onClickTags(View v){
    // Same target activity as onClickNoteList. Only the WORKSPACE_SCREEN extra makes these two
    // buttons behave differently.
    startActivity(
        new Intent(getActivity(), Notes.class)
            .putExtra("com.obnonor.notes.Notes.extra.WORKSPACE_SCREEN", 2));
    mTracker.trackEvent("Dashboard", "ClickedDashboardTags", "", 0);
  }
  
  /**
   * Handle a press to the "new text note" button. Launch text note creation Activity.
   * @param v The button pressed.
   */
  public void onClickTextNote(View v){
    // This intent names QuickNote explicitly, so the action string does not pick the activity. It
    // only tells QuickNote which kind of note to start. The camera and gallery buttons use the
    // same class with a different action.
    Intent i = new Intent("com.obnonor.notes.QuickNote.action.NOTE", null, getActivity(), QuickNote.class);
    startActivity(i);
    mTracker.trackEvent("Dashboard", "ClickedDashboardNewTextNote", "", 0);
  }

  /**
   * Handle a press to the "new camera note" button. Launch camera note creation Activity.
   * @param v The button pressed.
   */
  public void onClickCameraNote(View v){
    Intent i = new Intent("com.obnonor.notes.QuickNote.action.CAMERA", null, getActivity(), QuickNote.class);
    startActivity(i);
    mTracker.trackEvent("Dashboard", "ClickedDashboardNewCameraNote", "", 0);
  }

  /**
   * Handle a press to the "new gallery note" button. Launch gallery note creation Activity.
   * @param v The button pressed.
   */
  public void onClickGalleryNote(View v){
    Intent i = new Intent("com.obnonor.notes.QuickNote.action.GALLERY", null, getActivity(), QuickNote.class);
    startActivity(i);
    mTracker.trackEvent("Dashboard", "ClickedDashboardNewGalleryNote", "", 0);
  }

  /**
   * Handle a press to the "new voice note" button. Launch the voice note creation Activity.
   * @param v The button pressed.
   */
  public void onClickVoiceNote(View v){
    // Also explicit by class. The action is passed along for VoiceRecorder to read.
    startActivity(new Intent("com.lorrebex.intent.action.ADD_VOICE", null, getActivity(), VoiceRecorder.class));
    mTracker.trackEvent("Dashboard", "ClickedDashboardNewVoiceNote", "", 0);
  }

  /**
   * Handle a press to the "new reminder" button. Launch reminder creation Activity.
   * @param v The button pressed.
   */
  public void onClickReminderNote(View v) {
    startActivity(new Intent("com.lorrebex.intent.action.ADD_REMINDER", null, getActivity(), SetReminder.class));
    mTracker.trackEvent("Dashboard", "ClickedDashboardNewReminderNote", "", 0);
  }
  /**
   * Handle a press to the "settings" button. Launch settings activity.
   * @param v The button pressed.
   */
  public void onClickSettings(View v) {
    // The only implicit intent here, resolved by action alone. If no activity declares this
    // action, startActivity throws ActivityNotFoundException.
    startActivity(new Intent("com.obnonor.notes.NotePreferences.SETTINGS"));
    mTracker.trackEvent("Dashboard", "ClickedDashboardSettings", "", 0);
  }
}
