/*
 * A fragment screen for creating a new space: the user types a name and picks a color, and a
 * background save starts once the trimmed name is non-empty and matches no existing space name. A
 * cursor loader over the streams provider fills a set of lowercased names and a count of user
 * spaces. The names drive the duplicate check, and the count drives a progress bar measured
 * against the account's space limit. Below the form, purchase and plan sections are rebuilt from
 * account preferences and billing capabilities. Most view refreshes are posted as numbered
 * messages to messageHandler, which exists only from onActivityCreated on, so messages sent before
 * that are dropped.
 */
package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.a.c.a.g;
import com.a.c.a.k;
import com.a.c.a.m;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.buy.BillingPublicKey;
import com.lorrebex.buy.PurchaseType;
import com.lorrebex.buy.PurchaseUtils;
import com.lorrebex.metrics.ExperimentHelper;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.metrics.PremierVariant;
import com.lorrebex.sync.FormType;
import com.lorrebex.widget.ColorPicker;
import com.lorrebex.widget.OnColorChangedListener;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamsContract;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for account preference changes, the streams loader, text edits,
 * clicks, editor actions, color picks and the purchase callback a, so all of these paths read and
 * write the same fields below.
 */
public class Spacemaker extends SherlockFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener, EditText.OnEditorActionListener,
		k, OnColorChangedListener {

	/** Account preferences, watched for changes to the user's account */
	private SharedPreferences accountPreferences;

	private EditText spaceNameField;
	private TextView spaceNameWarning;
	private Button createSpaceButton;
	ColorPicker colorPicker;
	/**
	 * Counts afterTextChanged calls since onActivityCreated reset it to zero; only the call made
	 * when it equals 1 sends the text-entered metrics event.
	 */
	private int textChangeCount;
	/**
	 * Set by getValidSpaceName to a duplicate-name warning or to null, then shown or hidden by
	 * onPrepareOptionsMenu.
	 */
	private String warningMessage;
	/**
	 * Becomes true when the sign-in flow reports a sign-up from this screen, and is kept across
	 * rotation through the saved state. While true, refreshPlanButtons shows the thank-you variant
	 * even for a registered account.
	 */
	private boolean accountCreated;

	private LinearLayout progressContainer;
	private View createContainer;
	private View createContainerShadow;
	private SeekBar progressBar;
	private TextView maxedText;
	private TextView usedText;
	private TextView maxText;

	LinearLayout moreContainer;
	private Button comparePlansButton;
	private Button referralsButton;
	/**
	 * Created in onActivityCreated and set back to null in onDestroy; handleActivityResult and
	 * onDestroy both skip it while null.
	 */
	g billingClient;

	m purchaseHelper;

	/**
	 * Captions restored from saved state; while one is null, refreshPlanButtons leaves that
	 * button's layout text unchanged.
	 */
	String proMonthlyButtonText;
	String proYearlyButtonText;

	String premierMonthlyButtonText;

	String singleSpaceButtonText;
	String multipleSpaceButtonText;

	/**
	 * onPrepareOptionsMenu counts every status of this task as loading, so once the first save
	 * starts the done item stays disabled for the rest of this fragment's life.
	 */
	CreateSpaceTask saveTask;

	/**
	 * Experiment variant that picks the default subscription layout; it is saved by name so a
	 * rotation keeps the same variant.
	 */
	private PremierVariant subscriptionAb;

	PurchaseOptionsCallback planRefreshTask;
	CreateSpaceCallback purchaseLoadTask;
	SpacemakerHandler messageHandler;
	MPWrapper metrics;

	private final String[] streamProjection = { "_id", "stream_name", "stream_annotations" };
	final String[] streamCountProjection = { "stream_count" };
	/**
	 * Loads only streams with stream_created_by equal to 1 and an id other than 1, so both the
	 * duplicate check and the space count cover just those rows.
	 */
	private final String streamSelection = "streams.stream_created_by == 1 AND streams._id != 1";

	/**
	 * Holds trimmed names lowercased with the default locale; getValidSpaceName applies the same
	 * trim and lowercase to the typed text before the lookup.
	 */
	private Set existingSpaceNames = new HashSet();

	/**
	 * A value of -1 means the count is unknown: updateSpaceProgress keeps the progress area
	 * invisible until the loader or the saved state supplies a real count.
	 */
	private int userSpaceCount = -1;

	/**
	 * Swatch name for the new space; onColorChanged and the saved state replace it.
	 */
	String spaceColor = "base_0";

	public Spacemaker() {
		// Without this call, the options menu callbacks that hold the done item are never invoked.
		this.setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nova_spacemaker, container, false);

		createContainer = view.findViewById(R.id.space_create_container);
		createContainerShadow = view.findViewById(R.id.space_create_container_shadow);
		spaceNameField = (EditText)view.findViewById(R.id.space_name);
		spaceNameField.setOnEditorActionListener(this);
		spaceNameField.addTextChangedListener(this);
		spaceNameWarning = (TextView)view.findViewById(R.id.space_name_warning);

		colorPicker = (ColorPicker)view.findViewById(R.id.color_picker);
		colorPicker.setListener(this);

		createSpaceButton = (Button)view.findViewById(R.id.create_space_button);
		createSpaceButton.setOnClickListener(this);

		progressContainer = (LinearLayout)view.findViewById(R.id.spaces_progress_container);
		progressBar = (SeekBar)view.findViewById(R.id.spaces_progress);
		maxedText = (TextView)view.findViewById(R.id.spaces_progress_text_maxed);
		usedText = (TextView)view.findViewById(R.id.spaces_progress_used);
		maxText = (TextView)view.findViewById(R.id.spaces_progress_max);

		moreContainer = (LinearLayout)view.findViewById(R.id.spaces_more_container);
		comparePlansButton = (Button)view.findViewById(R.id.nova_compare_plans);
		referralsButton = (Button)view.findViewById(R.id.nova_referrals);

		progressBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));

		comparePlansButton.setOnClickListener(new CompareClickListener(this));
		referralsButton.setOnClickListener(new ReferralsClickListener(this));

		// The big button's visibility also controls the done menu item, because
		// onPrepareOptionsMenu hides that item while the button is visible.
		boolean showCreateButton = ExperimentHelper.shouldShowBigCreateSpaceButton(inflater.getContext());
		createSpaceButton.setVisibility(showCreateButton ? View.VISIBLE : View.GONE);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before any setText below, so the afterTextChanged messages those calls trigger
		// are not dropped.
		messageHandler = new SpacemakerHandler(this.getSherlockActivity());

		metrics = MPWrapper.getInstance(getActivity());
		// Reset before restored or intent text is placed in the field. That setText then counts as
		// change zero, so the user's first own edit is the one that sends the text-entered event.
		textChangeCount = 0;

		if (savedInstanceState != null) {
			String existingSpaceString = savedInstanceState.getString("SpaceName");
			if (existingSpaceString != null) {
				spaceNameField.setText(existingSpaceString);
				spaceNameField.setSelection(spaceNameField.getText().length());
			}

			String existingColorString = savedInstanceState.getString("SpaceColor");
			if (existingColorString != null) {
				spaceColor = existingColorString;
				colorPicker.setSelectedSwatch(spaceColor);
			}

			// The default of 0 applies when the key is absent, so a restored screen shows the
			// progress bar instead of waiting, as the -1 marker would.
			userSpaceCount = savedInstanceState.getInt("UserSpaceCount",0);

			// The helper's variant is the fallback: a missing or unknown saved name makes valueOf
			// throw, and the empty catch keeps the fallback.
			subscriptionAb = ExperimentHelper.getPremierVariant(getActivity());
			try {
				subscriptionAb = PremierVariant.valueOf(savedInstanceState.getString("SubscriptionAB"));
			} catch (Exception ex) {
			}

			accountCreated = savedInstanceState.getBoolean("CreatedAccount");

			// Runs with the restored count before the loader reports, so the bar shows without
			// waiting for the query.
			updateSpaceProgress();

			proMonthlyButtonText = savedInstanceState.getString("ProMonthlyButtonText");
			proYearlyButtonText = savedInstanceState.getString("ProYearlyButtonText");

			premierMonthlyButtonText = savedInstanceState.getString("PremierMonthlyButtonText");

			singleSpaceButtonText = savedInstanceState.getString("SingleSpaceButtonText");
			multipleSpaceButtonText = savedInstanceState.getString("MultipleSpaceButtonText");
		}
		else {

			if (getActivity().getIntent().hasExtra("com.obnonor.notes.CreateSpace.extra.SPACE_NAME")) {
				spaceNameField.setText(getActivity().getIntent().getStringExtra("com.obnonor.notes.CreateSpace.extra.SPACE_NAME"));
				spaceNameField.setSelection(spaceNameField.getText().length());
			}

			(new BaseColorTask(this, getActivity())).execute();

			(new ReloadSpacesCallback(this,getActivity())).execute();

			//Check the AB test for this user.
			subscriptionAb = ExperimentHelper.getPremierVariant(getActivity());
		}

		// Started on both the fresh and the restored path, unlike the color and reload tasks
		// above.
		purchaseLoadTask = new CreateSpaceCallback(this,getActivity());
		purchaseLoadTask.execute();

		if ("google".equals("google")) {
			billingClient = new g(getActivity(), BillingPublicKey.getPublicKey());
			purchaseHelper = PurchaseUtils.inventoryListener(getActivity());
			// The flag passed here is true only on a fresh start and false when restoring from
			// saved state.
			billingClient.a(new BillingSetupListener(this,savedInstanceState == null));
		}

		refreshPlanButtons();

		// restartLoader, rather than initLoader, drops any earlier stream query and runs a new
		// one; its result arrives in handleCursorLoaded.
		getLoaderManager().restartLoader(0, null, this);
	}

	public void handleActivityResult(int requestCode, int resultCode,Intent data) {
		// Passes the billing result on only while a client exists, which is after
		// onActivityCreated and before onDestroy.
		if (billingClient != null) {
			billingClient.a(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("SpaceName",getSpaceNameText());
		outState.putString("SpaceColor",spaceColor);
		outState.putInt("UserSpaceCount", userSpaceCount);

		// Only these keys are written here; the caption keys read in onActivityCreated stay null
		// unless something else puts them in the bundle.
		outState.putString("SubscriptionAB", subscriptionAb.name());
		outState.putBoolean("CreatedAccount", accountCreated);

		super.onSaveInstanceState(outState);
	}

	public void onAttach(Activity activity) {
		if (accountPreferences == null) {
			// The preferences object is fetched once and kept. Each attach registers the listener
			// again and onDetach removes it, so registration stays paired with attachment.
			accountPreferences = activity.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE);
		}
		accountPreferences.registerOnSharedPreferenceChangeListener(this);
		super.onAttach(activity);
	}

	public void onDetach() {
		if (accountPreferences != null) {
			accountPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDetach();
	}

	public void onDestroy() {
		super.onDestroy();
		if (billingClient != null) {
			try {
				billingClient.a();
			} catch (IllegalArgumentException ignored) {
			}
			billingClient = null;
		}
		if (metrics != null) {
			metrics.flush();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		switch (requestCode) {
			// Request 47 is the account sign-in flow; every other code goes to the superclass.
			case 47:
				//Open followup to Account Sign In
				if (resultCode == Activity.RESULT_OK) {
					final FormType mode;
					if (dataIntent != null) {
						mode = FormType.valueOf(dataIntent.getStringExtra("com.lorrebex.signin.SignInActivity.extra.MODE"));
					}
					else {
						// With no result intent the flow is treated as a plain sign-in, which
						// leaves accountCreated unchanged.
						mode = FormType.SignIn;
					}

					//Mark if the user has or has not created an account
					if (mode == FormType.SignUp) {
						accountCreated = true;
						// Posts the same message 3 that onSharedPreferenceChanged posts, so the
						// screen refreshes after a sign-up even if no preference changed.
						sendMessageCode(3);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, dataIntent);
				break;
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.nova_spacemaker_menu, menu);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		//Check is the user is creating a space already
		boolean isLoading = saveTask != null &&
				(saveTask.getStatus() == AsyncTask.Status.PENDING
						|| saveTask.getStatus() == AsyncTask.Status.RUNNING
						|| saveTask.getStatus() == AsyncTask.Status.FINISHED);

		//Check if the user has a valid space name to save
		boolean hasValidSpace = getValidSpaceName() != null;

		//Check to see if the form is visible
		boolean isCreateFormVisible = createContainer.getVisibility() == View.VISIBLE;

		//Check if the "big" create space button is visible
		boolean isCreateButtonVisible = createSpaceButton.getVisibility() == View.VISIBLE;

		// Enabled and visible are decided separately. Visible ignores loading but hides the item
		// while the big button shows. Enabled ignores the big button but turns off while loading.
		// Both need a valid name and a visible form.
		if (menu.findItem(R.id.menu_item_done) != null) {
			//The "done" button is enabled when...
			menu.findItem(R.id.menu_item_done).setEnabled(
					hasValidSpace &&
							isCreateFormVisible &&
							!isLoading
			);

			//The "done" button is show when...
			menu.findItem(R.id.menu_item_done).setVisible(
					hasValidSpace &&
							isCreateFormVisible &&
							!isCreateButtonVisible
			);
		}

		//Set the warning text
		spaceNameWarning.setText(warningMessage);
		// This relies on getValidSpaceName having run above, since that call sets warningMessage
		// for this pass; the warning also stays hidden while a save is loading.
		spaceNameWarning.setVisibility(warningMessage != null && !isLoading ? View.VISIBLE : View.GONE);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_item_done:
				// The done item uses the same create path as the big button, including the name
				// check.
				createSpace();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Returns null before onCreateView has set the field, and returns the raw text without
	 * trimming otherwise.
	 */
	private String getSpaceNameText() {
		String text = null;
		if (spaceNameField != null) {
			Editable spaceNameEditable = spaceNameField.getText();
			if (spaceNameEditable != null) {
				text = spaceNameEditable.toString();
			}
		}
		return text;
	}

	/**
	 * Clears warningMessage on every call as a side effect. For example, with existing names
	 * {"work"}, typing " Work " trims to "Work", lowercases to "work" and matches, so it returns
	 * null and warns with "Work". Typing only spaces returns null with no warning.
	 */
	private String getValidSpaceName() {
		String name = null;
		warningMessage = null;
		String text = getSpaceNameText();

		if (text != null) {
			name = text.trim();

			//Alert the users if they typed a space the is empty.
			if (name.length() == 0) {
				name = null;
			}

			//Or if they name already matches a space.
			else if (existingSpaceNames.contains(name.toLowerCase(Locale.getDefault()))) {
				name = null;

				//Warn the user that they have selected a non-unique name.
				try {
					// getString throws when the fragment is not attached; the catch then leaves
					// warningMessage null, so no warning shows.
					this.warningMessage = getString(R.string.spacemaker_warning, text.trim());
				} catch (Exception ex) {
				}
			}
		}

		return name;
	}

	/**
	 * Starts from the row count and subtracts excluded rows. For example, five rows including id 2
	 * whose annotations hold "catch:get_started": true give 4. Invalid annotation JSON is ignored
	 * and that row still counts.
	 */
	private int countSpaces(Cursor cursor) {
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();

			if (cursor.moveToFirst()) {
				final int idx = cursor.getColumnIndexOrThrow("_id");
				final int idxAnnotations = cursor.getColumnIndexOrThrow("stream_annotations");

				do {
					long id = cursor.getLong(idx);
					if (id == 1L) {
						count--; //Stream 1 is not counted
					} else {
						String annotations = cursor.getString(idxAnnotations);

						if (id == 2L && annotations != null) {
							try {
								JSONObject json = new JSONObject(annotations);
								//A flagged get started space is not counted
								if (json.has("catch:get_started") && json.getBoolean("catch:get_started")) {
									// Returns at once, so rows after stream 2 are never checked;
									// the starting row count already includes them.
									return count - 1;
								}
							} catch (JSONException ex) {
							}
						}
					}
				} while (cursor.moveToNext());
			}
		}
		return count;
	}

	public void updateSpaceProgress() {

		final int INVISIBLE = View.INVISIBLE;
		final int VISIBLE = View.VISIBLE;
		final int GONE = View.GONE;

		if (userSpaceCount < 0) {
			progressBar.setProgress(0);
			maxedText.setVisibility(GONE);

			//Hide the progress bar and info untill the max is known
			progressContainer.setVisibility(INVISIBLE);
		}
		else if (getActivity() != null) {
			AccountPrefs accountPrefs = AccountPrefs.from(getActivity());

			//Get the color resources
			Resources res = getActivity().getResources();
			int usedColor = res.getColor(R.color.nova_spacemaker_progress_value_used_text);
			int maxColor = res.getColor(R.color.nova_spacemaker_progress_value_max_text);

			// The pending level overrides the account limit: pending 1 gives 50 and pending 2
			// gives 200, while any other positive pending level keeps streamLimit.
			int maxAccountSpaces = accountPrefs.streamLimit;
			if (accountPrefs.accountLevelPending > 0) {
				switch (accountPrefs.accountLevelPending) {
					case 1:
						maxAccountSpaces = 50;
						break;
					case 2:
						maxAccountSpaces = 200;
						break;
				}
			}
			int singleBonus = accountPrefs.otpSpaceSinglePending ? 1 : 0;
			int multipleBonus = accountPrefs.otpSpaceMultiplePending ? 4 : 0;

			// One-time purchases still pending add 1 and 4 spaces. For example, streamLimit 10, no
			// pending level and a single purchase pending give a max of 11.
			int maxSpaceCount = maxAccountSpaces + singleBonus + multipleBonus;

			//Clamp the used space size to the max number of spaces.
			int used = userSpaceCount > maxSpaceCount ? maxSpaceCount : userSpaceCount;

			//Decide if the user is maxed
			boolean isMaxed = used >= maxSpaceCount;

			//Set the new max
			progressBar.setMax(maxSpaceCount);
			progressBar.setProgress(used);

			//Set the status message
			maxedText.setVisibility(isMaxed ? VISIBLE : GONE);

			//Update the text below the bar
			usedText.setText(Integer.toString(userSpaceCount));
			// usedText shows the unclamped count, so a user over the limit sees 12 used against 11
			// max while the bar sits full.
			maxText.setText(Integer.toString(maxSpaceCount));
			maxText.setTextColor(isMaxed ? usedColor : maxColor);

			//Show the progress bar and info
			progressContainer.setVisibility(VISIBLE);

			// A maxed user loses the name form, which also disables and hides the done item
			// through onPrepareOptionsMenu.
			createContainer.setVisibility(isMaxed ? GONE : VISIBLE);
			createContainerShadow.setVisibility(isMaxed ? GONE : VISIBLE);

			if (isMaxed) {
				//Hide the text keyboard if we can get a handle to it
				try {
					InputMethodManager imm = (InputMethodManager) spaceNameField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(spaceNameField.getWindowToken(), 0);
				} catch (Exception ignored) {
				}
			}

			//Trigger a redraw
			sendMessageCode(0);
		}
	}

	/**
	 * Clears moreContainer first on every call, so repeated calls replace the sections instead of
	 * stacking them.
	 */
	public void refreshPlanButtons() {
		//Remove all of the buttons
		moreContainer.removeAllViews();

		Activity activity = this.getActivity();

		//Stop here is the activity is not available
		if (activity == null) {
			// An early return here leaves the container empty and the compare and referral buttons
			// in their previous state.
			return;
		}

		final LayoutInflater inflater = LayoutInflater.from(activity);

		//Do we have access to google billing
		EnumSet options = PurchaseUtils.getCapabilities(activity);
		// Subscription sections need the subs capability and one-time sections need inapp; with
		// neither, only the compare and referral buttons remain.
		boolean showSubscriptionButtons = options.contains(PurchaseType.subs);
		boolean showInappButtons = options.contains(PurchaseType.inapp);

		AccountPrefs accountPrefs;

		//Unhook the preference change listener
		accountPreferences.unregisterOnSharedPreferenceChangeListener(this);

		//Construct the account preferences
		accountPrefs = AccountPrefs.from(activity);

		//Rehook the preference change listener
		accountPreferences.registerOnSharedPreferenceChangeListener(this);

		//Only show the account stuff if the user has an account.
		if (accountPrefs.isRegistered() && !accountCreated) {
			View subsContainer = null;
			View otpContainer = null;

			//Show the pending or active level
			int level;
			// A pending level of 1 or more takes precedence over the active level, matching the
			// limit used in updateSpaceProgress.
			if (accountPrefs.accountLevelPending >= 1) {
				level = accountPrefs.accountLevelPending;
			} else {
				level = accountPrefs.accountLevel;
			}

			if (showSubscriptionButtons) {
				//Show the pro buttons
				int subsLayout;
				switch (level) {
					case 1:
						subsLayout = R.layout.nova_buy_existing_pro;
						break;
					case 2:
						subsLayout = R.layout.nova_buy_existing_premier;
						break;
					default:
						// Default to the Pro upgrade screen
						subsLayout = subscriptionAb == PremierVariant.PREMIER_NOT_INCLUDED ? R.layout.nova_buy_pro : R.layout.nova_buy_pro_premier;
						break;
				}

				// Inflating against moreContainer without attaching gives the view that parent's
				// layout params, which the margin code below casts to MarginLayoutParams.
				subsContainer = inflater.inflate(subsLayout, moreContainer, false);

				if (subsContainer != null) {
					View proDetailsLayout = subsContainer.findViewById(R.id.nova_buy_pro_header);
					Button proMonthly = (Button) subsContainer.findViewById(R.id.nova_buy_pro_button_monthly);
					Button proYearly = (Button) subsContainer.findViewById(R.id.nova_buy_pro_button_yearly);
					TextView proButtonHeader = (TextView) subsContainer.findViewById(R.id.nova_buy_pro_details_header);
					TextView proByHeader = (TextView) subsContainer.findViewById(R.id.nova_buy_pro_byline);

					TextView premierByHeader = (TextView) subsContainer.findViewById(R.id.nova_buy_premier_byline);
					Button premierMonthly = (Button) subsContainer.findViewById(R.id.nova_buy_premier_button_monthly);
					TextView premierButtonHeader = (TextView) subsContainer.findViewById(R.id.nova_buy_premier_details_header);

					Button buySubsFaq = (Button) subsContainer.findViewById(R.id.nova_buy_subs_faq);
					Button buyEmailUs = (Button) subsContainer.findViewById(R.id.nova_buy_email_us);

					// Each lookup is null-checked because the three possible layouts contain
					// different subsets of these views.
					if (proDetailsLayout != null) {
						proDetailsLayout.setVisibility(View.VISIBLE);
					}

					if (proMonthly != null) {
						if (proMonthlyButtonText != null) {
							proMonthly.setText(proMonthlyButtonText);
						}
						proMonthly.setOnClickListener(new BuyProClickListener(this));
					}
					if (proYearly != null) {
						if (proYearlyButtonText != null) {
							proYearly.setText(proYearlyButtonText);
						}
						proYearly.setOnClickListener(new BuyProYearlyClickListener(this));
					}
					if (proButtonHeader != null) {
						proButtonHeader.setOnClickListener(new ProDetailsToggleListener(this));
					}
					if (proByHeader != null) {
						proByHeader.setText(Html.fromHtml(getString(R.string.nova_buy_pro_alternate)));
					}

					if (premierByHeader != null) {
						premierByHeader.setText(Html.fromHtml(getString(R.string.nova_buy_premier_alternate)));
					}

					if (premierMonthly != null) {
						if (premierMonthlyButtonText != null) {
							premierMonthly.setText(premierMonthlyButtonText);
						}
						premierMonthly.setOnClickListener(new BuyPremierClickListener(this));
					}
					if (premierButtonHeader != null) {
						premierButtonHeader.setOnClickListener(new PremierDetailsToggleListener(this));
					}

					//Setup the FAQ and Email buttons
					if (buySubsFaq != null) {
						buySubsFaq.setOnClickListener(new FaqClickListener(this));
					}
					if (buyEmailUs != null) {
						buyEmailUs.setOnClickListener(new EmailUsClickListener(this));
					}
				}
			}

			if (showInappButtons) {

				otpContainer = inflater.inflate(R.layout.nova_buy_otp, moreContainer, false);

				TextView singleByline = (TextView) otpContainer.findViewById(R.id.nova_buy_otp_single_byline);
				TextView multipleByline = (TextView) otpContainer.findViewById(R.id.nova_buy_otp_multiple_byline);
				Button singleSpaceButton = (Button) otpContainer.findViewById(R.id.nova_buy_otp_single_button);
				Button multipleSpaceButton = (Button) otpContainer.findViewById(R.id.nova_buy_otp_multiple_button);

				// Update based on pending purchases.
				Message message = messageHandler.obtainMessage(4, accountPrefs.canPurchaseCount, 0);
				messageHandler.sendMessage(message);

				// Users with an account level get a banner before being prompted for purchase
				TextView promptBanner = (TextView) otpContainer.findViewById(R.id.nova_buy_otp_banner);
				// Only accounts with a level get a banner: the subscriber text when both one-time
				// options are allowed for canPurchaseCount, otherwise the pending text set in bold
				// across its whole length.
				if (level > 0) {
					if (accountPrefs.canCreateSingleSpace(accountPrefs.canPurchaseCount) && accountPrefs.canCreateMultipleSpace(accountPrefs.canPurchaseCount)) {
						promptBanner.setText(R.string.nova_buy_otp_banner_subscriber);
					} else {
						SpannableString str = new SpannableString(getString(R.string.nova_buy_otp_banner_pending));
						str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
						promptBanner.setText(str);
					}
				}

				if (singleSpaceButton != null) {
					if (singleSpaceButtonText != null) {
						singleSpaceButton.setText(singleSpaceButtonText);
					}
					singleSpaceButton.setOnClickListener(new BuySpaces1Listener(this));
				}
				if (multipleSpaceButton != null) {
					if (multipleSpaceButtonText != null) {
						multipleSpaceButton.setText(multipleSpaceButtonText);
					}
					multipleSpaceButton.setOnClickListener(new BuySpaces4Listener(this));
				}

				if (singleByline != null) {
					singleByline.setText(Html.fromHtml(getString(R.string.nova_buy_otp_single)));
				}
				if (multipleByline != null) {
					multipleByline.setText(Html.fromHtml(getString(R.string.nova_buy_otp_multiple)));
				}
			}

			// Accounts with a level see one-time purchases first and subscriptions second, and
			// others see the reverse. Only the first section gets the bottom margin, and only when
			// both sections are present.
			if (level >= 1) {
				//Order is OTP, subscriptions
				if (otpContainer != null) {
					//Add bottom margin if both otp and pro are active.
					if (showSubscriptionButtons) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) otpContainer.getLayoutParams();

						Resources res = otpContainer.getContext().getResources();
						int marginHeight = res.getDimensionPixelOffset(R.dimen.nova_spacemaker_section_margin);
						params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, marginHeight);
						otpContainer.setLayoutParams(params);
					}

					moreContainer.addView(otpContainer);
				}
				if (subsContainer != null) {
					moreContainer.addView(subsContainer);
				}
			} else {
				//Order is Pro, OTP
				if (subsContainer != null) {
					//Add bottom margin if both otp and pro are active.
					if (showInappButtons) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) subsContainer.getLayoutParams();

						final Resources res = subsContainer.getContext().getResources();
						int marginHeight = res.getDimensionPixelOffset(R.dimen.nova_spacemaker_section_margin);
						params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, marginHeight);
						subsContainer.setLayoutParams(params);
					}

					moreContainer.addView(subsContainer);
				}
				if (otpContainer != null) {
					moreContainer.addView(otpContainer);
				}
			}

			//Update the compare plans button text
			comparePlansButton.setVisibility(View.VISIBLE);
			// The compare button's wording switches to the no-content string when neither section
			// was added, for example when billing offers neither capability.
			comparePlansButton.setText(moreContainer.getChildCount() == 0 ? R.string.nova_compare_plans_no_content : R.string.nova_compare_plans);

			referralsButton.setVisibility(View.VISIBLE);
		}
		else {
			//Hide the referral button until an account is created
			boolean createdAccount = accountCreated;

			//Create the offline view
			View offlineContainer = inflater.inflate(R.layout.nova_buy_offline, moreContainer, false);
			TextView offlineCaptionText = (TextView)offlineContainer.findViewById(R.id.space_need_more_caption_offline);
			// After a sign-up on this screen, the caption thanks the user, the register button is
			// hidden, and the compare and referral buttons show.
			offlineCaptionText.setText(createdAccount ? R.string.spacemaker_need_more_thanks_for_reg : R.string.spacemaker_need_more_offline);

			//Setup the onclick to register
			Button registerButton = (Button)offlineContainer.findViewById(R.id.space_need_more_register_button);
			registerButton.setVisibility(createdAccount ? View.GONE : View.VISIBLE);
			// The listener is set even while the button is hidden, so a later rebuild only has to
			// change visibility.
			registerButton.setOnClickListener(new CreateAccountClickListener(this));

			//Add the view
			moreContainer.addView(offlineContainer);

			//Hide buttons because there is no content to view now.
			comparePlansButton.setVisibility(createdAccount ? View.VISIBLE : View.GONE);
			referralsButton.setVisibility(createdAccount ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * View.setAlpha exists only from API 11. The AnimatorProxy.NEEDS_PROXY branch is taken in its place when that flag
	 * is true.
	 */
	@TargetApi (Build.VERSION_CODES.HONEYCOMB)
	public void updateOtpButtons(final int pendingAccountLevel) {

		Activity activity = this.getActivity();
		if (activity != null) {
			AccountPrefs accountPrefs = AccountPrefs.from(activity);

			// Look up the views that control the OTP options:
			Button singleSpaceButton = (Button) getActivity().findViewById(R.id.nova_buy_otp_single_button);
			Button multipleSpaceButton = (Button) getActivity().findViewById(R.id.nova_buy_otp_multiple_button);

			TextView singleByline = (TextView) getActivity().findViewById(R.id.nova_buy_otp_single_byline);
			TextView multipleByline = (TextView) getActivity().findViewById(R.id.nova_buy_otp_multiple_byline);

			if (singleSpaceButton != null && singleByline != null) {
				// An allowed option gets an enabled button and a fully opaque byline; a disallowed
				// one gets a disabled button and its byline at 0.4 alpha.
				if (accountPrefs.canCreateSingleSpace(pendingAccountLevel)) {
					singleSpaceButton.setEnabled(true);
					if (AnimatorProxy.NEEDS_PROXY) {
						AnimatorProxy.wrap(singleByline).setAlpha(1.0f);
					} else {
						singleByline.setAlpha(1.0f);
					}
				} else {
					singleSpaceButton.setEnabled(false);
					if (AnimatorProxy.NEEDS_PROXY) {
						AnimatorProxy.wrap(singleByline).setAlpha(0.4f);
					} else {
						singleByline.setAlpha(0.4f);
					}
				}
			}
			if (multipleSpaceButton != null && multipleByline != null) {
				if (accountPrefs.canCreateMultipleSpace(pendingAccountLevel)) {
					multipleSpaceButton.setEnabled(true);
					if (AnimatorProxy.NEEDS_PROXY) {
						AnimatorProxy.wrap(multipleByline).setAlpha(1.0f);
					} else {
						multipleByline.setAlpha(1.0f);
					}
				} else {
					multipleSpaceButton.setEnabled(false);
					if (AnimatorProxy.NEEDS_PROXY) {
						AnimatorProxy.wrap(multipleByline).setAlpha(0.4f);
					} else {
						multipleByline.setAlpha(0.4f);
					}
				}
			}
		}
	}

	/** Adds a global layout listener to the view */
	void watchLayout(View view) {
		// The listener is given both the fragment and the view to watch.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToViewListener(this, view));
	}

	/**
	 * Drops the code while messageHandler is null, that is, before onActivityCreated has run.
	 */
	final void sendMessageCode(final int messageCode) {
		if (messageHandler != null) {
			messageHandler.sendEmptyMessage(messageCode);
		}
	}

	private void createSpace() {
		String validName = getValidSpaceName();
		if (getActivity() != null && validName != null) {

			// The task gets the application context rather than the activity, along with the
			// validated, trimmed name.
			saveTask = new CreateSpaceTask(this,getActivity().getApplicationContext());
			saveTask.execute(validName);
		}

		//hide the text keyboard if we can get a handle to it
		try {
			InputMethodManager imm = (InputMethodManager)spaceNameField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(spaceNameField.getWindowToken(),0);
		} catch (Exception ignored){}
	}

	public void onClick(View view) {
		if (view == createSpaceButton) {
			createSpace();
		}
	}

	/**
	 * Only loader id 0 is built; any other id returns null.
	 */
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		switch (id) {
			case 0: {
				CursorLoader cursorLoader = new CursorLoader(getActivity(),
						StreamsContract.STREAMS_URI, streamProjection, streamSelection, null, null);
				loader = cursorLoader;
				break;
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleCursorLoaded(loader, cursor);
	}

	public void handleCursorLoaded(Loader loader, Cursor cursor) {
		switch (loader.getId()) {
			case 0: {
				// Cleared before refilling, so deleted or renamed spaces drop out of the duplicate
				// check.
				existingSpaceNames.clear();
				if (cursor != null && cursor.moveToFirst()) {
					Locale locale = Locale.getDefault();
					int nameIdx = cursor.getColumnIndex("stream_name");
					do {
						String streamName = cursor.getString(nameIdx);
						if (streamName != null) {
							streamName = streamName.trim().toLowerCase(locale);
							existingSpaceNames.add(streamName);
						}
					} while (cursor.moveToNext());
				}

				// countSpaces moves back to the first row itself, so it works even though the loop
				// above left the cursor past the end.
				userSpaceCount = countSpaces(cursor);

				//Refresh the message display
				sendMessageCode(0);
				// Both the redraw and message 2 follow every new count, so anything that depends
				// on the count is refreshed together.
				sendMessageCode(2);
				break;
			}
		}
	}

	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
			case 0: {
				existingSpaceNames.clear();
				// Resets to 0 rather than -1, so the progress area stays visible showing zero used
				// instead of hiding.
				userSpaceCount = 0;

				//Refresh the message display
				sendMessageCode(0);
				sendMessageCode(2);
				break;
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		//trigger a redraw
		sendMessageCode(0);

		//Record the first thing a user types
		if (textChangeCount == 1 && metrics != null) {
			// Fires on the second call after the reset, when textChangeCount is 1, and only once
			// metrics exists.
			metrics.enqueueEvent("Create New Space - Text Entered", null);
		}

		textChangeCount++;
	}

	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		boolean handled = false;
		// Only the done action on the name field is consumed, and it hides the keyboard without
		// starting a save.
		if (textView == spaceNameField && actionId == EditorInfo.IME_ACTION_DONE) {
			// hide the text keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

			handled = true;
		}
		return handled;
	}

	@Override
	public void onColorChanged(long color, String colorName) {
		//Save the selected space color
		spaceColor = colorName;

		//Record the user selecting a new color
		if (metrics != null) {
			metrics.enqueueEvent("Create New Space - Color Changed", null);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String s) {
		// Reacts only to the account preferences object registered in onAttach, posting redraw 0
		// and messages 1 and 3 for any key that changes.
		if (sharedPreferences == accountPreferences) {
			//Refresh the views that depend on the account
			sendMessageCode(0);
			sendMessageCode(1);
			sendMessageCode(3);
		}
	}

	@Override
	public void a(com.a.c.a.n result, com.a.c.a.p purchase) {
		final Activity activity = this.getActivity();
		if (activity != null) {
			// The result is handed to PurchaseUtils only while the fragment is attached; after
			// detach it is dropped.
			PurchaseUtils.handlePurchaseResult(activity, result, purchase);
		}
	}

}
