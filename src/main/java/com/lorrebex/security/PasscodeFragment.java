/*
 * Runs the passcode screen as a small state machine with three modes: checking the passcode,
 * setting a new one by typing it twice, or typing the account password. Digits arrive through
 * PasscodeEntryWatcher, the go button through PasscodeGoListener and the forgot footer through
 * PasscodeForgotListener. The wrong-try count and the lockout end time live in the default
 * SharedPreferences, not in fields, so a new fragment starts from the stored values; resumeLockout
 * reads them when the view is built and after a failure. Every success path ends in finishUnlock.
 */
package com.lorrebex.security;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.account.AccountPrefs;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.util.PreferenceUtils;

/**
 * Asks for the 4-digit passcode, or for a new one twice. Wrong entries count against a limit: 5
 * with an account, after which the account password is asked for instead (a right password
 * removes the passcode); 10 without, after which entry is locked for 10 minutes.
 */
public class PasscodeFragment extends SherlockFragment {

	static final String			PREFS_PASSCODE					= "noteprefs_passcode";
	static final String			PREFS_PASSCODE_TRIES			= "noteprefs_passcode_tries";
	static final String			PREFS_PASSCODE_TRY_AGAIN_AFTER	= "noteprefs_passcode_timestamp_second";

	private static final int	MAX_TRIES_NO_ACCOUNT			= 10;
	private static final int	MAX_TRIES_ACCOUNT				= 5;
	/**
	 * Ten minutes in milliseconds, 1000 × 60 × 10 = 600000, added to the current time to give the
	 * stored lockout end.
	 */
	private static final long	RETRY_INTERVAL					= 1000 * 60 * 10;

	/**
	 * onPasscodeEntered has no case for STATE_PASSWORD, so digits typed in that state are not
	 * checked.
	 */
	private static final int	STATE_ENTER						= 0;
	private static final int	STATE_SET_FIRST					= 1;
	private static final int	STATE_SET_SECOND				= 2;
	private static final int	STATE_PASSWORD					= 3;

	TextView					mHeader;
	EditText					mPasscodeEntry;
	EditText					mPassword;
	View						mPasswordContainer;
	View						mForgot;
	PasscodeResetTask			passwordTask;

	/**
	 * Built with this fragment; it receives the delayed message 0 from resumeLockout.
	 */
	private final PasscodeFragmentHandler	handler	= new PasscodeFragmentHandler(this);
	private SharedPreferences	prefs;
	private boolean				signedIn;
	private int					state;
	private String				firstEntry;

	/**
	 * The flag goes into the arguments Bundle so a re-created fragment still has it; onCreateView
	 * reads it back.
	 */
	static PasscodeFragment newInstance(boolean set) {
		PasscodeFragment fragment = new PasscodeFragment();
		Bundle args = new Bundle();
		args.putBoolean("set", set);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nova_passcode, container, false);
		mHeader = (TextView) view.findViewById(R.id.passcode_header);
		mPasscodeEntry = (EditText) view.findViewById(R.id.passcode_entry);
		mPasswordContainer = view.findViewById(R.id.password_container);
		mPassword = (EditText) view.findViewById(R.id.password);
		mForgot = view.findViewById(R.id.forgot_password_footer);
		mPasscodeEntry.addTextChangedListener(new PasscodeEntryWatcher(this));
		view.findViewById(R.id.go).setOnClickListener(new PasscodeGoListener(this));
		mForgot.setOnClickListener(new PasscodeForgotListener(this));

		// Both are set before the state logic below, which reads them; signedIn is read once per
		// view, so it picks the try limit for this view's lifetime.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		signedIn = AccountPrefs.from(getActivity()).isRegistered();
		// Missing arguments mean unlock mode.
		if (getArguments() != null && getArguments().getBoolean("set")) {
			state = STATE_SET_FIRST;
			mHeader.setText(R.string.passcode_enter_new_passcode);
			mForgot.setVisibility(View.GONE);
		} else {
			state = STATE_ENTER;
			mHeader.setText(R.string.passcode_enter_passcode);
			mForgot.setVisibility(signedIn ? View.VISIBLE : View.GONE);
			// Applies a limit already reached on an earlier visit straight away.
			resumeLockout();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending message 0 so it does not arrive after the view is gone.
		handler.removeMessages(0);
	}

	/**
	 * Applies the wrong-entry limit: switches to the password with an account, or locks entry
	 * until the lockout ends without one (message 0 comes back then).
	 */
	void resumeLockout() {
		// Touches the entry views, so it does nothing before they exist or outside plain entry.
		if (state != STATE_ENTER || mHeader == null) {
			return;
		}
		int tries = prefs.getInt(PREFS_PASSCODE_TRIES, 0);
		if (signedIn && tries >= MAX_TRIES_ACCOUNT) {
			showPassword();
		} else if (!signedIn && tries >= MAX_TRIES_NO_ACCOUNT) {
			// Example: with the end stored 600000 ms after a failure, returning 4 minutes later
			// gives wait = 360000 ms; with no end stored the default 0 makes wait negative, which
			// lifts the lockout.
			long wait = prefs.getLong(PREFS_PASSCODE_TRY_AGAIN_AFTER, 0) - System.currentTimeMillis();
			if (wait > 0) {
				mPasscodeEntry.setEnabled(false);
				mHeader.setText(R.string.passcode_passcode_incorrect_exceeded);
				handler.sendEmptyMessageDelayed(0, wait);
			} else {
				// Both the count and the end time go, so the next wrong entry counts from 1 again.
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove(PREFS_PASSCODE_TRY_AGAIN_AFTER);
				edit.remove(PREFS_PASSCODE_TRIES);
				PreferenceUtils.commitEditor(edit);
				mPasscodeEntry.setEnabled(true);
				mHeader.setText(R.string.passcode_enter_passcode);
			}
		}
	}

	/**
	 * A full 4-digit entry: checks it, or takes it as the new passcode.
	 */
	void onPasscodeEntered(String code) {
		switch (state) {
			case STATE_ENTER:
				// With no stored passcode the default null never equals the entry, so every entry
				// counts as wrong.
				if (code.equals(prefs.getString(PREFS_PASSCODE, null))) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove(PREFS_PASSCODE_TRY_AGAIN_AFTER);
					edit.remove(PREFS_PASSCODE_TRIES);
					PreferenceUtils.commitEditor(edit);
					finishUnlock();
					return;
				}
				// Example without an account: the tenth wrong entry reads 9, stores 10 and the end
				// time; the field is then cleared (0 characters, so the watcher stays quiet) and
				// resumeLockout disables it.
				int tries = prefs.getInt(PREFS_PASSCODE_TRIES, 0) + 1;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(PREFS_PASSCODE_TRIES, tries);
				if (!signedIn && tries >= MAX_TRIES_NO_ACCOUNT) {
					edit.putLong(PREFS_PASSCODE_TRY_AGAIN_AFTER, System.currentTimeMillis() + RETRY_INTERVAL);
				}
				PreferenceUtils.commitEditor(edit);
				// showPassword sets its own header, so the incorrect-passcode text is set after it
				// to replace it.
				if (signedIn && tries >= MAX_TRIES_ACCOUNT) {
					showPassword();
					mHeader.setText(R.string.passcode_passcode_incorrect_switch_to_password);
				} else if (!signedIn && tries >= MAX_TRIES_NO_ACCOUNT) {
					mPasscodeEntry.setText(null);
					resumeLockout();
				} else {
					flip(R.string.passcode_passcode_incorrect);
				}
				break;
			case STATE_SET_FIRST:
				// Only remembered; nothing is stored until the second entry matches.
				firstEntry = code;
				state = STATE_SET_SECOND;
				flip(R.string.passcode_enter_new_passcode_again);
				break;
			case STATE_SET_SECOND:
				if (code.equals(firstEntry)) {
					SharedPreferences.Editor setEdit = prefs.edit();
					// Both values are written because Passcode.isPasscodeSet needs the setting on
					// and the passcode present.
					setEdit.putString(PREFS_PASSCODE, code);
					setEdit.putBoolean("noteprefs_use_passcode", true);
					PreferenceUtils.commitEditor(setEdit);
					finishUnlock();
				} else {
					// A mismatch starts again from the first entry, not the second.
					firstEntry = null;
					state = STATE_SET_FIRST;
					flip(R.string.passcode_enter_new_passcode_incorrect);
				}
				break;
		}
	}

	/**
	 * Slides the entry out, then (PasscodeFlipAdapter) shows the message and slides it back in.
	 */
	void flip(int messageId) {
		// The entry's current width is the slide distance, also handed to PasscodeFlipAdapter
		// along with the message.
		int width = mPasscodeEntry.getWidth();
		int duration = getResources().getInteger(R.integer.nova_passcode_flip_duration);
		ObjectAnimator exitAnim = ObjectAnimator.ofFloat(mPasscodeEntry, "translationX", 0.0F, -width);
		exitAnim.setInterpolator(new AccelerateInterpolator());
		ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(mPasscodeEntry, "alpha", 1.0F, 0.0F);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(exitAnim, fadeOutAnim);
		set.setDuration(duration);
		set.addListener(new PasscodeFlipAdapter(this, messageId, width));
		set.start();
	}

	/** Asks for the account password instead of the passcode. */
	void showPassword() {
		state = STATE_PASSWORD;
		mPasscodeEntry.setVisibility(View.GONE);
		mForgot.setVisibility(View.GONE);
		mPasswordContainer.setVisibility(View.VISIBLE);
		mHeader.setText(R.string.passcode_enter_password);
		mPassword.requestFocus();
	}

	/** Checks the account password; a right one removes the passcode (PasscodeResetTask). */
	void checkPassword() {
		// While passwordTask is set, further clicks are ignored, so at most one check is started
		// per fragment; nothing runs once detached.
		if (passwordTask != null || getActivity() == null) {
			return;
		}
		passwordTask = new PasscodeResetTask(this, getActivity());
		// The stored account email and the typed password are the task's two arguments.
		passwordTask.execute(AccountPrefs.from(getActivity()).email, mPassword.getText().toString());
	}

	/** The app is unlocked (or the new passcode set): the screen closes with RESULT_OK. */
	void finishUnlock() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Clears the lock-now flag that the protected activities' onStart reads.
		Passcode.userLocked = false;
		((NotesApplication) activity.getApplication()).unlock();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
