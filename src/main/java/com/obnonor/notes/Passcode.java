/*
 * Gates the app behind a four-digit passcode, or lets the user set one, depending on the intent
 * action. Each digit sits in its own field. A PasscodeWatcher per field moves focus along, and the
 * last field posts a message to mHandler chosen by the current state. The handler does all the
 * work: it compares or saves the code and counts failed tries in preferences. After too many
 * failures it either switches to an account password screen (signed-in users) or locks entry for
 * ten minutes (everyone else). The password is checked by SignInTask, which posts its result back
 * to the same handler and is handed across configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Passcode extends Activity {

    /**
     * onCreate accepts only these two actions; an intent with any other action makes it throw
     * IllegalStateException. Outside ACTION_SET_PASSCODE, the back and search keys are swallowed.
     */
    public static final String ACTION_ENTER_PASSCODE = "com.snaptic.obnonor.intent.action.ENTER_PASSCODE";
    public static final String ACTION_SET_PASSCODE = "com.snaptic.obnonor.intent.action.SET_PASSCODE";

    /**
     * Preference keys shared with the rest of the app. The passcode is stored as the digit string
     * itself, and the tries count is committed on every failure, so it survives restarts.
     * TRY_AGAIN_AFTER holds an absolute time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    public static final String PREFS_PASSCODE = "noteprefs_passcode";
    public static final String PREFS_PASSCODE_TRIES = "noteprefs_passcode_tries";
    public static final String PREFS_PASSCODE_TRY_AGAIN_AFTER = "noteprefs_passcode_timestamp_second";

    /**
     * Signed-in users get 5 wrong passcodes before being switched to the password screen; users
     * who are not signed in get 10 before the timed lockout.
     */
    private static final int MAX_PASSCODE_RETRIES_NO_CATCH = 10;
    private static final int MAX_PASSCODE_RETRIES_CATCH = 5;
    /**
     * 1000 * 60 * 10 = 600,000 ms, so the lockout lasts ten minutes from the failing attempt.
     */
    private static final long RETRY_INTERVAL = 1000 * 60 * 10;

    /**
     * Screen phases held in state; PasscodeWatcher reads state to pick which message the last
     * digit posts.
     */
    private static final int SET_PASSCODE_FIRST = 0;
    private static final int SET_PASSCODE_SECOND = 1;
    private static final int ENTER_PASSCODE = 2;
    private static final int ENTER_CATCH_PASSWORD = 3;

    /**
     * Message codes for mHandler. The PASSWORD_* values are also what SignInTask.doInBackground
     * returns, so onPostExecute can forward its result directly as the message code.
     */
    private static final int PASSCODE_ENTERED = 0;
    private static final int PASSCODE_SET_1_DONE = 1;
    private static final int PASSCODE_SET_2_DONE = 2;
    private static final int PASSWORD_SUCCESS = 3;
    private static final int PASSWORD_INCORRECT = 4;
    private static final int PASSWORD_ERROR = 5;
    private static final int PASSWORD_ERROR_RESPONSE = 6;
    
    private TextView passcodeHeader;
    private LinearLayout passcodeContainer;
    private EditText passcode0;
    private EditText passcode1;
    private EditText passcode2;
    private EditText passcode3;
    private TextView passcodeFooter;
    private LinearLayout passwordContainer;
    private EditText catchPassword;
    private Button passwordOK;
    /**
     * Holds the first entry during the set flow, from PASSCODE_SET_1_DONE until
     * PASSCODE_SET_2_DONE compares the second entry against it; it is nulled after a mismatch or a
     * wrong entry.
     */
    private StringBuffer passcodeBuffer;

    private TextView forgotPassword;
    private SharedPreferences prefs;

    private int state;
    /**
     * Read once in onCreate; it decides which failure policy applies for the life of this
     * activity.
     */
    private boolean signedIn;
    
    /**
     * The password check in flight, if any; it is returned from onRetainNonConfigurationInstance
     * and picked up again in onCreate.
     */
    private SignInTask taskSignIn;

    private GoogleAnalyticsTracker tracker;

    /**
     * Keeps each field at a single digit and drives entry forward: a digit moves focus to the next
     * field, and only the watcher built with last set to true posts a message to mHandler.
     */
    private class PasscodeWatcher implements TextWatcher {

        private EditText current;
        private EditText next;
        private boolean last;

        public PasscodeWatcher(EditText current, EditText next, boolean last) {
            this.current = current;
            this.next = next;
            this.last = last;
        }

        public void afterTextChanged(Editable s) {
            String string = s.toString();
            int len = string.length();
            if (len > 0) {
                // Only the newest character is kept. For example, if a field holds "3" and the
                // user types "7", the text is "37", so c is '7' and the field is reset to "7".
                char c = string.charAt(len - 1);
                if (c >= '0' && c <= '9') {
                    if (len > 1) {
                        // setText re-enters afterTextChanged with a one-character string, which
                        // takes the len == 1 path.
                        current.setText(Character.toString(c));
                    }
                    if (next != null) {
                        next.requestFocus();
                    }
                    // The message is posted rather than handled here, so the handler reads the
                    // fields after this text-change callback has returned.
                    if (last) {
                        switch (state) {
                            case SET_PASSCODE_FIRST:
                                mHandler.sendEmptyMessage(PASSCODE_SET_1_DONE);
                                break;
                            case SET_PASSCODE_SECOND:
                                mHandler.sendEmptyMessage(PASSCODE_SET_2_DONE);
                                break;
                            case ENTER_PASSCODE:
                                mHandler.sendEmptyMessage(PASSCODE_ENTERED);
                                break;
                            // ENTER_CATCH_PASSWORD posts nothing, because the digit row is hidden
                            // in that phase.
                            default:
                                break;
                        }
                    }
                } else {
                    // A non-digit clears the field; the re-entrant call sees an empty string and
                    // does nothing.
                    current.setText("");
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //ignore
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //ignore
        }

    }

    /**
     * Created as a field of the activity, so its messages run on the main thread and can touch the
     * views, both for watcher messages and for results forwarded by SignInTask.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PASSCODE_ENTERED:
                    // Takes the first character of each field; an empty field adds nothing, so the
                    // string can be shorter than four characters.
                    passcodeBuffer = new StringBuffer(4);
                    passcodeBuffer.append((passcode0.getText() != null && passcode0.length() > 0 ? passcode0.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode1.getText() != null && passcode1.length() > 0 ? passcode1.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode2.getText() != null && passcode2.length() > 0 ? passcode2.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode3.getText() != null && passcode3.length() > 0 ? passcode3.getText().charAt(0) : ""));
                    // The "not set" default contains letters, so it can never equal a string of
                    // digits when no passcode is stored.
                    String savedPasscode = prefs.getString(PREFS_PASSCODE, "not set");
                    if (savedPasscode.equals(passcodeBuffer.toString())) {
                        //entered the correct passcode
                        SharedPreferences.Editor ed = prefs.edit();
                        // A correct entry clears the failure count and any lockout time before
                        // unlocking the application and closing.
                        ed.remove(PREFS_PASSCODE_TRY_AGAIN_AFTER);
                        ed.remove(PREFS_PASSCODE_TRIES);
                        ed.commit();
                        ((NotesApplication) getApplication()).unlock();
                        passcode0.requestFocus();
                        passcodeSuccess();
                    } else {
                        //incorrect passcode entered
                        passcode0.setText("");
                        passcode1.setText("");
                        passcode2.setText("");
                        passcode3.setText("");
                        passcodeFooter.setText(getString(R.string.passcode_passcode_incorrect));
                        passcodeFooter.setVisibility(View.VISIBLE);
                        passcode0.requestFocus();
                        passcodeBuffer = null;
                        // Example: signed in with tries at 4, this failure makes it 5, which is >=
                        // 5, so the password screen replaces the digits. Not signed in with tries
                        // at 9, it becomes 10 and entry locks until now + 600,000 ms.
                        int tries = prefs.getInt(PREFS_PASSCODE_TRIES, 0);
                        tries++;
                        prefs.edit().putInt(PREFS_PASSCODE_TRIES, tries).commit();
                        if (signedIn && tries >= MAX_PASSCODE_RETRIES_CATCH) {
                            state = ENTER_CATCH_PASSWORD;
                            passcodeHeader.setText(getString(R.string.passcode_enter_password));
                            passcodeContainer.setVisibility(View.GONE);
                            passwordContainer.setVisibility(View.VISIBLE);
                            catchPassword.requestFocus();
                            passcodeFooter.setText(getString(R.string.passcode_passcode_incorrect_switch_to_password));
                            passcodeFooter.setVisibility(View.VISIBLE);
                            forgotPassword.setVisibility(View.VISIBLE);
                        } else if (!signedIn && tries >= MAX_PASSCODE_RETRIES_NO_CATCH) {
                            long tryAgainAfter = System.currentTimeMillis() + RETRY_INTERVAL;
                            prefs.edit().putLong(PREFS_PASSCODE_TRY_AGAIN_AFTER, tryAgainAfter).commit();
                            // The fields stay disabled for this activity instance; onCreate checks
                            // the stored time again on the next launch.
                            passcode0.setEnabled(false);
                            passcode1.setEnabled(false);
                            passcode2.setEnabled(false);
                            passcode3.setEnabled(false);
                            passcodeFooter.setText(getString(R.string.passcode_passcode_incorrect_exceeded));
                            passcodeFooter.setVisibility(View.VISIBLE);
                        }
                        state = ENTER_PASSCODE;
                    }
                    break;
                // First pass of setting a passcode: remember the digits, then clear the fields for
                // the confirmation pass.
                case PASSCODE_SET_1_DONE:
                    passcodeBuffer = new StringBuffer(4);
                    passcodeBuffer.append((passcode0.getText() != null && passcode0.length() > 0 ? passcode0.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode1.getText() != null && passcode1.length() > 0 ? passcode1.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode2.getText() != null && passcode2.length() > 0 ? passcode2.getText().charAt(0) : ""));
                    passcodeBuffer.append((passcode3.getText() != null && passcode3.length() > 0 ? passcode3.getText().charAt(0) : ""));
                    //bring on the animation
                    state = SET_PASSCODE_SECOND;
                    passcodeHeader.setText(getString(R.string.passcode_enter_new_passcode_again));
                    passcode0.setText("");
                    passcode1.setText("");
                    passcode2.setText("");
                    passcode3.setText("");
                    passcodeFooter.setText("");
                    passcodeFooter.setVisibility(View.INVISIBLE);
                    passcode0.requestFocus();
                    LinearLayout container = (LinearLayout) findViewById(R.id.passcode_container);
                    // makeInAnimation with fromLeft false slides the digit row in from the right
                    // to mark the second pass.
                    container.startAnimation(AnimationUtils.makeInAnimation(Passcode.this, false));
                    break;
                case PASSCODE_SET_2_DONE:
                    StringBuffer passcodeVerifyBuffer = new StringBuffer(4);
                    passcodeVerifyBuffer.append((passcode0.getText() != null && passcode0.length() > 0 ? passcode0.getText().charAt(0) : ""));
                    passcodeVerifyBuffer.append((passcode1.getText() != null && passcode1.length() > 0 ? passcode1.getText().charAt(0) : ""));
                    passcodeVerifyBuffer.append((passcode2.getText() != null && passcode2.length() > 0 ? passcode2.getText().charAt(0) : ""));
                    passcodeVerifyBuffer.append((passcode3.getText() != null && passcode3.length() > 0 ? passcode3.getText().charAt(0) : ""));
                    // The confirmation must match the first entry exactly. On a match, the code is
                    // saved, noteprefs_use_passcode is turned on, the caller gets RESULT_OK and
                    // the activity closes.
                    if (passcodeVerifyBuffer.toString().equals(passcodeBuffer.toString())) {
                        //correct!  save the values
                        passcode0.requestFocus();
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString(PREFS_PASSCODE, passcodeBuffer.toString());
                        ed.putBoolean("noteprefs_use_passcode", true);
                        ed.commit();
                        setResult(Activity.RESULT_OK);
                        ((NotesApplication) getApplication()).unlock();
                        finish();
                    } else {
                        //didn't enter the same passcode twice.
                        passcodeHeader.setText(getString(R.string.passcode_enter_new_passcode));
                        passcode0.setText("");
                        passcode1.setText("");
                        passcode2.setText("");
                        passcode3.setText("");
                        passcodeFooter.setText(getString(R.string.passcode_enter_new_passcode_incorrect));
                        passcodeFooter.setVisibility(View.VISIBLE);
                        passcode0.requestFocus();
                        passcodeBuffer = null;
                        state = SET_PASSCODE_FIRST;
                        LinearLayout retryContainer = (LinearLayout) findViewById(R.id.passcode_container);
                        retryContainer.startAnimation(AnimationUtils.makeInAnimation(Passcode.this, false));
                    }
                    break;
                // A correct account password removes the passcode, its failure count and lockout
                // time and turns noteprefs_use_passcode off, then the screen closes.
                case PASSWORD_SUCCESS:
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove(PREFS_PASSCODE);
                    ed.remove(PREFS_PASSCODE_TRY_AGAIN_AFTER);
                    ed.remove(PREFS_PASSCODE_TRIES);
                    ed.putBoolean("noteprefs_use_passcode", false);
                    ed.commit();
                    Toast.makeText(Passcode.this, R.string.passcode_reset, Toast.LENGTH_LONG).show();
                    passcodeSuccess();
                    break;

                case PASSWORD_INCORRECT:
                    // Re-enables the OK button that its click listener disabled, so the user can
                    // try again.
                    passwordOK.setEnabled(true);
                    catchPassword.setText("");
                    passcodeFooter.setText(getString(R.string.passcode_password_incorrect));
                    passcodeFooter.setVisibility(View.VISIBLE);
                    break;

                case PASSWORD_ERROR:
                // Both error results show the same footer text.
                case PASSWORD_ERROR_RESPONSE:
                    passwordOK.setEnabled(true);
                    catchPassword.setText("");
                    passcodeFooter.setText(getString(R.string.passcode_password_error));
                    passcodeFooter.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passcode);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // After a configuration change such as rotation, the previous instance's SignInTask comes
        // back here, so a check already running can still report to this activity.
        Object obj = getLastNonConfigurationInstance();
        if (obj != null && obj instanceof SignInTask) {
            try {
                taskSignIn = (SignInTask) obj;
                if (taskSignIn != null && taskSignIn.getStatus() != AsyncTask.Status.PENDING) {
                    if (taskSignIn.getStatus() == AsyncTask.Status.RUNNING) {
                    }
                }
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "caught an exception setting sign-in task", e);
            }
        }
        if (taskSignIn != null) {
            // Rebinding makes onPostExecute post its result to this instance's mHandler instead of
            // the destroyed one.
            taskSignIn.setActivity(this);
        }

        passcodeHeader = (TextView) findViewById(R.id.passcode_header);
        passcodeContainer = (LinearLayout) findViewById(R.id.passcode_container);
        passcode0 = (EditText) findViewById(R.id.passcode_0);
        passcode1 = (EditText) findViewById(R.id.passcode_1);
        passcode2 = (EditText) findViewById(R.id.passcode_2);
        passcode3 = (EditText) findViewById(R.id.passcode_3);
        passwordContainer = (LinearLayout) findViewById(R.id.password_container);
        catchPassword = (EditText) findViewById(R.id.password);
        passwordOK = (Button) findViewById(R.id.password_button);
        passcodeFooter = (TextView) findViewById(R.id.passcode_footer);
        forgotPassword = (TextView) findViewById(R.id.forgot_password_footer);

        // Fields are chained 0 to 1 to 2 to 3; only the fourth is marked last and triggers the
        // check.
        passcode0.addTextChangedListener(new PasscodeWatcher(passcode0, passcode1, false));
        passcode1.addTextChangedListener(new PasscodeWatcher(passcode1, passcode2, false));
        passcode2.addTextChangedListener(new PasscodeWatcher(passcode2, passcode3, false));
        passcode3.addTextChangedListener(new PasscodeWatcher(passcode3, null, true));

        //
        // Set up a listener for the delete key
        //
        passcode0.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passcode1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passcode2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passcode3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        catchPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        passcode0.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //
                // Do nothing here.  This is here so that when the user backspaces, the onKey of
                // the next field is called, and passcode0 can be cleared there
                //
                return false;
            }
        });

        // Delete in a field clears the previous field and moves focus back to it. It fires on
        // ACTION_UP and consumes the event. For example, with focus on passcode2, pressing delete
        // empties passcode1 and focuses it.
        passcode1.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval = false;

                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                    passcode0.setText("");
                    passcode0.requestFocus();
                    retval = true;
                }

                return retval;
            }
        });

        passcode2.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval = false;

                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                    passcode1.setText("");
                    passcode1.requestFocus();
                    retval = true;
                }

                return retval;
            }
        });

        passcode3.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval = false;

                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                    passcode2.setText("");
                    passcode2.requestFocus();
                    retval = true;
                }

                return retval;
            }
        });

        passwordOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //disable the button until a result is returned
                passwordOK.setEnabled(false);
                passcodeFooter.setText("");
                passcodeFooter.setVisibility(View.INVISIBLE);
                signIn();
            }
        });

        forgotPassword.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                // Every touch event is consumed; the browser opens only on ACTION_UP, so one tap
                // opens one page.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // The page address is the server address from NotePreferences plus a fixed path.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NotePreferences.getServerAddress(Passcode.this) + "/forgotPasswordMobile.action"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
                return true;
            }
        });
        // Html.fromHtml renders markup from the string resource into styled text.
        forgotPassword.setText(Html.fromHtml(getString(R.string.passcode_forgot_password_text)));

        signedIn = CatchAccountPrefs.getInstance(this).isSignedIn();

        // Setting a passcode starts at the first pass, with the logo hidden if the layout has one.
        if (ACTION_SET_PASSCODE.equals(getIntent().getAction())) {
            state = SET_PASSCODE_FIRST;
            passcodeHeader.setText(getString(R.string.passcode_enter_new_passcode));
            View logo = findViewById(R.id.passcode_logo);
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }
        } else if (ACTION_ENTER_PASSCODE.equals(getIntent().getAction())) {
            // Failures counted in earlier sessions still apply. A signed-in user at the threshold
            // goes straight to the password screen.
            if (signedIn && prefs.getInt(PREFS_PASSCODE_TRIES, 0) >= MAX_PASSCODE_RETRIES_CATCH) {
                state = ENTER_CATCH_PASSWORD;
                passcodeHeader.setText(getString(R.string.passcode_enter_password));
                passcodeContainer.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.VISIBLE);
                passcodeFooter.setText("");
                passcodeFooter.setVisibility(View.INVISIBLE);
                forgotPassword.setVisibility(View.VISIBLE);

                // If a retained check is still pending or running, OK stays disabled so the same
                // password is not sent twice.
                if (taskSignIn != null && (taskSignIn.getStatus() == AsyncTask.Status.PENDING 
                            || taskSignIn.getStatus() == AsyncTask.Status.RUNNING)) {
                    passwordOK.setEnabled(false);
                }

            } else if (!signedIn && prefs.getInt(PREFS_PASSCODE_TRIES, 0) >= MAX_PASSCODE_RETRIES_NO_CATCH) {
                // The lockout has expired once the current time passes the stored time. With no
                // stored time the default is 0, so the lock lifts at once. Example: locked at T,
                // stored T + 600,000, reopened at T + 300,000, so the fields stay disabled.
                if (System.currentTimeMillis() > prefs.getLong(PREFS_PASSCODE_TRY_AGAIN_AFTER, 0)) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove(PREFS_PASSCODE_TRY_AGAIN_AFTER);
                    ed.remove(PREFS_PASSCODE_TRIES);
                    ed.commit();
                    state = ENTER_PASSCODE;
                    passcodeHeader.setText(getString(R.string.passcode_enter_passcode));
                } else {
                    state = ENTER_PASSCODE;
                    passcodeHeader.setText(getString(R.string.passcode_enter_passcode));
                    passcode0.setEnabled(false);
                    passcode1.setEnabled(false);
                    passcode2.setEnabled(false);
                    passcode3.setEnabled(false);
                    passcodeFooter.setText(getString(R.string.passcode_passcode_incorrect_exceeded));
                    passcodeFooter.setVisibility(View.VISIBLE);
                }
            } else {
                state = ENTER_PASSCODE;
                passcodeHeader.setText(getString(R.string.passcode_enter_passcode));
            }
        } else {
            // Only the two actions declared above are supported.
            throw new IllegalStateException();
        }

        // Starts the analytics session and records a page view; onDestroy stops the tracker.
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
        tracker.trackPageView("/Passcode");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tracker != null) {
            tracker.stop();
        }
    }

    /**
     * Hands the current task, possibly null, to the next instance, which reads it back through
     * getLastNonConfigurationInstance in onCreate.
     */
    @Override 
    public Object onRetainNonConfigurationInstance() { 
        return taskSignIn; 
    } 

    /**
     * Outside set mode, back and search are consumed on both key down and key up, so the lock
     * screen cannot be dismissed; in set mode they behave normally.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retval = false;

        // Don't let user dismiss the screen by pressing search or the back key
        if (!ACTION_SET_PASSCODE.equals(getIntent().getAction())
                && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)) {
            retval = true;
        } else {
            retval = super.onKeyUp(keyCode, event);
        }
        return retval;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;

        // Don't let user dismiss the screen by pressing search or the back key
        if (!ACTION_SET_PASSCODE.equals(getIntent().getAction())
                && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)) {
            retval = true;
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    /**
     * A reauth task to check Catch account information
     */
    private class SignInTask extends AsyncTask<String, Integer, Integer> {  
        /**
         * mActivity is swapped by setActivity when the activity is recreated and cleared after the
         * result is delivered.
         */
        private Passcode mActivity = null;
        private LorreBexApiClient catchAPI;
                
        public SignInTask(Passcode activity) {
            mActivity = activity;
            catchAPI = new LorreBexApiClient(mActivity.getApplicationContext());
        }
        
        @Override
        protected Integer doInBackground(String... params) {
            // PASSWORD_ERROR stays as the result if getAccountInfo throws.
            int retval = PASSWORD_ERROR;
            try {
                UserAccount catchAccount = new UserAccount();
                // params[0] is the account email and params[1] the typed password, in the order
                // signIn passes them to execute.
                int result = catchAPI.getAccountInfo(params[0], params[1], catchAccount);
                // map the account lookup result codes onto handler messages
                switch (result) {
                    case 1:
                        retval = PASSWORD_SUCCESS;
                        break;
                    case 2:
                        retval = PASSWORD_INCORRECT;
                        break;
                    case 5:
                        retval = PASSWORD_ERROR_RESPONSE;
                        break;
                    // Any code not listed above, including 0, is reported as PASSWORD_ERROR.
                    case 0:
                    default:
                        retval = PASSWORD_ERROR;
                        break;
                }           
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "caught an exception in sign-in task", e);
            }
            
            return retval;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread. The result is posted only when an activity is attached, and
            // mActivity is then cleared so it is delivered once.
            if (mActivity != null) {
                catchAPI.close();
                mActivity.mHandler.sendEmptyMessage(result);
                mActivity = null;
            }
        }

        /**
         * Called from onCreate of a recreated activity so the result reaches the live instance.
         */
        public void setActivity(Passcode activity) {
            this.mActivity = activity;
        }

    }     

    /**
     * Counts the device as online when getActiveNetworkInfo returns anything; offline, it shows a
     * toast and re-enables OK without starting a task.
     */
    private void signIn() {		
        //check for network
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            connected = true;
        }

        if (connected) {
            String user = CatchAccountPrefs.getInstance(this).email;
            // A new task is created for each attempt and replaces taskSignIn, so
            // onRetainNonConfigurationInstance always hands out the latest one.
            taskSignIn = new SignInTask(Passcode.this);
            taskSignIn.execute(user, catchPassword.getText().toString());

        } else {
            Toast.makeText(this, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
            passwordOK.setEnabled(true);
        }
    }

    /**
     * Shared exit for a correct passcode and a correct account password; it only closes the
     * activity.
     */
    private void passcodeSuccess() {
        finish();
    }  	

}
