package com.obnonor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;

/**
 * Utility methods for sending feedback from the application.
 */
public class Feedback {

    /**
     * Send the device specs and the user input feedback via email from an installed Client.
     * 
     * @param context used to access package info and resources
     * @param text Note text to add to the body of the email. Will be ignored if null.
     * @param application can be null
     */
    public static void sendFeedback(Context context, String text, NotesApplication application) {
        // Fallback version label if the package info cannot be read
        String versionLabel = "x.x.x";
        // Stays -1 when the package lookup fails, like the "x.x.x" label.
        int versionCode = -1;
        if (context != null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionLabel = pInfo.versionName;
                versionCode = pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(context.getString(R.string.app_name), "caught an exception checking package info", e);
            }
        } else {
            // A null context is rejected; every later step needs it for strings, preferences and
            // starting the activity.
            throw new IllegalArgumentException();
        }
        // ACTION_VIEW on a mailto: URI lets any installed mail app handle it; the address comes
        // from resources.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject, versionLabel));
        StringBuffer body = new StringBuffer();
        // The separator keeps device details below the user's text, e.g. "Hi" becomes
        // "Hi\n\n----\n" followed by the device info.
        body.append("\n\n----\n");
        body.append(NotesApplication.getDeviceInfo(context));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Screen info is added only with a non-null application and the debug preference switched
        // on; it defaults to off.
        if (application != null && prefs.getBoolean("preferences_debug_logcat_device", false)) {
            body.append('\n');
            body.append(application.getScreenInfo());
        }

        // With null text the body is just the separator and device details.
        i.putExtra(Intent.EXTRA_TEXT, (text == null ? body.toString() : text + body.toString()));
        try {
            context.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            // With no mail app installed, the failure is only logged and the user sees nothing.
            Log.e(context.getString(R.string.app_name), "unable to start mailto Intent for sending feedback", e);
        }
    }

    /**
     * Create a feedback dialog that, when OK is clicked with some text entered, opens an email app
     * to send that text as feedback. The email body also includes device info.
     * 
     * @param context used to access resources
     * @param application can be null
     */
    public static Dialog createFeedbackDialog(Context context, NotesApplication application) {
        // The view is inflated without a parent because the AlertDialog hosts it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.feedback_dialog, null);
        EditText text = (EditText) layout.findViewById(R.id.feedback_text);
        
    	EasyTracker.getInstance().setContext(context);
        return new AlertDialog.Builder(context).setTitle(R.string.menu_item_send_feedback_label)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new FeedbackPositiveListener(text, context, application))
                .setNegativeButton(android.R.string.cancel, new FeedbackNegativeListener())
                .setOnCancelListener(new FeedbackCancelListener()).create();
    }
}
