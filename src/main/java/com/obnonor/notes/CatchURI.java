/*
 * Dispatches VIEW intents by URI scheme and host, does one action, and always finishes without
 * showing its own screen. Under the "catch" scheme, notes/tags opens Search filtered by one tag,
 * but only when the intent's application id extra equals this package; streams/invite starts an
 * InviteClaimTask; easteregg toggles debug and server preferences. The "threebananalogin" and
 * "snaptic" schemes read login data from the URI into AccountPrefs. They then try a sync and open
 * Notes if no sync started. Those two schemes are handled only when getCallingPackage() equals
 * this package.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Log;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.fragment.InviteClaimTask;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity to handle custom URI actions by catch applications.
 */
public class CatchURI extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the tracker a context before any of the sendEvent calls further down run.
        EasyTracker.getInstance().setContext(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri data = getIntent().getData();
        SharedPreferences.Editor editor;
    	
        // An intent with another action, or with no data URI, skips every branch and goes straight
        // to finish().
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null) {

	        String scheme = data.getScheme();
	        if ("catch".equals(scheme)) {
		        // try to verify the requesting app
		        boolean verifiedOrigin = false;
			
		        String originAppId = getIntent().getStringExtra(Browser.EXTRA_APPLICATION_ID);
		        // Only the tag search below checks this flag. The invite and easteregg branches
		        // run whatever the application id extra holds, including when it is absent.
		        if (getPackageName().equals(originAppId)) {
		        	verifiedOrigin = true;
		        }
		        
		        if ("notes".equals(data.getHost())) {
		        	if (data.getPathSegments() != null &&
		        			data.getPathSegments().size() == 1 &&
		        			"tags".equals(data.getPathSegments().get(0))) {
		        		String tag = data.getQueryParameter("name");
		        		if (tag != null && tag.length() > 0 && verifiedOrigin) {
		        			ArrayList<String> filterTagList = new ArrayList<String>(1);
		        			// The tag is lowercased with the device locale, so "Work" filters as
		        			// "work".
		        			filterTagList.add(tag.toLowerCase(Locale.getDefault()));
		        			Intent displayTagResults = new Intent(
		        					"com.lorrebex.intent.action.VIEW", null, this, Search.class);
		        			// If Search is already in the task, the activities above it are
		        			// cleared so the user lands on that instance.
		        			displayTagResults.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			displayTagResults.putExtra(
		        					"com.lorrebex.intent.extra.VIEW_FILTER_TAGS", filterTagList);
		        			startActivity(displayTagResults);
		        			EasyTracker.getTracker().sendEvent("CatchURI", "HandleTagSearch", "", (long) 0);
		        		}
		        	}
		        } else if ("streams".equals(data.getHost())) {
		        	if (data.getPathSegments() != null &&
		        			data.getPathSegments().size() == 3 &&
		        			"invite".equals(data.getPathSegments().get(0))) {
		        		String streamId = data.getPathSegments().get(1);
		        		String token = data.getPathSegments().get(2);
		        		if (streamId != null && streamId.length() > 0 &&
		        				token != null && token.length() > 0) {
		        			InviteClaimTask claimTask = new InviteClaimTask(this, MPWrapper.getInstance(this));
		        			claimTask.execute(new String[]{streamId, token});
		        			EasyTracker.getTracker().sendEvent("CatchURI", "ClaimInvite", "", (long) 0);
		        		}
		        		
		        	}
		        } else if ("easteregg".equals(data.getHost()) &&
		        		data.getPathSegments() != null &&
		        			data.getPathSegments().size() == 1) {
		        	String cmd = data.getPathSegments().get(0);
		        	// All commands share one editor, which is committed once after the chain of
		        	// checks.
		        	editor = prefs.edit();
		        	if ("showServerOption".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_show_server_option",
		        				true);
		        		// The default server is written only when no server is stored yet, so a
		        		// server already set is kept when the option is shown again.
		        		if(!prefs.contains(NotePreferencesController.KEY_SERVER)) {
		        			editor.putString(NotePreferencesController.KEY_SERVER,
		        					"api.notes.example");
		        		}
		        		Toast.makeText(this, R.string.toast_server_option_enabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "ServerOption", "Enabled", (long) 0);
		        	} else if ("hideServerOption".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_show_server_option",
		        				false);
		        		// Hiding the option also drops the stored server, so showing it later
		        		// writes the default again.
		        		if(prefs.contains(NotePreferencesController.KEY_SERVER)) {
		        			editor.remove(NotePreferencesController.KEY_SERVER);
		        		}
		        		Toast.makeText(this, R.string.toast_server_option_disabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "ServerOption", "Disabled", (long) 0);
		        	} else if ("enableLoggingAPI".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_api",
		        				true);
		        		Toast.makeText(this, R.string.toast_debug_logcat_api_enabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "APILogging", "Enabled", (long) 0);
		        	} else if ("disableLoggingAPI".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_api",
		        				false);
		        		Toast.makeText(this, R.string.toast_debug_logcat_api_disabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "APILogging", "Disabled", (long) 0);
		        	} else if ("enableLoggingSync".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_sync",
		        				true);
		        		Toast.makeText(this, R.string.toast_debug_logcat_sync_enabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "SyncLogging", "Enabled", (long) 0);
		        	} else if ("disableLoggingSync".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_sync",
		        				false);
		        		Toast.makeText(this, R.string.toast_debug_logcat_sync_disabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "SyncLogging", "Disabled", (long) 0);
		        	} else if ("enableLoggingDevice".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_device",
		        				true);
		        		Toast.makeText(this, R.string.toast_debug_logcat_device_enabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "DeviceLogging", "Enabled", (long) 0);
		        	} else if ("disableLoggingDevice".equals(cmd)) {
		        		editor.putBoolean(
		        				"preferences_debug_logcat_device",
		        				false);
		        		Toast.makeText(this, R.string.toast_debug_logcat_device_disabled, Toast.LENGTH_SHORT).show();
		        		EasyTracker.getTracker().sendEvent("CatchURI", "DeviceLogging", "Disabled", (long) 0);
		        	}
		        	// This runs for an unrecognised command too, committing an editor that holds
		        	// no changes.
		        	PreferenceUtils.commitEditor(editor);
		        }
	        } else if ("threebananalogin".equals(scheme) && getPackageName().equals(getCallingPackage())) {
	        	 try {
	        		 AccountPrefs prefSetter = AccountPrefs.from(this);
	        		 // For example, user info "me:t=ABC" splits on ':' into "me" (the email) and
	        		 // "t=ABC", whose part after '=' gives the token "ABC". With encoded authority
	        		 // "me:t=ABC@alice", the username is the part after the first '@', here
	        		 // "alice".
	        		 String[] userInfo = data.getUserInfo().split(":");
	        		 prefSetter.email = userInfo[0];
					 userInfo = userInfo[1].split("=");
					 prefSetter.authToken = userInfo[1];
					 String encAuthority = data.getEncodedAuthority();
	
					 userInfo = encAuthority.split("@");           
	        		 prefSetter.username = userInfo[1];
	        		 prefSetter.loginType = "google";
	
	        		 // Missing user info or a missing ':' , '=' or '@' throws before this point,
	        		 // so savePreferences() is never reached and the catch below only logs.
	        		 prefSetter.savePreferences();
	        		 
	        		 // When no sync is started, Notes is opened instead so the user still leaves
	        		 // the login flow.
	        		 if (!SyncHelper.trySync(this)) {
	        			 Intent notesLaunchIntent = new Intent(this, Notes.class);
	        			 notesLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			 startActivity(notesLaunchIntent);
	        		 }
	        		 
	        		 EasyTracker.getTracker().sendEvent("CatchURI", "Login", prefSetter.loginType, (long) 0);
	        	 } catch (Exception e) {
	        		 Log.e(getString(R.string.app_name), "caught an exception processing threebananalogin URI", e);
	        	 }
	        } else if ("snaptic".equals(scheme) && getPackageName().equals(getCallingPackage())) {
	        	 try {
	        		 AccountPrefs prefSetter = AccountPrefs.from(this);
	        		 
					 // The fragment comes without its leading '#'. A fragment "access_token=XYZ"
					 // gives the token "XYZ". A URI without a fragment throws a
					 // NullPointerException, and a fragment without "access_token=" throws an
					 // index error; the catch below logs both.
					 String authToken = data.getFragment().split("#")[0];
	        		 
					 prefSetter.authToken = authToken.split("access_token=")[1];
					 prefSetter.loginType = "snaptic";
	
	        		 prefSetter.savePreferences();
	        		 
	        		 if (!SyncHelper.trySync(this)) {
	        			 Intent notesLaunchIntent = new Intent(this, Notes.class);
	        			 notesLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			 startActivity(notesLaunchIntent);
	        		 }
	        		 
	        		 EasyTracker.getTracker().sendEvent("CatchURI", "Login", prefSetter.loginType, (long) 0);
	        	 } catch (Exception e) {
	        		 Log.e(getString(R.string.app_name), "caught an exception processing snaptic URI", e);
	        	 }
	    	}
        }
        // Reached on every path, including ignored and failed URIs.
        finish();
    }
}
