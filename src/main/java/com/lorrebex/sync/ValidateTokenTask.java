/*
 * Signs in with a Google account token on a background thread, then updates the UI and metrics on
 * the main thread. validateToken sends the token to the API. Success becomes saveAccount's result:
 * 20 when a sync starts, otherwise 1. Any failure invalidates the token. showResult maps 1 to a
 * toast, success tracking and relaunch of the notes screen. It maps 20 to a relaunch with a dialog
 * extra, and every other code to an error toast and failure tracking. params is built once in the
 * constructor and reused for every metrics event.
 */
package com.lorrebex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.ApiErrors;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.signin.SignInActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.GhostSpaceItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates Google Account token.
 */
public class ValidateTokenTask extends AsyncTask<String, Void, Integer> {
    protected Context context;
    protected Fragment fragment;
    protected FormType mode;
    protected MPWrapper metrics;
    protected JSONObject params;
    protected boolean onLaunch;
    private Activity hostActivity;

    public ValidateTokenTask(Fragment fragment, FormType mode) {
        this(fragment, fragment.getActivity(), mode);
    }

    /**
     * For a sign-in started by an activity without a sign-in fragment.
     */
    public ValidateTokenTask(Activity activity, FormType mode) {
        this(null, activity, mode);
    }

    private ValidateTokenTask(Fragment fragment, Activity hostActivity, FormType mode) {
        // Without an activity, context is null. validateToken then returns 0 and showResult does
        // nothing.
        context = (hostActivity == null) ? null : hostActivity.getApplicationContext();
        this.fragment = fragment;
        this.hostActivity = hostActivity;
        this.mode = mode;
        this.metrics = MPWrapper.getInstance(context);
        this.params = new JSONObject();
        Intent intent = (hostActivity == null) ? null : hostActivity.getIntent();
        // These launch extras are copied into params so that every metrics event carries them.
        onLaunch = intent != null && intent.getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH", false);
        boolean reminder = intent != null && intent.getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER", false);

        try {
            params.put("on_launch", onLaunch);
            params.put("account_reminder", reminder);
            params.put("form_type", "google");
        } catch (JSONException e) {}
    }

    @Override
    protected Integer doInBackground(String... args) {
        return validateToken(args);
    }

    protected Integer validateToken(String... args) {
        int result = 0;

        // The do/while(false) lets each failed check break out and return 0.
        do {
            if (context == null || args.length < 1) {
                // XXX: fail; internal data problems
                break;
            }

            String accountToken = args[0];
            if (accountToken == null) {
                // XXX: fail; internal data problems
                break;
            }

            UserAccount response = new UserAccount();
            LorreBexApiClient c = new LorreBexApiClient(context);
            // Result 1 is success; any other value is an API error code, which showResult reports
            // through ApiErrors.
            result = c.loginWithGoogle(accountToken, response);
            c.close();

            // Invalidating a rejected token stops a later token request from returning the same
            // cached value.
            if (result == 1) {
                result = saveAccount(response, "google");
            } else {
                // Since it failed, invalidate the token
                GoogleAuthUtil.invalidateToken(context, accountToken);
            }

        } while (false);

        return result;
    }

    /**
     * Saves a login's account with its login type, for subsequent calls, then tries a sync. 20
     * replaces 1 when the sync starts, so the success toast and the "Registration Completed" event
     * in showResult run only when trySync returned false.
     */
    protected int saveAccount(UserAccount response, String loginType) {
        AccountPrefs pref = AccountPrefs.from(context);
        pref.applyResponse(response);
        pref.loginType = loginType;
        pref.savePreferences();
        return SyncHelper.trySync(context) ? 20 : 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    protected void showResult(Integer result) {

        if(context != null)
        {
            // The activity is fetched at result time and can be null, which is why every UI step
            // below checks it.
            Activity activity = (fragment != null) ? fragment.getActivity() : hostActivity;
            int flurryMsg = R.string.toast_sign_in_error, flurryLength = Toast.LENGTH_SHORT;

            switch (result) {
                case 1:
                    // success
                    flurryMsg = R.string.toast_sign_in_success;
                    flurryLength = Toast.LENGTH_SHORT;
                    // A sign-up started on launch gets a longer toast and enables GhostSpaceItem.
                    if(mode == FormType.SignUp)
                    {
                        flurryMsg = (onLaunch) ? R.string.toast_sign_up_success_on_launch: R.string.toast_sign_up_success;
                        flurryLength = (onLaunch) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

                        if(onLaunch)
                            GhostSpaceItem.setEnabled(activity, true);
                    }

                    // show the result info here
                    if(activity != null)
                        Toast.makeText(activity, flurryMsg, flurryLength ).show();
                    EasyTracker.getInstance().setContext(context);
                    EasyTracker.getTracker().sendEvent("ValidateGoogleToken", "Success",
                            (mode == FormType.SignUp) ? "SignUp" : "SignIn", 0L);
                    metrics.trackEvent("Registration Completed", params);

                    if(activity != null) {
                        // The NO_CLEAR_TOP extra on the activity's intent skips relaunching the
                        // notes screen; the activity still finishes.
                        if(!activity.getIntent().getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.NO_CLEAR_TOP", false)) {
                            Intent i = new Intent(Intent.ACTION_MAIN, null, context, Notes.class);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            // CLEAR_TOP brings an existing notes screen to the front; NEW_TASK is
                            // there because context is the application context.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true);

                            if(onLaunch && mode == FormType.SignUp)
                                i.putExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", true);

                            activity.startActivity(i);

                        }

                        if (activity instanceof SignInActivity) {
                            ((SignInActivity)activity).finishWithMode(true, Activity.RESULT_OK, mode);
                        } else {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    }

                    break;

                // No toast or success tracking happens here; the notes screen opens with dialog
                // extra 17 instead.
                case 20:
                    // success
                    if(activity != null)
                    {
                        Intent i = new Intent(Intent.ACTION_MAIN, null, context, Notes.class);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("com.obnonor.notes.Notes.extra.SHOW_DIALOG", 17);
                        i.putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true);

                        activity.startActivity(i);

                        if (activity instanceof SignInActivity) {
                            ((SignInActivity)activity).finishWithMode(true, Activity.RESULT_OK, mode);
                        } else {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    }

                    break;
                // Covers every other code, including 0 from a missing context, args or token.
                default:
                    //error

                    flurryMsg = R.string.toast_sign_in_error;
                    flurryLength = Toast.LENGTH_SHORT;
                    if(activity != null)
                        Toast.makeText(activity, flurryMsg, flurryLength).show();
            }

            if(result != 1 && result != 20)
            {
                EasyTracker.getInstance().setContext(context);
                EasyTracker.getTracker().sendEvent("ValidateGoogleToken", "Failure",
                        ApiErrors.getDescription(result), 0L);

                try {
                    params.put("problem_type",  LorreBexApiClient.getErrorType(result));
                    params.put("Action",  "Google");
                } catch (JSONException e) {}

                metrics.trackEvent("Registration Problem", params);

                // The per-failure keys are removed so params goes back to its constructor contents
                // for later events.
                params.remove("problem_type");
              params.remove("Action");
            }

            // The flush runs for every result once context is non-null.
            metrics.flush();
        }
    }
}
