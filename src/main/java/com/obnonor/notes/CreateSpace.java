/*
 * Hosts the Spacemaker fragment from its layout under an action bar with an up arrow and a custom
 * title view. The result starts as RESULT_CANCELED, so leaving by back or up reports a cancel
 * unless setResult is called again later. Results for request code 48 go to the Spacemaker
 * fragment instead of the base class. The custom view must be set before setCustomTitle is called.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.fragment.Spacemaker;

public class CreateSpace extends SherlockFragmentActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nova_create_space);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
        		ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_custom_title_inv);
        setCustomTitleRes(R.string.space_create_new);

        // Set before the user can act, so any exit that doesn't change the result counts as a
        // cancel.
        setResult(RESULT_CANCELED);
	}
    
    @Override
    public boolean onSearchRequested() {
        return false;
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
    	boolean result = true;
    	
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		// Code 48 is passed only when the fragment is found by id and is a Spacemaker. Otherwise
		// the result is dropped without reaching super.
		case 48:
			// forward the result to the space maker fragment
			if (getSupportFragmentManager() != null) {
				Fragment spacemakerFrag = getSupportFragmentManager().
						findFragmentById(R.id.spacemaker_fragment);
				if (spacemakerFrag instanceof Spacemaker) {
					((Spacemaker) spacemakerFrag).
						handleActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		default:
    		super.onActivityResult(requestCode, resultCode, data);
			break;
		}
    }
    
    public void setCustomTitleRes(int resId) {
        setCustomTitle(getString(resId));
    }
    
    public void setCustomTitle(CharSequence text) {
    	// Needs the custom view set in onCreate. Without it, getCustomView() returns null and this
    	// line throws.
    	TextView textView = (TextView) getSupportActionBar().
    			getCustomView().findViewById(R.id.custom_title);
    	textView.setText(text);
    }
}
