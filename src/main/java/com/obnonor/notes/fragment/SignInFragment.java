/*
 * Runs the sign-in screen: depending on the host activity's intent action it shows either a
 * chooser pane (onboarding pager or logo, account buttons and an optional defer row) or an e-mail
 * and password form, and routes each choice to Google, Facebook, web or e-mail sign-in. onCreate
 * sets up the Facebook lifecycle helper, onCreateView binds the views and decides whether the
 * screen counts as narrow, and onActivityCreated restores saved flags, builds the shared analytics
 * parameters, loads device accounts into the address spinner and picks the pane, so these steps
 * depend on that order. Public click handlers start child activities or background tasks, and
 * onActivityResult switches on request codes 0 to 4 to hand outcomes back to the SignIn activity
 * or start the next Google step. Form warnings are raised by posting message keys to the
 * activity's helper handler, and a few flags survive recreation through the saved-state bundle.
 */
package com.obnonor.notes.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorrebex.metrics.MPWrapper;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.SignInButton;
import com.obnonor.notes.ActivityHelper;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.SignIn;
import com.obnonor.notes.Web;
import com.lorrebex.signin.SpinnerItemAdapter;
import com.obnonor.notes.adapter.OnboardingPagerAdapter;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.PreferenceUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the page listener through the pager indicator so that each onboarding slide shown
 * is reported to analytics; the scroll callbacks are left empty.
 */
public class SignInFragment extends Fragment implements ViewPager.OnPageChangeListener {
	
	/** Views */
	View spinner;
	public ViewPager pager;
	private CirclePageIndicator pagerIndicator;
	ImageView logo;
	View disambiguation;
	private LinearLayout deferContainer;
	private CheckBox neverAgainCheckBox;
	private Button deferButton;
	View signInForm;
	private TextView formCaption;
	public EditText emailField;
	public TextView emailWarning;
	public EditText passwordField;
	public TextView passwordWarning;
	private Button formFooter;
	private TextView formSwitchCaption;
	private TextView formSwitchButton;
	LoginButton facebookButton;
	SignInButton googleButton;
	Button signUpButton;
	Button signInButton;
	Button formButton;
	
	/** Facebook */
	private UiLifecycleHelper facebookHelper;
	
	/** Analytics */
	MPWrapper analytics;
	/**
	 * Shared base parameters for many analytics events, holding on_launch and account_reminder
	 * from the intent; any caller that adds a temporary key such as never_again removes it right
	 * after tracking so later events do not inherit it.
	 */
	JSONObject analyticsParams;
	/**
	 * Built only by loadAccounts when the device has at least one Google, e-mail or Exchange
	 * account, so it stays null otherwise and setupForm checks it before tracking.
	 */
	private JSONObject emailParams;
	/**
	 * Created lazily by getAnalyticsFormParams and reused after that; only its form_type is
	 * rewritten on each call.
	 */
	private JSONObject formParams;

	/** Util */
	private boolean narrowScreen;
	private SharedPreferences preferences;
	public final Pattern EMAIL_PATTERN = Pattern.compile("^[^@ ]+@([^@. ]+\\.)*[^@. ]+$");
	/**
	 * Account names go into the address spinner only when they contain this, which keeps names
	 * that are not addresses out of the list.
	 */
	private static final CharSequence EMAIL_AT = "@";
	
	/** State */
	int lastWidth = -1, lastHeight = -1;
	/**
	 * passwordFirstChar and enteredEmailFirstChar follow empty/non-empty changes of the fields for
	 * analytics; firstSpinner lets the first spinner selection pass without clearing the password.
	 * All three are saved and restored across recreation.
	 */
	boolean passwordFirstChar = false, enteredEmailFirstChar = false, firstSpinner = false;
	/**
	 * Set once the e-mail field's Next or Enter action has moved focus to the password field;
	 * saved across recreation.
	 */
	public boolean autoAdvanced = false;
	/**
	 * Google accounts read by loadAccounts; onClickGoogle picks its flow from how many there are:
	 * none, one or several.
	 */
	Account[] googleAccounts = null;
	/**
	 * Account name to retry authorization for when request code 4 returns OK without data; saved
	 * across recreation and cleared after the retry.
	 */
	String pendingAuthAccount = null;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Initialize Facebook
		try {
			// The helper needs statusCallback, which is already assigned because field
			// initializers run before onCreate. Any failure here is reported and leaves
			// facebookHelper null, and each later lifecycle call checks for null before using it.
			facebookHelper = new UiLifecycleHelper(this.getActivity(), statusCallback);
			facebookHelper.onCreate(savedInstanceState);
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			facebookHelper = null;
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The application context is used for the pager adapter and the window service, so neither
		// keeps a reference to the activity.
		final Context context = inflater.getContext().getApplicationContext();
		
		// Inflate and acquire views
		final View rootView = inflater.inflate(R.layout.sign_in, container, false);
		spinner = rootView.findViewById(R.id.spinner);
		logo = (ImageView) rootView.findViewById(R.id.logo);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		pagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pager_indicator);
		// The indicator is bound to the pager and then given this fragment as page listener, so
		// slide changes reach onPageSelected through it.
		pager.setAdapter(new OnboardingPagerAdapter(context));
		pagerIndicator.setViewPager(pager);
		pagerIndicator.setOnPageChangeListener(this);
		disambiguation = rootView.findViewById(R.id.sign_in_disambiguation);
		signInForm = rootView.findViewById(R.id.sign_in_form);
		deferContainer = (LinearLayout) rootView.findViewById(R.id.button_defer_container);
		neverAgainCheckBox = (CheckBox) rootView.findViewById(R.id.button_never_again);
		deferButton = (Button) rootView.findViewById(R.id.button_defer);
		formCaption = (TextView) rootView.findViewById(R.id.form_caption);
		signUpButton = (Button) rootView.findViewById(R.id.button_sign_up);
		signInButton = (Button) rootView.findViewById(R.id.button_sign_in);
		emailField = (EditText) rootView.findViewById(R.id.form_entered_email);
		emailWarning = (TextView) rootView.findViewById(R.id.form_email_warning);
		passwordField = (EditText) rootView.findViewById(R.id.form_password);
		passwordWarning = (TextView) rootView.findViewById(R.id.form_password_warning);
		formButton = (Button) rootView.findViewById(R.id.form_button);
		formFooter = (Button) rootView.findViewById(R.id.form_footer);
		formSwitchCaption = (TextView) rootView.findViewById(R.id.form_switch_caption);
		formSwitchButton = (Button) rootView.findViewById(R.id.form_switch_button);
		googleButton = (SignInButton) rootView.findViewById(R.id.button_google);
		
		// Set Google button style
		if (googleButton != null) {
			googleButton.setStyle(2, 0);
			// Clicks go to onClickGoogle with a null view; that handler does not read its view
			// argument.
			googleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickGoogle(null);
				}
			});
		}
		
		// Set Facebook button fragment
		facebookButton = (LoginButton) rootView.findViewById(R.id.button_facebook);
		if (facebookButton != null) {
			// Binding the login button to this fragment lets its login flow run from the fragment,
			// whose onActivityResult passes results to facebookHelper.
			facebookButton.setFragment(this);
		}
		
		// Screen size for layout purposes
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		// A screen counts as narrow when its longer side is under 640 pixels, or in any landscape
		// orientation. For example 480x800 in portrait is not narrow (800 is not under 640),
		// 320x480 is narrow, and 480x800 rotated to landscape becomes narrow through the OR below.
		// Narrow screens show the logo instead of the onboarding pager.
		narrowScreen = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels) < 640;
		boolean mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		narrowScreen |= mLandscape;

		// Done!
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Intent intent;
		final String intentAction;
		
		// Load any state
		if (savedInstanceState != null) {
			// The keys match those written in onSaveInstanceState; on a fresh start every flag
			// stays false and pendingAuthAccount stays null.
			passwordFirstChar = savedInstanceState.getBoolean("mPasswordFirstChar", false);
			enteredEmailFirstChar = savedInstanceState.getBoolean("mEnteredEmailFirstChar", false);
			firstSpinner = savedInstanceState.getBoolean("mFirstSpinner", false);
			autoAdvanced = savedInstanceState.getBoolean("mAutoAdvanced", false);
			pendingAuthAccount = savedInstanceState.getString("mGoogleAccountNameRequestingAuth");
		}
		
		// Get intent
		intent = getActivity().getIntent();
		// Both extras are read as booleans defaulting to false; several handlers below test
		// hasExtra instead, which is true even when the extra holds false.
		boolean launch = intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false);
		final boolean reminder = intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false);

		// Initialize Analytics
		analytics = MPWrapper.getInstance(getActivity());
		// Built once here and reused by most analytics events in this class; loadAccounts, called
		// next, relies on getView, which exists because onCreateView has already returned.
		analyticsParams = new JSONObject();
		try {
			analyticsParams.put("on_launch", launch);
			analyticsParams.put("account_reminder", reminder);
		} catch (JSONException e) { /* Won't happen. */ }
		
		// Get signed in accounts
		loadAccounts();

		// Track content pane size
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The recorded size is read only by the narrow-screen logo listeners and
				// adjustLogoMargin, which do nothing while it is still -1.
				final int w = pager.getWidth();
				final int h = pager.getHeight();
				// Records the first real size once the adapter has added pages, or at once when the
				// pager is hidden and gets no pages. The listener
				// then removes itself, so the size is taken once. removeGlobalOnLayoutListener is
				// the name used before Jelly Bean.
				if ((w != lastWidth || h != lastHeight) && (pager.getChildCount() > 0 || pager.getVisibility() != View.VISIBLE)) {
					lastWidth = w;
					lastHeight = h;
					if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
						pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		
		// On narrow screens the logo margin depends on the heights of both the logo and the
		// disambiguation panel, so each of those views gets a one-shot listener that calls
		// adjustLogoMargin after its own layout.
		if (narrowScreen) {
			logo.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Waits until the pager listener has recorded a size; until then this listener
					// stays registered and runs again on the next layout pass.
					if (lastWidth > -1 && lastHeight > -1) {
						adjustLogoMargin();
						if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
							logo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							logo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
			disambiguation.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (lastWidth > -1 && lastHeight > -1) {
						adjustLogoMargin();
						if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
							disambiguation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							disambiguation.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		}
		
		// Figure out what to show
		intentAction = intent.getAction();
		// The intent action selects the pane: disambiguation shows the chooser, sign-up and
		// sign-in show the form without a fade, and any other action closes the activity at once,
		// skipping the analytics and default result below.
		if ("com.obnonor.notes.SignIn.action.DISAMBIGUATION".equals(intentAction)) {
			showDisambiguation();
		} else if ("com.obnonor.notes.SignIn.action.SIGN_UP".equals(intentAction)
				|| "com.obnonor.notes.SignIn.action.SIGN_IN".equals(intentAction)) {
			setupForm(false);
		} else {
			getActivity().finish();
			return;
		}

		// Analytics
		EasyTracker.getInstance().setContext(getActivity());
		// Slide 0 is reported here directly when the pager is shown; later slides are reported by
		// onPageSelected as the user pages. Narrow screens hide the pager, so no slide is reported
		// there.
		if (!narrowScreen && "com.obnonor.notes.SignIn.action.DISAMBIGUATION".equals(intentAction)) {
			EasyTracker.getTracker().sendEvent("SignIn", "OnboardingSlideSeen", "0", 0l);
			analytics.track("Onboarding Screen 0 Displayed", analyticsParams);
		}
		if (launch) {
			EasyTracker.getTracker().sendEvent("SignIn", "OnLaunch", "Viewed", 0l);
		}
		// Defaults the result to canceled, so leaving without completing a flow reports cancel;
		// the handlers below report their outcome through finishWithResult instead.
		getActivity().setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Autoresume an existing Facebook session
		@SuppressWarnings("deprecation")
		final Session session = Session.getActiveSession();
		// A session that is already opened or closed is fed to onSessionStateChanged, which acts
		// only on an opened state, so a closed session changes nothing.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChanged(session, session.getState(), null);
		}

		// Facebook
		if (facebookHelper != null) {
			// The helper mirrors the fragment's lifecycle: onCreate, onResume,
			// onSaveInstanceState, onPause, onDestroy and onActivityResult each forward to it when
			// it exists.
			facebookHelper.onResume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onActivityCreated; renaming one side alone loses that value
		// on recreation.
		outState.putBoolean("mPasswordFirstChar", passwordFirstChar);
		outState.putBoolean("mEnteredEmailFirstChar", enteredEmailFirstChar);
		outState.putBoolean("mFirstSpinner", firstSpinner);
		outState.putBoolean("mAutoAdvanced", autoAdvanced);
		outState.putString("mGoogleAccountNameRequestingAuth", pendingAuthAccount);
		
		// Facebook
		if (facebookHelper != null) {
			try {
				// Errors from the helper while saving are swallowed, so super still saves the rest
				// of the state.
				facebookHelper.onSaveInstanceState(outState);
			} catch (Exception e) { }
		}
		
		// Done.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Facebook
		if (facebookHelper != null) {
			facebookHelper.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Facebook
		if (facebookHelper != null) {
			facebookHelper.onDestroy();
		}
		
		// Analytics
		if (analytics != null) {
			// Calls flush on the analytics wrapper only when it was created; it stays null if
			// onActivityCreated never ran.
			analytics.flush();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		final SignIn mActivity = (SignIn) getActivity();
		// Results can arrive after the activity is gone; with no activity nothing here can
		// proceed, not even the Facebook helper.
		if (mActivity == null) return;
		
		// Pass to Facebook
		if (facebookHelper != null) {
			// Every result is offered to the Facebook helper first, including the request codes
			// handled below.
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
		
		// Switchboard
		switch (requestCode) {
		
		// Callbacks from child Activities
		case 0: // Web Activity
		case 1: // Busy Activity
		case 2: // Sign-in form Activity
			// Pass our result up the chain
			if (data != null && data.hasExtra("com.obnonor.notes.SignIn.extra.MODE")) {
				// A child result carrying a MODE extra passes that mode on so the SignIn activity
				// finishes with it; otherwise only the result code is passed. Both calls pass
				// true, unlike the click handlers, which pass false when they finish the activity
				// while a child is starting.
				mActivity.finishWithResultMode(true, resultCode, data.getIntExtra("com.obnonor.notes.SignIn.extra.MODE", -1));
			} else {
				mActivity.finishWithResult(true, resultCode);
			}
			break;
						
		// Callback from Google picker
		case 3: // AccountPicker
			// On OK the picker returns the chosen account name, which starts token authorization
			// for that account; a canceled picker does nothing.
			if (resultCode == Activity.RESULT_OK) {
				final String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				new AuthGoogleTask(this, mActivity).execute(account, SignIn.AUTH_TOKEN_SCOPE);
			}
			break;
			
		// Callback from Google auth
		case 4:
			// An OK result with data tries, in order, a returned token, then a returned account
			// name, then only logs what came back. A token goes straight to login; a bare account
			// name restarts authorization for it.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Freak out if we don't have any information at all
					final String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					final String token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
					final boolean launch, reminder;
					// Launch and reminder flags come from the activity intent so the login task
					// can carry them; without an activity both default to false.
					if (getActivity() != null) {
						final Intent extras = getActivity().getIntent();
						launch = extras.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false);
						reminder = extras.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false);
					} else {
						launch = false;
						reminder = false;
					}
					if (token != null) {
						new LoginGoogleTask(this, mActivity, launch, reminder).execute(token, SignIn.AUTH_TOKEN_SCOPE);
					} else if (account != null) {
						new AuthGoogleTask(this, mActivity).execute(account, SignIn.AUTH_TOKEN_SCOPE);
					} else {
						// Neither token nor account name came back, so no task starts and only the
						// extras keys are logged.
						Log.e(mActivity.getString(R.string.app_name), "user granted access to credentials, but no valid information returned: " + data);
						if (data.getExtras() != null) {
							// Report the returned keys
							final Set<String> keys = data.getExtras().keySet();
							Log.e(mActivity.getString(R.string.app_name), "extras: " + keys);
						}
					}
				} else if (pendingAuthAccount != null) {
					// With no data, the saved account name is retried and then cleared, so a
					// second empty result does not retry again.
					new AuthGoogleTask(this, mActivity).execute(new String(pendingAuthAccount), SignIn.AUTH_TOKEN_SCOPE);
					pendingAuthAccount = null;
				}
			}
			break;
		
		default:
			// Any other request code goes to the default handling after the Facebook helper has
			// seen it.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Centers the logo in the visible window height left after the disambiguation panel: the top
	 * margin is half of the visible height minus both view heights. For example a visible height
	 * of 800, a panel of 300 and a logo of 100 give (800 - 300 - 100) / 2 = 200. It does nothing
	 * until the pager size is recorded, and integer division can give a negative margin when the
	 * two views are taller than the window.
	 */
	final void adjustLogoMargin() {
		if (lastWidth > -1 && lastHeight > -1) {
			final Rect visibleView = new Rect();
			logo.getWindowVisibleDisplayFrame(visibleView);
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			layoutParams.topMargin = (visibleView.height() - disambiguation.getHeight() - logo.getHeight()) / 2;
			
			logo.setLayoutParams(layoutParams);
			logo.requestLayout();
		}
	}

	/**
	 * Shows the chooser pane. Narrow screens get the logo, wide screens the onboarding pager and
	 * its indicator. The defer row appears for launch or reminder starts; only a reminder start
	 * shows the never-again box and turns the defer button into a plain no-thanks button with
	 * secondary styling and black text, while otherwise the defer label is HTML from a string
	 * resource.
	 */
	private void showDisambiguation() {
		if (getActivity() == null) return;
		
		// Check out extras
		final boolean reminder =
				getActivity() != null && getActivity().getIntent().getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false);
		final boolean launch = getActivity() != null && getActivity().getIntent().getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false);

		// Swap views
		signInForm.setVisibility(View.GONE);
		disambiguation.setVisibility(View.VISIBLE);
		logo.setVisibility(narrowScreen ? View.VISIBLE : View.GONE);
		pager.setVisibility(narrowScreen ? View.GONE : View.VISIBLE);
		pagerIndicator.setVisibility(narrowScreen ? View.GONE : View.VISIBLE);
		
		// Figure out defer button
		neverAgainCheckBox.setVisibility(reminder ? View.VISIBLE : View.GONE);
		deferContainer.setVisibility((launch | reminder) ? View.VISIBLE : View.GONE);
		deferButton.setText(reminder
				? getString(R.string.sign_in_disambiguation_no_thanks)
				: Html.fromHtml(getString(R.string.sign_in_disambiguation_defer)));
		if (reminder) {
			deferButton.setBackgroundResource(R.drawable.sign_in_button_secondary_selector);
			deferButton.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Shows the e-mail and password form and sets every label for sign-in or sign-up from the
	 * activity's intent action, clearing warnings left from an earlier attempt. With fade true the
	 * chooser animates out first and the form fades in when that ends; with false the swap is
	 * immediate. It also reports the saved-address spinner to analytics when loadAccounts filled
	 * it and it is visible.
	 */
	private void setupForm(final boolean fade) {
		if (getActivity() == null) return;
		final Context mContext = getActivity().getApplicationContext();

		// Setup labels
		final boolean signin =
				"com.obnonor.notes.SignIn.action.SIGN_IN".equals(getActivity().getIntent().getAction());
		final boolean mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		formCaption.setText(signin ? R.string.sign_in_caption : R.string.sign_up_caption);
		emailField.setHint(signin ? R.string.sign_in_enter_email_or_username_hint : R.string.sign_in_enter_new_email_hint);
		// Passing 0 for all four sides removes any compound drawables left on the field; the
		// password field gets the same reset below.
		emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		emailWarning.setVisibility(View.GONE);
		passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		passwordWarning.setVisibility(View.GONE);
		formButton.setText(signin ? R.string.sign_in_button : R.string.sign_up_button);
		formFooter.setText(Html.fromHtml(getString(
				signin ? R.string.sign_in_forgot_password_footer : R.string.sign_up_tou_footer)));
		formSwitchCaption.setText(signin ? R.string.sign_up_switcher_caption : R.string.sign_in_switcher_caption);
		formSwitchButton.setText(signin
				? Html.fromHtml(getString(R.string.sign_up_switcher_button))
				: Html.fromHtml(getString(R.string.sign_in_switcher_button)));

		// Switch views
		logo.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		pagerIndicator.setVisibility(View.GONE);
		formCaption.setVisibility(mLandscape ? View.GONE : View.VISIBLE);
		if (fade) {
			final Animation signInAnimation = AnimationUtils.makeOutAnimation(mContext, false);
			signInAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
			// The form becomes visible only when the chooser's out-animation ends, so the two
			// panes are never shown together.
			signInAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					disambiguation.setVisibility(View.GONE);
					signInForm.setVisibility(View.VISIBLE);
					signInForm.startAnimation(
							AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			});
			disambiguation.startAnimation(signInAnimation);
		} else {
			disambiguation.setVisibility(View.GONE);
			signInForm.setVisibility(View.VISIBLE);
		}
		
		// Analytics
		if (emailParams != null && getView().findViewById(R.id.form_emails).getVisibility() == View.VISIBLE) {
			try {
				emailParams.put("form_type", "com.obnonor.notes.SignIn.action.SIGN_IN".equals(getActivity().getIntent().getAction()) ? "sign_in" : "sign_up");
			} catch (JSONException e) { }
			analytics.track("Existing Email Addresses Displayed", emailParams);
		}
	}
	
	/**
	 * Starts the sign-up form by its action under request code 2, copying NO_CLEAR_TOP and
	 * ON_LAUNCH as booleans. This activity then finishes with OK unless it is the chooser and its
	 * intent carries ON_LAUNCH or NO_CLEAR_TOP; a chooser started with ON_LAUNCH set to false
	 * still stays, because hasExtra only checks presence.
	 */
	public void onClickNeedAccount(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;
		
		// Start the Sign Up form
		final Intent intent = mActivity.getIntent();
		Intent newIntent = new Intent("com.obnonor.notes.SignIn.action.SIGN_UP");
		newIntent.putExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP",
				intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP", false));
		newIntent.putExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH",
				intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false));
		startActivityForResult(newIntent, 2);
		
		// If we came from the launcher, we need to stay around
		if (!"com.obnonor.notes.SignIn.action.DISAMBIGUATION".equals(intent.getAction())
				|| (!intent.hasExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH")
						&& !intent.hasExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP"))) {
			// If we're not in onboarding, pass an OK result while killing ourself
			mActivity.finishWithResult(false, Activity.RESULT_OK);
		}
		
		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "Disambiguation", "SignUp", 0l);
		analytics.track("Onboarding Create Account Clicked", analyticsParams);
	}
	
	/**
	 * Same flow as onClickNeedAccount with the sign-in action and its own analytics event; the
	 * stay-or-finish rule is written out in both, so a change to it must be made in both.
	 */
	public void onClickHaveAccount(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;
		
		// Start the Sign In form
		final Intent intent = mActivity.getIntent();
		Intent newIntent = new Intent("com.obnonor.notes.SignIn.action.SIGN_IN");
		newIntent.putExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP",
				intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP", false));
		newIntent.putExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH",
				intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false));
		startActivityForResult(newIntent, 2);

		// If we came from the launcher, we need to stay around
		if (!"com.obnonor.notes.SignIn.action.DISAMBIGUATION".equals(intent.getAction())
				|| (!intent.hasExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH")
						&& !intent.hasExtra("com.obnonor.notes.SignIn.extra.NO_CLEAR_TOP"))) {
			// If we're not in onboarding, pass an OK result while killing ourself
			mActivity.finishWithResult(false, Activity.RESULT_OK);
		}

		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "Disambiguation", "SignIn", 0l);
		analytics.track("Onboarding Sign In Clicked", analyticsParams);
	}
	
	/**
	 * Skips sign-in. A launch start (ON_LAUNCH present, whatever its value) seeds welcome content,
	 * snoozes the account reminder and opens the main screen; otherwise a reminder start stores a
	 * snooze time, or -1 when never-again is checked. Either way the activity then finishes with
	 * OK and the choice is reported.
	 */
	public void onClickDefer(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;

		/** Bail out of any other onboarding routine */
		final Intent intent = mActivity.getIntent();
		if (intent.hasExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH")) {
			// Insert welcome checklist
			ContentValues values = new ContentValues();
			values.put("text", getString(R.string.welcome_note_checklist_title));
			final Uri newItem = mActivity.getContentResolver().insert(NotesContract.NOTES_URI, values);
			final long guid = ContentUris.parseId(newItem);
			// The id parsed from the insert URI ties the sync task and the checklist items below
			// to this note; parseId throws if the returned URI does not end in a numeric id.
			final NoteSyncTask noteTask = new NoteSyncTask(mActivity, guid, NoteSyncTask.syncMode);
			noteTask.execute();
			
			// Insert checklist items
			values.clear();
			values.put("text", getString(R.string.welcome_note_checklist_item_1));
			// All four items go through the same URI built from the checklist note's id, inserted
			// in resource order 1 to 4.
			final Uri child0 = ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, guid);
			mActivity.getContentResolver().insert(child0, values);
			values.clear();
			values.put("text", getString(R.string.welcome_note_checklist_item_2));
			mActivity.getContentResolver().insert(child0, values);
			values.clear();
			values.put("text", getString(R.string.welcome_note_checklist_item_3));
			mActivity.getContentResolver().insert(child0, values);
			values.clear();
			values.put("text", getString(R.string.welcome_note_checklist_item_4));
			mActivity.getContentResolver().insert(child0, values);
			
			// Insert welcome note
			values.clear();
			values.put("text", getString(R.string.welcome_note));
			// The welcome note gets the last known location added to its values before insert; it
			// is inserted after the checklist and synced by its own task.
			LocationTracker.putLastKnownLocation(mActivity, values);
			final Uri newRootItem = mActivity.getContentResolver().insert(NotesContract.NOTES_URI, values);
			new NoteSyncTask(mActivity, ContentUris.parseId(newRootItem), NoteSyncTask.syncMode).execute();
			
			// Snooze reminder for a week
			PreferenceUtils.putLongPreference(preferences, "preferences_account_reminder_timestamp", System.currentTimeMillis() + 604800000L);
			
			// Bail out to main screen
			final Intent newIntent = new Intent(Intent.ACTION_MAIN, null, mActivity, Notes.class)
				.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK with CLEAR_TOP brings the main notes activity forward and removes
			// activities above it in its task; the two extras mark the start as an internal launch
			// with home-screen onboarding.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true);
			newIntent.putExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", true);
			startActivity(newIntent);
		} else if (intent.hasExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER")) {
			// Retrieve checkbox status
			final boolean dismissAccountReminder = neverAgainCheckBox.isChecked();
			// -1 is stored when never-again is checked; otherwise the next reminder time is now
			// plus 604800000 ms, which is 7 × 24 × 60 × 60 × 1000, one week. The launch branch
			// above stores the same one-week value.
			final long timestamp = dismissAccountReminder
					? -1L
					: System.currentTimeMillis() + 604800000L;
			
			// Snooze reminders
			PreferenceUtils.putLongPreference(preferences, "preferences_account_reminder_timestamp", timestamp);
		}
		
		// Bail out of sign-in
		mActivity.finishWithResult(true, Activity.RESULT_OK);

		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "Defer",
				intent.hasExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER") && neverAgainCheckBox.isChecked()
						? "NeverAgain"
						: "Clicked", 0l);
		// never_again is added to the shared analyticsParams only for this event and removed right
		// after tracking.
		if (intent.hasExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER")) {
			try { analyticsParams.put("never_again", neverAgainCheckBox.isChecked()); }
			catch (JSONException e) { }
		}
		analytics.track("Register Later Clicked", analyticsParams);
		analyticsParams.remove("never_again");
	}
	
	/**
	 * Chooses the Google flow by how many Google accounts loadAccounts found: none opens the web
	 * login, exactly one starts token authorization for it, several open an account chooser under
	 * request code 3. The click is reported in every case.
	 */
	public void onClickGoogle(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;
		
		// Disambiguate to open system picker or account creation/web login flow
		if (googleAccounts == null || googleAccounts.length <= 0) {
			openWebLogin(mActivity);
		} else if (googleAccounts.length > 1) {
			final Intent pickAccountIntent;
			// The platform chooser exists from Ice Cream Sandwich on; older devices use the Play
			// services picker with the same arguments, both limited to the com.google account
			// type.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				pickAccountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			} else {
				pickAccountIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			}
			if (pickAccountIntent != null) {
				try {
					startActivityForResult(pickAccountIntent, 3);
				} catch (ActivityNotFoundException e) {
					Crittercism.logHandledException(e);
				}
			}
		} else {
			new AuthGoogleTask(this, mActivity).execute(googleAccounts[0].name, SignIn.AUTH_TOKEN_SCOPE);
		}
		
		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "Google", "Clicked", 0l);
		analytics.track("Google Sign-in Clicked", analyticsParams);
	}
	
	/**
	 * Static and needs only an activity. The Web activity is started from that activity under
	 * request code 0, so its result arrives in the activity's onActivityResult rather than this
	 * fragment's. Without a connected network it only shows a toast.
	 */
	public static void openWebLogin(final Activity mActivity) {
		if (mActivity == null) return;

		// Make sure we have an Internet connection to try to load the web view
		final ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			// Pass up the activity hierarchy
			final Intent intent = new Intent(null,
					Uri.parse(NotePreferencesController.getServerUrl((Context) mActivity)
							+ "/login/google?redirect_uri=snaptic://&client_id=YOUR_CLIENT_ID&response_type=token&display=wap"),
					mActivity, Web.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("Web.Title", mActivity.getString(R.string.noteprefs_google_dialog_title));
			mActivity.startActivityForResult(intent, 0);
		} else {
			Toast.makeText(mActivity, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Validates the form and, when both fields pass, submits them through RegisterEmailTask with
	 * mode 1 for sign-in or 0 for sign-up; otherwise it raises warnings on sign-up and reports
	 * which field failed.
	 */
	public void onClickGo(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;

		/** Sign-in form */
		final String email, password;
		boolean goodEmail, goodPassword;
		final Intent intent = mActivity.getIntent();
		final boolean signin = "com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction());
		
		// Hide keyboard
		((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		
		// E-mail validation
		if (emailField.getVisibility() == View.VISIBLE) {
			// Grab text and do a basic sanity check
			final CharSequence enteredEmail = emailField.getText().toString().trim();
			// Sign-in accepts any non-empty trimmed text, since a username is allowed; sign-up
			// needs a match of EMAIL_PATTERN. For example jo passes sign-in but fails sign-up.
			if (enteredEmail == null || enteredEmail.length() <= 0) {
				// Email fail!
				goodEmail = false;
			} else {
				// Username-like is good enough for sign-in, otherwise, do a real e-mail check
				goodEmail = signin || EMAIL_PATTERN.matcher(enteredEmail).matches();
			}
			email = enteredEmail.toString().trim();
		} else {
			// Extra from Spinner and do a basic sanity check
			final Spinner emailSpinner = (Spinner) getView().findViewById(R.id.form_emails);
			// With the spinner shown, the selected address is used as is; the enter-new entry does
			// not reach here because choosing it hides the spinner and shows the text field.
			email = (String) emailSpinner.getSelectedItem();

			// Email pass!
			goodEmail = !(email == null || email.length() <= 0);
		}
		
		// Password validation
		password = passwordField.getText().toString();
		// Passwords are not trimmed. Sign-in needs at least one character and sign-up at least
		// six, so abc12 (five characters) fails sign-up while abc123 passes.
		if (password == null) {
			// Password fail!
			goodPassword = false;
		} else {
			if (signin) {
				goodPassword = password.length() > 0;
			} else {
				// Password length requirements for new accounts
				goodPassword = password.length() >= 6;
			}
		}
		
		// Submit to web service if OK
		if (goodEmail && goodPassword) {
			// Submit Task
			new RegisterEmailTask(this, mActivity, signin ? 1 : 0,
					intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false),
					intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false))
					.execute(email, password);
			
			// Analytics
			EasyTracker.getTracker().sendEvent("SignIn", "Go", "Clicked", 0l);
			analytics.track("Registration Submitted", getAnalyticsFormParams());
		} else {
			// Reset and show new warnings
			if (!signin) {
				// Warnings are raised only on sign-up. Pending messages of each key are removed
				// before a new one is sent, so repeated taps leave one message per key in the
				// helper's queue; what keys 1 and 2 do is decided by that handler.
				cancelMessage(1);
				sendMessage(1);
				cancelMessage(2);
				sendMessage(2);
			}
			
			// Analytics
			final JSONObject postWarningAnalyticsParams = getAnalyticsFormParams();
			try {
				if (!goodEmail && goodPassword) {
					EasyTracker.getTracker().sendEvent("SignIn", "Go", "EmailInvalid", 0l);
					postWarningAnalyticsParams.put("form_problem", "Invalid Email");
				} else if (goodEmail && !goodPassword) {
					EasyTracker.getTracker().sendEvent("SignIn", "Go", "PasswordInvalid", 0l);
					postWarningAnalyticsParams.put("form_problem", "Invalid Password");
				} else {
					EasyTracker.getTracker().sendEvent("SignIn", "Go", "EmailPasswordInvalid", 0l);
					postWarningAnalyticsParams.put("form_problem", "Invalid Email and Password");
				}
			} catch (JSONException e) { }
			analytics.track("Registration Submitted", postWarningAnalyticsParams);
			postWarningAnalyticsParams.remove("form_problem");
		}
	}
	
	/**
	 * Opens the footer link: on sign-in the forgot-password page of the configured server in the
	 * app's Web activity with a title, on sign-up the terms-of-use address in any viewer for
	 * ACTION_VIEW. No result is expected.
	 */
	public void onClickFooter(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;

		// Open the proper URL
		final boolean signin = "com.obnonor.notes.SignIn.action.SIGN_IN".equals(mActivity.getIntent().getAction());
		final Intent newIntent;
		if (signin) {
			// Route to in-app WebView
			newIntent = new Intent(null,
					Uri.parse(NotePreferencesController.getServerUrl((Context) mActivity) + "/forgotPasswordMobile.action"),
					mActivity, Web.class);
		} else {
			// Route to web browser
			newIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.uri_snaptic_terms_of_use)));
		}
		// CLEAR_WHEN_TASK_RESET drops the opened page from the task when the task is reset from
		// the launcher.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (signin) {
			newIntent.putExtra("Web.Title", getString(R.string.noteprefs_login_forgotpw_title));
		}
		startActivity(newIntent);
		
		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", signin ? "ForgotPassword" : "TermsOfUse", "Clicked", 0l);
	}
	
	/**
	 * Fades the form out and, when the fade ends, reruns setupForm without its own fade and fades
	 * the form back in; setupForm takes its sign-in or sign-up choice from the activity's intent
	 * action at that moment.
	 */
	public void onClickSwitchForm(final View v) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;
		
		// Fade out old layout
		final String intentAction = mActivity.getIntent().getAction();
		final Context mContext = mActivity.getApplicationContext();
		final Animation fadeOutAnimation = AnimationUtils.makeOutAnimation(mContext, false);
		fadeOutAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		fadeOutAnimation.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				setupForm(false);
				signInForm.startAnimation(
						AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		signInForm.startAnimation(fadeOutAnimation);
		
		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "FormSwitch",
				"com.obnonor.notes.SignIn.action.SIGN_IN".equals(intentAction) ? "ToSignUp" : "ToSignIn", 0l);
	}
	
	/**
	 * Reads Google, e-mail and Exchange accounts, keeps the Google ones for onClickGoogle, and
	 * wires the form fields. When any account exists, names containing @ fill the address spinner
	 * followed by an enter-new entry; otherwise the spinner is hidden and the text field shown. It
	 * then installs the editor and text listeners on both fields, and needs getView, so it must
	 * run after onCreateView.
	 */
	private void loadAccounts() {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;

		final Context mContext = mActivity.getApplicationContext();
		final Intent intent = mActivity.getIntent();
		final AccountManager mgr = AccountManager.get(mContext);
		
		// Get any/all, corporate, IMAP and POP accounts
		final Account[] googleAccountList = mgr.getAccountsByType("com.google");
		googleAccounts = googleAccountList;
		final Account[] emailAccountList = mgr.getAccountsByType("com.android.email");
		final Account[] corpAccountList = mgr.getAccountsByType("com.android.exchange");
		final boolean hasEmails =
				googleAccountList.length > 0 || emailAccountList.length > 0 || corpAccountList.length > 0;
		if (hasEmails) {
			// Collect e-mail addresses in one storage collection
			final List<String> accounts = new ArrayList<String>(
					googleAccountList.length + emailAccountList.length + corpAccountList.length + 1);
			// Capacity is all accounts plus the enter-new entry, e.g. 2 Google, 1 e-mail and 0
			// Exchange give 4; names without @ are skipped, so the list can be shorter, and an
			// address held under two account types appears twice.
			for (Account account : googleAccountList) { if (account.name != null && account.name.contains(EMAIL_AT)) { accounts.add(account.name); } }
			for (Account account : emailAccountList) { if (account.name != null && account.name.contains(EMAIL_AT)) { accounts.add(account.name); } }
			for (Account account : corpAccountList) { if (account.name != null && account.name.contains(EMAIL_AT)) { accounts.add(account.name); } }
			accounts.add(getString(R.string.sign_in_spinner_enter_new));
			
			// Load collection and populate Spinner
			final Spinner emailSpinner = (Spinner) getView().findViewById(R.id.form_emails);
			final SpinnerItemAdapter emailSpinnerAdapter = new SpinnerItemAdapter(mActivity, accounts);
			emailSpinner.setAdapter(emailSpinnerAdapter);
			
			// Save stats for analytics
			emailParams = new JSONObject();
			try {
				emailParams.put("on_launch", intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false));
				emailParams.put("account_reminder", intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false));
				// The counts are of all accounts per type, including names skipped above for
				// lacking @.
				emailParams.put("count_google", googleAccountList.length);
				emailParams.put("count_email", emailAccountList.length);
				emailParams.put("count_corp", corpAccountList.length);
			} catch (JSONException e) { /* Won't happen. */ }
			
			// Update Spinner if the template selected but we have saved e-mail addresses
			emailSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The enter-new entry is recognized by comparing the selected item to the same
					// string resource appended to the list.
					final boolean selectedNew = getString(R.string.sign_in_spinner_enter_new).equals(parent.getSelectedItem());
					
					// Hide defaults if it's a new address, show otherwise
					emailField.setVisibility(selectedNew ? View.VISIBLE : View.GONE);
					getView().findViewById(R.id.form_emails).setVisibility(selectedNew ? View.GONE : View.VISIBLE);
					logo.setVisibility(View.GONE);
					
					// Reset password
					if (!firstSpinner) {
						firstSpinner = true;
					} else {
						if (passwordField != null) {
							passwordField.setText("");
						}
					}
					
					// Adjust IME buttons
					emailField.setImeOptions(selectedNew ?
							EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
					// For a saved address the e-mail field also gets NO_ENTER_ACTION; the password
					// field always offers Go, which its editor listener turns into onClickGo.
					passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
					
					// Analytics
					EasyTracker.getTracker().sendEvent("SignIn", "EmailSpinner", selectedNew ? "New" : "Choice", 0l);
					analytics.track(selectedNew ? "New Email Address Selected" : "Existing Email Address Selected", emailParams);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }				
			});
		} else {
			// INVISIBLE keeps the spinner's space in the layout; onClickGo reads the text field
			// because it is visible.
			getView().findViewById(R.id.form_emails).setVisibility(View.INVISIBLE);
			emailField.setVisibility(View.VISIBLE);
		}
		
		// E-mail EditText IME actions
		emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		emailField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next from the keyboard or a hardware Enter press moves focus to the password
				// field with the cursor at its end; an Enter key-up is not consumed.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Flip focus to the password
					pager.requestFocus();
					passwordField.requestFocus();
					passwordField.setSelection(passwordField.getText().length());
					
					// Don't perform this action on the form again
					autoAdvanced = true;
					
					// Return "consumed"
					return true;
				}
				return false;
			}
		});
		
		// E-mail EditText text changed listeners
		emailField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Track first entry and deletion of the address
				if (!"com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction()) && passwordField.length() == 0) {
					// Runs only in sign-up and only while the password is empty. The flag follows
					// the field becoming empty: starting false, typing a reports nothing, clearing
					// it sets the flag and reports Deleted, and typing again clears the flag and
					// reports Filled.
					if (enteredEmailFirstChar && s.length() > 0) {
						enteredEmailFirstChar = false;
						analytics.track("Email Address Filled", analyticsParams);
					} else if (!enteredEmailFirstChar && s.length() <= 0) {
						enteredEmailFirstChar = true;
						analytics.track("Email Address Deleted", analyticsParams);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* No-op */ }
			
			// Any edit hides the e-mail warning: GONE on sign-in, INVISIBLE on sign-up, which
			// keeps its space.
			@Override
			public void afterTextChanged(Editable s) {
				// Toggle warnings
				emailWarning.setVisibility("com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction()) ? View.GONE : View.INVISIBLE);
			}
		});
		
		// Password EditText IME actions
		passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		passwordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or Go submits through onClickGo; Next moves focus back to the e-mail
				// field.
				if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| actionId == EditorInfo.IME_ACTION_GO) {
					onClickGo(null); return true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					passwordField.clearFocus();
					emailField.requestFocus();
					return true;
				}
				return false;
			}
		});
		
		// Password EditText text changed listeners
		passwordField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Track first entry and deletion of the password
				if (!"com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction())) {
					// Same transition tracking as the e-mail field, in sign-up only but regardless
					// of the other field's content.
					if (passwordFirstChar && s.length() > 0) {
						passwordFirstChar = false;
						analytics.track("Password Filled", analyticsParams);
					} else if (!passwordFirstChar && s.length() <= 0) {
						passwordFirstChar = true;
						analytics.track("Password Deleted", analyticsParams);
					}
				}
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* No-op */ }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Toggle warnings
				passwordWarning.setVisibility("com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction()) ? View.GONE : View.INVISIBLE);
			}
		});
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* No-op */ }

	@Override
	public void onPageSelected(int position) {
		// Report the page view in the background
		final String page = Integer.toString(position);
		// Each page change starts a new thread so the two analytics calls run off the UI thread;
		// the page index becomes the event label and part of the event name, e.g. page 2 gives
		// Onboarding Screen 2 Displayed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EasyTracker.getTracker().sendEvent("SignIn", "OnboardingSlideSeen", page, 0l);
				analytics.track("Onboarding Screen " + page + " Displayed", analyticsParams);
			}
		}).start();
	}

	@Override
	public void onPageScrollStateChanged(int state) { /* No-op */ }

	/**
	 * Returns the shared form parameters, or null when there is no activity or the screen is the
	 * chooser. on_launch and account_reminder are filled only when the object is first created,
	 * while form_type is rewritten on each call from the current intent action; since the same
	 * object is returned every time, callers that add keys must remove them.
	 */
	final JSONObject getAnalyticsFormParams() {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return null;
		final Intent intent = mActivity.getIntent();
		if ("com.obnonor.notes.SignIn.action.DISAMBIGUATION".equals(intent.getAction())) return null;
		try {
			if (formParams == null) {
				formParams = new JSONObject();
				formParams.put("on_launch", intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false));
				formParams.put("account_reminder", intent.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false));
			}
			formParams.put("form_type", "com.obnonor.notes.SignIn.action.SIGN_IN".equals(intent.getAction()) ? "sign_in" : "sign_up");
		} catch (JSONException e) { }
		return formParams;
	}
	
	/**
	 * Acts only on an opened session with an access token. With a connected network it passes the
	 * token to the busy activity under request code 1, whose result onActivityResult hands to
	 * SignIn; without one it closes the session and clears its token, then shows a no-network
	 * toast.
	 */
	private void handleFacebookSession(final Session session) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity != null && session != null && session.isOpened() && session.getAccessToken() != null) {
			final Context mContext = mActivity.getApplicationContext();

			// Make sure we have an Internet connection to contact the server
			final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
				final Intent newIntent = new Intent("com.obnonor.notes.busy.action.AUTH_FACEBOOK");
				newIntent.putExtra("com.obnonor.notes.busy.extra.FACEBOOK_TOKEN", session.getAccessToken());
				startActivityForResult(newIntent, 1);
				
				// Analytics
				EasyTracker.getTracker().sendEvent("SignIn", "FacebookAuth", "Allowed", 0l);
			} else {
				// Clean up
				session.closeAndClearTokenInformation();
				Toast.makeText(mContext, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Removes pending messages of this key from the SignIn activity's helper handler; does nothing
	 * without an activity or helper.
	 */
	final void cancelMessage(final int key) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return;
		
		// Remove all messages with this key in the queue
		final ActivityHelper mHelper = mActivity.getHelper();
		if (mHelper != null) {
			mHelper.removeMessages(key);
		}
	}
	
	/**
	 * Send a simple MESSAGE with the specified key to the activity's Handler.
	 * 
	 * @param key
	 *            the MESSAGE key
	 */
	private boolean sendMessage(final int key) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return false;
		
		// Send a message with this key
		final ActivityHelper mHelper = mActivity.getHelper();
		// Returns false without an activity or helper, otherwise the handler's own result for
		// enqueueing the message.
		if (mHelper != null) {
			return mHelper.sendEmptyMessage(key);
		}
		return false;
	}
	
	/**
	 * Enqueue a MESSAGE with the specified key and time delay.
	 * 
	 * @param key
	 *            the MESSAGE key
	 * @param delay
	 *            the delay, in milliseconds
	 */
	final boolean sendMessageAfter(final int key, final long delay) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return false;
		
		// Send a message with this key
		final ActivityHelper mHelper = mActivity.getHelper();
		if (mHelper != null) {
			return mHelper.sendEmptyMessageDelayed(key, delay);
		}
		return false;
	}
	
	/**
	 * Enqueue a MESSAGE with the specified key, values and time delay.
	 * 
	 * @param key
	 *            the MESSAGE key
	 * @param delay
	 *            the delay, in milliseconds
	 */
	final boolean sendMessageAfter(final int key, final int arg1, final int arg2, final Object obj, final long delay) {
		final SignIn mActivity = (SignIn) getActivity();
		if (mActivity == null) return false;
		
		// Send a message with this key
		final ActivityHelper mHelper = mActivity.getHelper();
		if (mHelper != null) {
			// Message.obtain sets the helper as the message target, so both arguments and the
			// object reach that handler after the delay.
			return mHelper.sendMessageDelayed(Message.obtain(mHelper, key, arg1, arg2, obj),
					delay);
		}
		return false;
	}

	/**
	 * Reports that onboarding was abandoned to both trackers; analytics and analyticsParams are
	 * set in onActivityCreated, so this must not run before it.
	 */
	public void onBackedOut() {
		// Analytics
		EasyTracker.getTracker().sendEvent("SignIn", "OnLaunch", "BackedOut", 0l);
		analytics.track("Onboarding Screen Abandoned", analyticsParams);
	}
	
	
	/**
	 * Session changes reported by the Facebook helper arrive here and go to the same handler that
	 * onResume uses.
	 */
	private Session.StatusCallback statusCallback = 
			new Session.StatusCallback() {
				@Override
				public void call(final Session session, final SessionState state, final Exception exception) {
					onSessionStateChanged(session, state, exception);
				}
			};

	/**
	 * Only opened states start the server sign-in; other states, and any exception passed in, are
	 * ignored.
	 */
	private void onSessionStateChanged(final Session session, final SessionState state, final Exception exception) {
	    if (state != null && state.isOpened()) {
	    	handleFacebookSession(session);
	    }
	}
}
