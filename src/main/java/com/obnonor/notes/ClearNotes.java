package com.obnonor.notes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity intended to delete local Notes database tables.
 */
public class ClearNotes extends Activity {

    // track task via message handler
    Handler handler = new ClearNotesHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.clearnotes);

        // kick-off the delete
        handler.sendEmptyMessage(0);

        SyncService.clearSyncState(this);
    }

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		((NotesApplication) getApplication()).markActive();
		EasyTracker.getInstance().activityStop(this);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // make search and back buttons not do anything
        if(keyCode == KeyEvent.KEYCODE_SEARCH || 
                keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // make search and back buttons not do anything
        if(keyCode == KeyEvent.KEYCODE_SEARCH || 
                keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
