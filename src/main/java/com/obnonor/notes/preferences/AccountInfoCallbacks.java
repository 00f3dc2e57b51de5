/*
 * Lifecycle and dialog hooks an activity forwards to an account-info helper;
 * AccountInfoPreferences implements them, returning no dialogs and false for every result.
 */
package com.obnonor.notes.preferences;

import android.app.Dialog;
import android.content.Intent;

public interface AccountInfoCallbacks {
	
	public void onCreate();
	
	public void onStart();
	
	public void onResume();
	
	public void onPause();
	
	public void onStop();
	
	public void onDestroy();
	
	public Dialog createDialog(int intent);
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
		
}
