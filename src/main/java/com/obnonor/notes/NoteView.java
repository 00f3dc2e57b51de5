/*
 * Shows one note in a fragment in the first pane, with the note id taken from saved state or else
 * from the numeric last segment of the intent's data URI. The options menu is shaped from flags on
 * that fragment, and menu choices and attachment results go to static helpers in Notes along with
 * the note id. Each start may launch the Passcode screen, and mRequestingPasscode tells the
 * following onStop to skip the application's unlock(). Analytics tracking starts once the id is
 * valid and stops in onDestroy.
 */
package com.obnonor.notes;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.widget.CatchActionBar;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.fragment.NoteViewFragment;
import com.obnonor.util.Feedback;

import java.io.File;

/**
 * @brief Display a Note.
 */
public class NoteView extends android.support.v4.app.FragmentActivity {
    /**
     * Extra naming an image to hand to the fragment along with the note id; -1 is passed when the
     * intent lacks it.
     */
    public static final String EXTRA_IMAGE_ID = "NoteView.extra.IMAGE_ID";

    /**
     * -1 means no note yet; if onCreate still holds a negative id after both sources, the activity
     * finishes.
     */
    private long mNoteId = -1L;
    private GoogleAnalyticsTracker mTracker;

    /**
     * The file a camera capture goes to, saved and restored across recreation because the camera
     * result is handled with it. It is public, so other code may set it; this class only restores
     * and reads it.
     */
    public File mCaptureFile = null;

    // Set while launching Passcode, so onStop skips the unlock() call
    private boolean mRequestingPasscode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Restore mNoteId and mCaptureFile on bundle if present
        if (savedInstanceState != null) {
            // The saved id is read first, so a recreated activity keeps its note even if the
            // intent would parse differently.
            mNoteId = savedInstanceState.getLong("mNoteId", -1);
            String captureFilePath = savedInstanceState.getString("mCaptureFile");
            if (captureFilePath != null) {
                mCaptureFile = new File(captureFilePath);
            }
        }

        if (mNoteId < 0) {
            // Not restored from the bundle, read it from the intent data
            try {
                // A missing data URI or a non-numeric last segment throws, and the catch swallows
                // it, leaving the id at -1.
                mNoteId = ContentUris.parseId(getIntent().getData());
            } catch (Exception e) {
            }

            // Still no valid noteId, give up
            if (mNoteId < 0) {
                // Returning right after finish skips the tracker, layout and fragment setup, which
                // is why onDestroy checks the tracker for null.
                finish();
                return;
            }
        }

        // Google Analytics tracking
        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
        mTracker.trackPageView("/NoteView");

        setContentView(R.layout.note_view);

        // Add Catch Action Bar
        View bar = findViewById(R.id.actionbar);
        // The layout may lack the action bar view, so it is initialised only when found.
        if (bar != null) {
            ((CatchActionBar) bar).init(this, null, 3, mNoteId, mTracker, "NoteView");
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is built
        // only on first creation; replacing it again would discard its restored state.
        if (savedInstanceState == null) {
            NoteViewFragment fragment = NoteViewFragment.newInstance(mNoteId,
                    getIntent().getLongExtra(EXTRA_IMAGE_ID, -1L));

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.noteview_pane_1, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back from another activity or the background can ask for
        // the passcode again.
        checkNeedsPasscode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("mNoteId", mNoteId);
        if (mCaptureFile != null) {
            outState.putString("mCaptureFile", mCaptureFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The flag is used once: the stop caused by opening Passcode skips unlock(), and it is
        // cleared so the next ordinary stop unlocks again.
        if (mRequestingPasscode) {
            mRequestingPasscode = false;
        } else {
            ((NotesApplication) getApplication()).unlock();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Google Analytics Tracking
        if (mTracker != null) {
            mTracker.stop();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch( requestCode ) {
            // Request codes 0 to 3 pick the attachment type; camera handling also needs
            // mCaptureFile, which is why that file survives recreation.
            case 0:
                Notes.processReminderAttachResult(this, resultCode, data);
                break;
            case 1:
                Notes.processVoiceAttachResult(this, resultCode, data);
                break;
            case 2:
                Notes.processCameraAttachResult(this, resultCode, data, mNoteId, mCaptureFile);
                break;
            case 3:
                Notes.processGalleryAttachResult(this, resultCode, data, mNoteId);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note_view_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The fragment may be missing, for instance after an early finish, and then every item
        // keeps its menu-resource defaults.
        NoteViewFragment nvf = (NoteViewFragment) getSupportFragmentManager().findFragmentById(R.id.noteview_pane_1);
        boolean isSignedIn = CatchAccountPrefs.getInstance(this).isSignedIn();

        if (nvf != null) {
            // Visible only for Mine
            if (menu.findItem(R.id.menu_item_reminder) != null) {
                menu.findItem(R.id.menu_item_reminder).setVisible(nvf.mIsMine);
                menu.findItem(R.id.menu_item_reminder).setTitle(
                    nvf.mHasReminder ? R.string.menu_item_edit_reminder_label : R.string.menu_item_reminder_label
                );
            }
            // Visible for Mine when logged in
            if (menu.findItem(R.id.menu_item_mode) != null) {
                menu.findItem(R.id.menu_item_mode).setVisible(isSignedIn && nvf.mIsMine);
                // An empty share mode counts as private, so the item offers sharing; any other
                // value, including null, offers making the note private.
                if ("".equals(nvf.mShareMode)) {
                    menu.findItem(R.id.menu_item_mode).setTitle(R.string.menu_item_make_shared_label);
                } else {
                    menu.findItem(R.id.menu_item_mode).setTitle(R.string.menu_item_make_private_label);
                }
            }
            // Visible only for geotagged notes
            if (menu.findItem(R.id.menu_item_map) != null) {
                menu.findItem(R.id.menu_item_map).setVisible(nvf.mHasGeotag);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only known item ids are handled here; any other id gets the result of the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_item_reminder:
                Notes.setReminder(this, mNoteId);
                mTracker.trackEvent("NoteView", "Menu", "Reminder", 0);
                handled = true;
                break;
            case R.id.menu_item_share:
                Notes.shareNote(this, getSupportFragmentManager(), mNoteId);
                mTracker.trackEvent("NoteView", "Menu", "Share", 0);
                handled = true;
                break;
            case R.id.menu_item_comment:
                Notes.addComment(this, mNoteId);
                mTracker.trackEvent("NoteView", "Menu", "Comment", 0);
                handled = true;
                break;
            case R.id.menu_item_mode:
                Notes.toggleMode(this, mNoteId);
                mTracker.trackEvent("NoteView", "Menu", "Mode", 0);
                handled = true;
                break;
            case R.id.menu_item_map:
                Notes.mapNote(this, mNoteId);
                mTracker.trackEvent("NoteView", "Menu", "Map", 0);
                handled = true;
                break;
            case R.id.menu_item_send_feedback:
                Feedback.sendFeedback(this, null, (NotesApplication) getApplication());
                mTracker.trackEvent("NoteView", "Menu", "Feedback", 0);
                handled = true;
                break;
            case R.id.menu_item_settings:
                // Settings opens through an implicit intent action rather than an explicit class.
                startActivity(new Intent("com.obnonor.notes.NotePreferences.SETTINGS"));
                mTracker.trackEvent("NoteView", "Menu", "Settings", 0);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // Launch Passcode if the passcode is activated and the app needs unlocking
    private void checkNeedsPasscode() {
        // The preference defaults to false, so without the setting the passcode is never requested
        // here.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("noteprefs_use_passcode", false)) {
            if (((NotesApplication) getApplication()).needsUnlock()) {
                // The flag is set before startActivity because this activity's onStop follows the
                // launch and must see it.
                mRequestingPasscode = true;
                startActivity(new Intent("com.snaptic.obnonor.intent.action.ENTER_PASSCODE", null, this, Passcode.class));
            }
        }
    }
}
