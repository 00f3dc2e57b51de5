/*
 * Hosts one capture screen, choosing its fragment from the incoming intent's action, MIME type and
 * extras. onCreate runs the same ordered decision chain twice: once to set the action-bar title,
 * and once, on first creation only, to build the fragment. It then copies shared extras into the
 * fragment's arguments, commits it and sets the activity result. The Back key and the home button
 * ask for confirmation through a dialog when the current CaptureFragment reports text. Otherwise
 * they close the screen. Busy state travels through CaptureHandler as delayed messages, so the
 * progress indicator appears only for work lasting over a second.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.fragment.CaptureFragment;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.ChecklistCapture;
import com.obnonor.notes.fragment.FileCapture;
import com.obnonor.notes.fragment.NoteCapture;
import com.obnonor.notes.fragment.PhotoCapture;
import com.obnonor.notes.fragment.ReminderCapture;
import com.obnonor.notes.fragment.VoiceCapture;

public class Capture extends SherlockFragmentActivity {
    
    /**
     * Set once the framework asks to retain state across a configuration change, and not cleared
     * afterwards.
     */
    boolean changingConfig = false;
    private ProgressBar busyIndicator;
    
    /**
     * Receives message code 101 from setBusy, carrying a Boolean.
     */
    private CaptureHandler progressHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nova_capture);
        
        progressHandler = new CaptureHandler(this);
        
        busyIndicator = (ProgressBar) findViewById(R.id.busy);
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // The custom view must be set before any setTitleRes call, because setCustomTitle looks up
        // its text view inside it.
        ab.setCustomView(R.layout.actionbar_custom_title_inv);
        
        // The title chain and the fragment chain below test the same conditions in the same order,
        // so a title always matches the fragment chosen. Reordering one chain without the other
        // would break that match.
        String action = getIntent().getAction();
        // A note id above -1 marks an edit of an existing note, and the default of -1 means a new
        // capture. It only changes the reminder and photo titles.
        boolean isEdit = getIntent().getLongExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", -1) > -1;
        
        // Set Title
        if ("com.lorrebex.nova.Capture.action.REMINDER".equals(action)
        		|| "com.lorrebex.intent.action.ADD_REMINDER".equals(action)) {
            setTitleRes(isEdit ? R.string.reminder_edit_title : R.string.reminder_capture_title);
        } else if ("com.lorrebex.nova.Capture.action.CAMERA".equals(action) || "com.lorrebex.nova.Capture.action.GALLERY".equals(action)) {
            setTitleRes(isEdit ? R.string.photo_attach_title : R.string.photo_capture_title);
        } else if (isSendAction(action) && isImageIntent(getIntent())) {
            setTitleRes(R.string.photo_capture_title);
        } else if ("com.lorrebex.nova.Capture.action.TEXT".equals(action) || "com.lorrebex.intent.action.ADD".equals(action)) {
            setTitleRes(R.string.text_capture_title);
        } else if (isSendAction(action) && isTextIntent(getIntent()) && getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            setTitleRes(R.string.text_capture_title);
        } else if ("com.lorrebex.nova.Capture.action.VOICE".equals(action) 
        		|| ("com.lorrebex.intent.action.ADD_VOICE".equals(action) && !getIntent().hasExtra("com.lorrebex.intent.extra.VOICE"))) {
            setTitleRes(R.string.voice_capture_title);
        } else if ("com.lorrebex.nova.Capture.action.CHECKLIST".equals(action)) {
            setTitleRes(R.string.checklist_capture_title);
        } else if ("com.lorrebex.nova.Capture.action.SKETCH".equals(action)) {
            setTitleRes(R.string.sketch_capture_title);
        } else if (isSendAction(action) && (isDocumentIntent(getIntent()) || isMediaIntent(getIntent()))) {
            // Example: ACTION_SEND with type text/plain, a stream and no EXTRA_TEXT fails
            // isTextIntent, passes isDocumentIntent and gets the file title. With EXTRA_TEXT
            // present, the earlier text branch wins.
            setTitleRes(R.string.file_capture_title);
        } else if ("com.lorrebex.intent.action.ADD_VOICE".equals(action)
        		&& getIntent().hasExtra(Intent.EXTRA_STREAM)
        		&& getIntent().hasExtra("com.lorrebex.intent.extra.VOICE")) {
            // An ADD_VOICE intent that carries both a stream and the voice extra is treated as a
            // file attachment, not a new recording.
            setTitleRes(R.string.file_capture_title);
        }
        
        // The fragment is built only when there is no saved state, since the fragment manager
        // restores an existing fragment on recreation. The title above is set every time.
        if (savedInstanceState == null) {
            Fragment currentFragment = null;
            
            if ("com.lorrebex.nova.Capture.action.REMINDER".equals(action)
            		|| "com.lorrebex.intent.action.ADD_REMINDER".equals(action)) {
                currentFragment = ReminderCapture.newInstance();
                if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                    // Each newInstance call must create an arguments Bundle, because the code
                    // writes straight into getArguments().
                    currentFragment.getArguments().putString("ReminderCapture.text",
                            getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }
            } else if ("com.lorrebex.nova.Capture.action.CAMERA".equals(action) || "com.lorrebex.nova.Capture.action.GALLERY".equals(action)) {
                currentFragment = PhotoCapture.newInstance();
            } else if (isSendAction(action) && isImageIntent(getIntent())) {
                currentFragment = PhotoCapture.newInstance();
                // Passes the shared stream Uri to the fragment, with no check that it is non-null.
                currentFragment.getArguments().putParcelable("PhotoCapture.data",
                        getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                
                if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                    currentFragment.getArguments().putString("PhotoCapture.text",
                            getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }
            } else if ("com.lorrebex.nova.Capture.action.TEXT".equals(action) || "com.lorrebex.intent.action.ADD".equals(action)) {
                currentFragment = NoteCapture.newInstance();
                if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                    currentFragment.getArguments().putString("NoteCapture.text",
                            getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }
            } else if (isSendAction(action) && isTextIntent(getIntent()) && getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                currentFragment = NoteCapture.newInstance();
                currentFragment.getArguments().putString("NoteCapture.text",
                        getIntent().getStringExtra(Intent.EXTRA_TEXT));
            } else if ("com.lorrebex.nova.Capture.action.VOICE".equals(action)
            		|| ("com.lorrebex.intent.action.ADD_VOICE".equals(action)
            				&& !getIntent().hasExtra("com.lorrebex.intent.extra.VOICE"))) {
                currentFragment = VoiceCapture.newInstance();
            } else if ("com.lorrebex.nova.Capture.action.CHECKLIST".equals(action)) {
                currentFragment = ChecklistCapture.newInstance();
            } else if ("com.lorrebex.nova.Capture.action.SKETCH".equals(action)) {
                // Sketch reuses the photo fragment, with no distinguishing argument added here.
                currentFragment = PhotoCapture.newInstance();
            } else if (isSendAction(action) && (isDocumentIntent(getIntent()) || isMediaIntent(getIntent()))) {
                currentFragment = FileCapture.newInstance();
                currentFragment.getArguments().putParcelable("FileCapture.data",
                        getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                // The MIME type is passed along because FileCapture covers several document and
                // media kinds.
                currentFragment.getArguments().putString("FileCapture.type", getIntent().getType());

                if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                    currentFragment.getArguments().putString("FileCapture.text",
                            getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }
            } else if ("com.lorrebex.intent.action.ADD_VOICE".equals(action)
            		&& getIntent().hasExtra(Intent.EXTRA_STREAM)
            		&& getIntent().hasExtra("com.lorrebex.intent.extra.VOICE")) {
                currentFragment = FileCapture.newInstance();
                currentFragment.getArguments().putParcelable("FileCapture.data",
                        getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                currentFragment.getArguments().putString("FileCapture.type", getIntent().getType());
            }
            
            if (currentFragment != null) {
                // Pass any additional extras from the intent on to the fragment
                Bundle extras = currentFragment.getArguments();
                
                if (getIntent().hasExtra("com.lorrebex.intent.extra.LOCATION")) {
                	extras.putParcelable("Capture.location", getIntent().getParcelableExtra("com.lorrebex.intent.extra.LOCATION"));
                }
                
                if (getIntent().hasExtra("com.lorrebex.intent.extra.AUTOSAVE")) {
                	extras.putBoolean("Capture.autosave", getIntent().getBooleanExtra("com.lorrebex.intent.extra.AUTOSAVE", false));
                }
                
                if (getIntent().hasExtra("com.lorrebex.intent.extra.CURSOR_POSITION")) {
                	extras.putInt("Capture.cursor_position", getIntent().getIntExtra("com.lorrebex.intent.extra.CURSOR_POSITION", 0));
                }
                
                if (getIntent().hasExtra("com.lorrebex.intent.extra.REMINDER")) {
                	extras.putLong("Capture.reminder", getIntent().getLongExtra("com.lorrebex.intent.extra.REMINDER", 0));
                }
                
                if (getIntent().hasExtra("com.lorrebex.intent.extra.STARRED")) {
                	extras.putBoolean("Capture.starred", getIntent().getBooleanExtra("com.lorrebex.intent.extra.STARRED", false));
                }
                
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                // replace, not add, keeps a single fragment in R.id.capture_fragment.
                transaction.replace(R.id.capture_fragment, currentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                transaction.commit();
                
                // RESULT_OK is set as soon as a fragment is shown; it is replaced with
                // RESULT_CANCELED if the user leaves without saving.
                setResult(RESULT_OK);
            } else {
                // No branch matched, so there is nothing to capture and the activity closes at
                // once.
                setResult(RESULT_CANCELED);
                finish();
            }

            if (isTaskRoot()) {
                Crittercism.b();
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            result = true;
            
            // Show "are you sure you want to exit" dialog
            CaptureFragment cf = (CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.capture_fragment);
            // The dialog opens only when the fragment has text; with no fragment or an empty one,
            // home cancels and closes right away.
            if (cf != null && cf.hasText()) {
                try {
                    // show commits a transaction, which throws IllegalStateException after state
                    // has been saved. The exception is ignored, which leaves the screen unchanged.
                    CatchDialogFragment cdf = CatchDialogFragment.newInstance(8);
                    cdf.show(getSupportFragmentManager(), "dialog");
                } catch (IllegalStateException e) {
                    
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change, which is how the flag learns of
        // one.
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean isChangingConfigurations() {
        // Reports the recorded flag rather than the platform's own answer.
        return changingConfig;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Show "are you sure you want to exit" dialog
            CaptureFragment cf = (CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.capture_fragment);
            // With text present, the dialog is shown and Back is consumed. With no fragment or no
            // text, control falls through to default and the base class handles Back as usual.
            if (cf != null && cf.hasText()) {
                try {
                    CatchDialogFragment cdf = CatchDialogFragment.newInstance(8);
                    cdf.show(getSupportFragmentManager(), "dialog");
                } catch (IllegalStateException e) {
                    
                }
                
                result = true;
                break;
            }
        default:
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search UI for this screen.
        return false;
    }

    public void setBusy(boolean busy) {
        // Removing pending 101 messages first means only the latest request counts. Example:
        // setBusy(true), then setBusy(false) 400 ms later, drops the delayed show before it fires,
        // so the indicator never appears.
        progressHandler.removeMessages(101);
        if (busy) {
            // The one-second delay keeps the indicator hidden for short operations, while clearing
            // is sent at once.
            progressHandler.sendMessageDelayed(
                    Message.obtain(progressHandler, 101, Boolean.TRUE), 1000);
        } else {
            progressHandler.sendMessage(
                    Message.obtain(progressHandler, 101, Boolean.FALSE));
        }
    }

    void showBusyIndicator(boolean show) {
        if (show) {
            // The visibility check stops the pop-in animation from restarting when the indicator
            // is already shown.
            if (busyIndicator.getVisibility() != View.VISIBLE) {
                busyIndicator.setVisibility(View.VISIBLE);
                busyIndicator.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_in_fast));
            }
        } else {
            busyIndicator.setVisibility(View.GONE);
        }
    }
    
    public void setTitleRes(int resid) {
        setCustomTitle((CharSequence) this.getString(resid));
    }
    
    public void setCustomTitle(CharSequence title) {
        TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.custom_title);
        tv.setText(title);
    }
    
    private boolean isTextIntent(Intent intent) {
        // Needs a type, a text/ prefix and EXTRA_TEXT. startsWith is case-sensitive, so a type
        // such as TEXT/PLAIN does not match here.
        if (intent == null || intent.getType() == null || !intent.hasExtra(Intent.EXTRA_TEXT)) {
            return false;
        }
        
        return intent.getType().startsWith("text/");
    }
    
    private boolean isImageIntent(Intent intent) {
        // Requires EXTRA_STREAM and a type starting exactly with image/.
        if (intent == null || intent.getType() == null || !intent.hasExtra(Intent.EXTRA_STREAM)) {
            return false;
        }
        
        return intent.getType().startsWith("image/");
    }
    
    private boolean isMediaIntent(Intent intent) {
        if (intent == null || intent.getType() == null || !intent.hasExtra(Intent.EXTRA_STREAM)) {
            return false;
        }
        
        // Audio and video are matched by case-sensitive prefix, and application/ogg by a
        // comparison that ignores case.
        return intent.getType().startsWith("audio/")
                || intent.getType().startsWith("video/")
                || intent.getType().equalsIgnoreCase("application/ogg");
    }
    
    private boolean isDocumentIntent(Intent intent) {
        if (intent == null || intent.getType() == null || !intent.hasExtra(Intent.EXTRA_STREAM)) {
            return false;
        }
        
        // An exact list of document types, compared ignoring case. Types outside the list fall
        // through every file branch, so the activity closes.
        return intent.getType().equalsIgnoreCase("text/plain")
                || intent.getType().equalsIgnoreCase("text/csv")
                || intent.getType().equalsIgnoreCase("application/msword")
                || intent.getType().equalsIgnoreCase("application/vnd.ms-word")
                || intent.getType().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || intent.getType().equalsIgnoreCase("application/pdf")
                || intent.getType().equalsIgnoreCase("application/mspowerpoint")
                || intent.getType().equalsIgnoreCase("application/vnd.ms-powerpoint")
                || intent.getType().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || intent.getType().equalsIgnoreCase("application/rtf")
                || intent.getType().equalsIgnoreCase("text/rtf")
                || intent.getType().equalsIgnoreCase("text/richtext")
                || intent.getType().equalsIgnoreCase("application/msexcel")
                || intent.getType().equalsIgnoreCase("application/vnd.ms-excel")
                || intent.getType().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }
    
    private boolean isSendAction(String action) {
        // The AUTO_SEND action string is accepted as an equivalent of ACTION_SEND by every check
        // that uses this helper.
        return Intent.ACTION_SEND.equals(action) || "com.google.android.gm.action.AUTO_SEND".equals(action);
    }
}
