/*
 * Shows the onboarding slideshow with sign-up and sign-in buttons. When the launch intent carries
 * the account-reminder or on-launch extra, it also adds a footer to defer or decline. Pages turn
 * on their own through messages to the activity's SlideshowAdvanceHandler: each advance schedules
 * the next using advanceDelays, unless pagerTouched is set. A stored auto-advance cancel time less
 * than a day old also sets that flag on a fresh start. The pager adapter is built in
 * loadPagerAdapter once the page counts are known. Metrics events share metricsParams; each
 * event-specific key is added just before its event and removed right after.
 */
package com.lorrebex.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.FormType;
import com.google.analytics.tracking.android.EasyTracker;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.GhostSpaceItem;
import com.obnonor.util.PreferenceUtils;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowFragment extends SherlockFragment {

	/**
	 * Delay in ms for each page: entry i is how long page i stays before the next advance. The
	 * array length also sets the wrap point, so advancePage goes from page 3 back to 0.
	 */
	private static final long[]					advanceDelays				= {
			2000, 4000, 4000, 4000								};

	private ViewPager							pager;
	CirclePageIndicator							pagerIndicator;
	View										bottomBox, sideBox;
	private Button								signUpButton;
	private Button								signInButton;
	private ViewGroup							footerContainer;

	MPWrapper									metrics;
	JSONObject									metricsParams;
	/**
	 * True once automatic advancing should stay off; saved across recreation in
	 * onSaveInstanceState.
	 */
	boolean										pagerTouched				= false;

	private JazzyViewPager.TransitionEffect		transitionEffect			= JazzyViewPager.TransitionEffect.RotateDown;

	/**
	 * 0 means no footer; set in onCreate from the launch extras.
	 */
	private int									footerLayoutRes				= 0;
	/**
	 * -1 means not yet known. loadPagerAdapter waits until leadingPages or trailingPages is
	 * non-negative.
	 */
	int											leadingPages				= -1;
	int											trailingPages				= -1;
	/**
	 * Stays -1 until set; loadPagerAdapter requires it to be non-negative.
	 */
	int											slideCount					= -1;

	public static SlideshowFragment newInstance() {
		SlideshowFragment frag = new SlideshowFragment();
		frag.setArguments(new Bundle());
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent returnIntent = getActivity().getIntent();
		if (returnIntent != null) {
			// ACCOUNT_REMINDER is checked first, so an intent with both extras gets the
			// never-again footer.
			if (returnIntent.hasExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER")) {
				footerLayoutRes = R.layout.slideshow_never_again;
			} else if (returnIntent.hasExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH")) {
				footerLayoutRes = R.layout.slideshow_defer;
			}
		}
		metrics = MPWrapper.getInstance(getActivity());
		metricsParams = new JSONObject();
		try {
			// Records only whether each extra is present, not its boolean value.
			metricsParams.put("on_launch", returnIntent
					.hasExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH"));
			metricsParams.put("account_reminder", returnIntent
					.hasExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER"));
		} catch (JSONException e1) {
			// This should never happen
		}
		// A restored instance keeps its saved flag. Only a fresh start consults the stored cancel
		// time.
		if (savedInstanceState != null) {
			pagerTouched = savedInstanceState.getBoolean("mPagerTouched", pagerTouched);
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (pref.contains("SlideshowFragment.KEY_LAST_AUTO_ADVANCE_CANCEL")) {
				long lastChange = pref.getLong("SlideshowFragment.KEY_LAST_AUTO_ADVANCE_CANCEL", 0);
				// Example: a cancel stored 25 hours ago is past the one-day window, so it is
				// removed and auto-advance runs. One stored 23 hours ago counts as touched.
				if (System.currentTimeMillis() > (lastChange + DateUtils.DAY_IN_MILLIS)) {
					PreferenceUtils.removePreference(pref, "SlideshowFragment.KEY_LAST_AUTO_ADVANCE_CANCEL");
				} else {
					pagerTouched = true;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slideshow_fragment, container, false);

		pager = (ViewPager) view.findViewById(R.id.pager);
		pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
		bottomBox = view.findViewById(R.id.bottombox);
		sideBox = view.findViewById(R.id.sidebox);
		signUpButton = (Button) view.findViewById(R.id.sign_up);
		signInButton = (Button) view.findViewById(R.id.sign_in);
		footerContainer = (ViewGroup) view.findViewById(R.id.slideshow_footer_container);
		if (footerLayoutRes != 0) {
			// With attachToRoot true, inflate returns the container itself, so the buttons are
			// looked up inside it.
			View footer = inflater.inflate(footerLayoutRes, footerContainer, true);
			Button defer = (Button) footer.findViewById(R.id.defer);
			Button neverAgain = (Button) footer.findViewById(R.id.never_again);
			defer.setPaintFlags(defer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			defer.setOnClickListener(new NextSlideListener(this));
			// Only some footers have this button. With it, the button row's top padding is halved;
			// without it, defer gets extra bottom padding instead.
			if (neverAgain != null) {
				neverAgain.setPaintFlags(neverAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				neverAgain.setOnClickListener(new PreviousSlideListener(this));
				LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.bottombox_buttons);
				if (buttonLayout != null) {
					// Integer division, so for example 15 px becomes 7.
					int paddingTop = buttonLayout.getPaddingTop() / 2;
					buttonLayout.setPadding(buttonLayout.getPaddingLeft(), paddingTop, buttonLayout
							.getPaddingRight(), buttonLayout.getPaddingBottom());
				}
			} else {
				int paddingBottom = defer.getPaddingBottom()
						+ defer.getContext().getResources().getDimensionPixelSize(R.dimen.sign_in_padding);
				defer.setPadding(defer.getPaddingLeft(), defer.getPaddingTop(), defer
						.getPaddingRight(),
						paddingBottom);
			}
		}
		signUpButton.setOnClickListener(new SignUpClickListener(this));
		signInButton.setOnClickListener(new SignInClickListener(this));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The page counts depend on the size of whichever box the layout contains, so they are
		// worked out in a runnable posted until after layout.
		if (bottomBox != null) {
			bottomBox.post(new LayoutByHeightRunnable(this));
		} else if (sideBox != null) {
			sideBox.post(new LayoutByWidthRunnable(this));
		} else {
			// Neither box is in the layout, so the pager can be loaded right away
			leadingPages = 0;
			trailingPages = 0;
			loadPagerAdapter();
		}
		pagerIndicator.post(new HeightRunnable(this));
		pager.setOnTouchListener(new SlideshowTouchListener(this));
		// Auto-advance starts on page 0 with advanceDelays[0], 2000 ms.
		if (!pagerTouched) {
			scheduleAdvance(0, advanceDelays[0]);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mPagerTouched", pagerTouched);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes pending advance messages. Otherwise the activity-owned handler could call
		// advancePage on a destroyed fragment.
		cancelAdvance(0);
		if (metrics != null) {
			metrics.flush();
		}
	}

	final void loadPagerAdapter() {
		// Builds the adapter at most once, because a set adapter fails the null check. It also
		// waits for an activity, a known slideCount and at least one known page count.
		if ((getActivity() != null) && (leadingPages >= 0 || trailingPages >= 0)
				&& (slideCount >= 0) && (pager.getAdapter() == null)) {
			if (pager instanceof JazzyViewPager) {
				((JazzyViewPager) pager).setTransitionEffect(transitionEffect);
			}
			// The first count is leadingPages + slideCount; for example, 1 leading page and 4
			// slides give 5. trailingPages is passed separately.
			pager.setAdapter(new SlideshowPagerAdapter(getActivity(), leadingPages + slideCount, trailingPages));
			pagerIndicator.setViewPager(pager);
			pagerIndicator.setOnPageChangeListener(new SlideshowPageChangeListener(this));
			pagerIndicator.setPadding(pagerIndicator.getPaddingLeft(), pagerIndicator
					.getPaddingTop(),
					pagerIndicator.getPaddingRight() + trailingPages,
					pagerIndicator.getPaddingBottom());
			EasyTracker.getTracker()
					.sendEvent("SignIn", "OnboardingSlideSeen", Integer.toString(0), (long) 0);
			try {
				// auto_advance exists only for this event and is removed right after, so later
				// events that share metricsParams do not carry it.
				metricsParams.put("auto_advance", !pagerTouched);
			} catch (JSONException e) {
				// This should never happen
			}
			metrics.trackEvent("Onboarding Screen 0 Displayed", metricsParams);
			metricsParams.remove("auto_advance");
		}
	}

	final void onDeferClicked() {
		SignInActivity activity = (SignInActivity) getActivity();
		if (activity != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			Intent returnIntent = activity.getIntent();
			// On launch, deferring also queues the welcome notes, marks onboarding seen and opens
			// the notes home screen. Both extras push the account reminder a week ahead, for
			// example now plus 604800000 ms.
			if (returnIntent.hasExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH")) {
				activity.startService(new Intent(activity, AddWelcomeNotes.class));
				GhostSpaceItem.setOnboardingSeen(activity, true);
				PreferenceUtils.putLongPreference(pref, "preferences_account_reminder_timestamp", System
						.currentTimeMillis()
						+ DateUtils.WEEK_IN_MILLIS);
				Intent notesIntent = new Intent(Intent.ACTION_MAIN, null, activity, Notes.class).addCategory(Intent.CATEGORY_LAUNCHER);
				notesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notesIntent.putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true);
				notesIntent.putExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", true);
				startActivity(notesIntent);
			} else if (returnIntent.hasExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER")) {
				PreferenceUtils.putLongPreference(pref, "preferences_account_reminder_timestamp", System
						.currentTimeMillis()
						+ DateUtils.WEEK_IN_MILLIS);
			}
			// Finishes as a user action, so the help version is stored if it is still unset.
			activity.finishWithResult(true, Activity.RESULT_OK);
			EasyTracker.getTracker().sendEvent("SignIn", "Defer", "Clicked", (long) 0);
			try {
				metricsParams.put("never_again", false);
			} catch (JSONException e) {
				// This should never happen
			}
			metrics.trackEvent("Register Later Clicked", metricsParams);
			// Removed so the next event using metricsParams does not inherit never_again.
			metricsParams.remove("never_again");
		}
	}

	final void onNeverAgainClicked() {
		SignInActivity activity = (SignInActivity) getActivity();
		if (activity != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// Stores -1 in place of the future time that deferring writes.
			PreferenceUtils.putLongPreference(pref, "preferences_account_reminder_timestamp", -1L);
			activity.finishWithResult(true, Activity.RESULT_OK);
			EasyTracker.getTracker().sendEvent("SignIn", "Defer", "NeverAgain", (long) 0);
			try {
				metricsParams.put("never_again", true);
			} catch (JSONException e) {
				// This should never happen
			}
			metrics.trackEvent("Register Later Clicked", metricsParams);
			metricsParams.remove("never_again");
		}
	}

	Fragment createSignInFragment(FormType form) {
		Fragment signInFragment = SignInFragment.newInstance(form);
		// Only on the first page and outside landscape are the adapter's image size and location
		// copied into the form's arguments.
		if (pager.getCurrentItem() == 0
				&& getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowPagerAdapter adapter = (SlideshowPagerAdapter) pager.getAdapter();
			signInFragment.getArguments().putInt("SignInFragment.LogoWidth", adapter
					.getImageWidth());
			signInFragment.getArguments().putInt("SignInFragment.LogoHeight", adapter
					.getImageHeight());
			signInFragment.getArguments().putIntArray("SignInFragment.LogoLocation", adapter.getImageLocation());
		}
		return signInFragment;
	}

	public void advancePage() {
		int page = pager.getCurrentItem();
		// Example: from page 3, the last index of advanceDelays, it wraps to 0 and waits 2000 ms.
		// From page 1 it moves to 2 and waits 4000 ms.
		if (page >= (advanceDelays.length - 1)) {
			page = 0;
		} else {
			page = page + 1;
		}
		pager.setCurrentItem(page, true);
		// Each advance queues the next one, so the loop runs until the message is removed.
		scheduleAdvance(0, advanceDelays[page]);
	}

	private void scheduleAdvance(int advanceMessage, long delayMillis) {
		// Does nothing when hosted by another activity or when the handler is missing.
		if (getActivity() instanceof SignInActivity) {
			SlideshowAdvanceHandler handler = ((SignInActivity) getActivity()).handler;
			if (handler != null) {
				handler.sendEmptyMessageDelayed(advanceMessage, delayMillis);
			}
		}
	}

	/**
	 * Removes every queued message with this code from the activity's handler.
	 */
	void cancelAdvance(int advanceMessage) {
		if (getActivity() instanceof SignInActivity) {
			SlideshowAdvanceHandler handler = ((SignInActivity) getActivity()).handler;
			if (handler != null) {
				handler.removeMessages(advanceMessage);
			}
		}
	}
}
