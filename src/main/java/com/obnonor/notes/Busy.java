/*
 * Shows an untitled busy screen while a long task runs. For the Facebook sign-in action, it swaps
 * in a Facebook message and starts a FacebookAuthTask with the token extra. Any other action
 * finishes at once. Back and search keys are consumed on both press and release, so the screen
 * can't be dismissed mid-task. Start and stop report to analytics, and stop also notifies the
 * application.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrebex.sync.FacebookAuthTask;

/**
 * An activity that appears when we're performing a lengthy, non-cancelable 
 * load task, such as Facebook signing in.
 */
public class Busy extends Activity {

	public static final String ACTION_AUTH_FACEBOOK = "com.obnonor.notes.busy.action.AUTH_FACEBOOK";
	public static final String EXTRA_FACEBOOK_TOKEN = "com.obnonor.notes.busy.extra.FACEBOOK_TOKEN";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must precede setContentView, since window features can't be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.busy);
		
		if (ACTION_AUTH_FACEBOOK.equals(getIntent().getAction())) {
			// Without a token, the screen stays up with the layout's default text and no task.
			if (getIntent().hasExtra(EXTRA_FACEBOOK_TOKEN)) {
				TextView text = (TextView) findViewById(R.id.busy_text);
				text.setText(R.string.busy_facebook_message);
				
				new FacebookAuthTask(this).execute(getIntent().getStringExtra(EXTRA_FACEBOOK_TOKEN));
			}
		} else {
			finish();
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
		((NotesApplication) getApplication()).onActivityStopped();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/** Disable the search and back buttons */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
	        return true;

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
	        return true;

	    return super.onKeyUp(keyCode, event);
	}
	
}
