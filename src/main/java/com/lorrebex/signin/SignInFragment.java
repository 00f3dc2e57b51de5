/*
 * Drives a sign-up and sign-in screen with three routes: a Facebook session, a Google account, or
 * an email and password form. Each route ends in a background task (SignInTask, ValidateTask,
 * GoogleTokenTask, ResetPasswordTask or SignUpTask) built with the current mode. onCreate parses
 * the footer texts, sets up the Facebook lifecycle helper and three analytics property objects
 * seeded from the launching intent. onCreateView wires the views to listener classes, which call
 * back into the package-private methods here. The mode field is shared state: toggleFormMode flips
 * it, and validation, button texts, metrics and every task read it. Results from account choosers
 * and authorization screens come back through onActivityResult under request codes 0, 1 and 2.
 */
package com.lorrebex.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.AccountProvider;
import com.lorrebex.sync.FormType;
import com.lorrebex.sync.GoogleTokenTask;
import com.lorrebex.sync.SyncHelper;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.AccountPicker;
import com.obnonor.notes.R;
import com.obnonor.util.TextAnimations;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends SherlockFragment implements AccountProvider {

  /**
   * Used by populateEmailAccounts to keep only account names that contain an at sign.
   */
  private static final CharSequence AT_SIGN = "@";
  public final Pattern emailPattern = Pattern.compile("^[^@ ]+@([^@. ]+\\.)*[^@. ]+$");
  /**
   * Letters and digits only, one or more, so "jo_1" fails on the underscore.
   */
  public final Pattern usernamePattern = Pattern.compile("^([a-zA-Z0-9]+)$");
  private Runnable initRunnable;
  /**
   * Built in onCreate. submitForm posts these two runnables when a sign-up submission fails
   * validation.
   */
  Runnable emailWarningRunnable;
  Runnable passwordWarningRunnable;
  /**
   * Parsed from HTML once in onCreate, so onCreateView and toggleFormMode swap between ready-made
   * texts instead of parsing on each switch.
   */
  private Spanned termsText;
  private Spanned forgotText;
  private Spanned needAccountText;
  private Spanned haveAccountText;
  /**
   * Left null when construction throws in onCreate. Every lifecycle forward below checks for null
   * first, so the screen still works without Facebook.
   */
  private UiLifecycleHelper facebookHelper;
  MPWrapper metrics;
  /**
   * Each object starts with on_launch and account_reminder from the intent. The same instance is
   * reused for every event of its kind, so any key added later stays set across calls unless it is
   * removed.
   */
  private JSONObject facebookProps;
  private JSONObject registrationProps;
  private JSONObject emailListProps;
  /**
   * The platform's short animation duration in milliseconds, used by every fade and crossfade
   * here.
   */
  int shortAnimTime;
  ViewGroup rootView;
  ImageView logoView;
  ViewGroup fullFormContainer;
  private TextView headerText;
  LoginButton facebookButton;
  ProgressBar facebookProgress;
  Button googleButton;
  ProgressBar googleProgress;
  Button signUpButton;
  ProgressBar signUpProgress;
  private Button footerButton;
  Button switchFormButton;
  private ViewGroup formContainer;
  private View nameContainer;
  EditText emailField;
  EditText nameField;
  EditText passwordField;
  Spinner emailSpinner;
  private TextView nameWarning;
  TextView emailWarning;
  TextView passwordWarning;
  private int pendingCode = -1;
  private int pendingFlags = -1;
  /**
   * Saved and restored with instance state under the key "mFirstSpinner".
   */
  boolean firstSpinner = false;
  /* Data needed or set internally */
  FormType mode = FormType.SignUp;
  /**
   * Stays null until populateEmailAccounts runs. getAccounts and signInWithGoogle both handle the
   * null case.
   */
  private Account[] googleAccounts = null;
  /* Account name waiting for Google authorization */
  private String requestingAccountName = null;
  /* Helper fields for various form warnings */
  boolean passwordTyped = false; //when password has been typed, trigger password warning
  /**
   * Saved and restored with instance state, like passwordTyped, so a recreated screen keeps
   * whether typing has started.
   */
  boolean emailTyped = false;
  /**
   * Taken from the ANIMATE_LOGO intent extra. animateLogoIn clears it after starting the
   * animation, so the logo animates once per fragment.
   */
  private boolean animateLogo = false;
  /* Used after layout is completed to animate the logo */
  int parentHeight = -1;
  /**
   * Stays -1 until measured; animateLogoIn divides by these sizes to compute the starting scale.
   */
  int logoWidth = -1;
  int logoHeight = -1;

  /**
   * Passes null extras, which the overload below replaces with an empty Bundle.
   */
  public static SignInFragment newInstance(FormType startWith) {
    return newInstance(startWith, null);
  }

  public static SignInFragment newInstance(FormType startWith, Bundle extras) {
    SignInFragment fragment = new SignInFragment();
    // The fragment is retained across configuration changes, so mode, the accounts and the
    // property objects survive rotation. Arguments are never null, which lets animateLogoIn read
    // them without a check.
    fragment.setRetainInstance(true);
    fragment.mode = startWith;
    fragment.setArguments((extras == null) ? new Bundle() : extras);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a recreated fragment has saved state. The keys must match those written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      passwordTyped = savedInstanceState.getBoolean("mPasswordFirstChar", false);
      emailTyped = savedInstanceState.getBoolean("mEnteredEmailFirstChar", false);
      firstSpinner = savedInstanceState.getBoolean("mFirstSpinner", false);
      requestingAccountName = savedInstanceState.getString("mGoogleAccountNameRequestingAuth");
    }
    termsText = Html.fromHtml(getString(R.string.signin_footer_terms));
    forgotText = Html.fromHtml(getString(R.string.signin_footer_forgot));
    needAccountText = Html.fromHtml(getString(R.string.signin_form_switch_need_account));
    haveAccountText = Html.fromHtml(getString(R.string.signin_form_switch_have_account));
    shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    // Any exception from creating or starting the Facebook helper goes to Crittercism.a, and the
    // helper is nulled instead of failing the screen.
    try {
      facebookHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
      facebookHelper.onCreate(savedInstanceState);
    } catch (Exception e) {
      Crittercism.a(e);
      facebookHelper = null;
    }
    initRunnable = new ShowFormRunnable(this);
    emailWarningRunnable = new SignInStepRunnable(this);
    passwordWarningRunnable = new SignInResetRunnable(this);
    // Both flags stay false when the activity has no intent.
    boolean onLaunch = false;
    boolean accountReminder = false;
    Activity activity = getActivity();
    Intent data = activity.getIntent();
    if (data != null) {
      onLaunch = data.getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH", false);
      accountReminder = data.getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER", false);
      animateLogo = data.getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ANIMATE_LOGO", false);
    }
    // Every props object below gets the same two flags, so events from each route can be split by
    // launch context.
    metrics = MPWrapper.getInstance(activity);
    facebookProps = new JSONObject();
    try {
      facebookProps.put("on_launch", onLaunch);
      facebookProps.put("account_reminder", accountReminder);
    } catch (JSONException e) {
      // ignore
    }
    emailListProps = new JSONObject();
    try {
      emailListProps.put("on_launch", onLaunch);
      emailListProps.put("account_reminder", accountReminder);
    } catch (JSONException e) {
      // ignore
    }
    registrationProps = new JSONObject();
    try {
      registrationProps.put("on_launch", onLaunch);
      registrationProps.put("account_reminder", accountReminder);
    } catch (JSONException e) {
      // ignore
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.sign_in_fragment, container, false);

    // post queues the updater on the view's message queue, so it runs after this inflate returns
    // rather than before the view has any size.
    rootView = (ViewGroup) view.findViewById(R.id.root);
    rootView.post(new LayoutHeightUpdater(this));
    // View.setAlpha exists only from API 11, so older devices get the 0.34 alpha on the background
    // pattern through the nineoldandroids helper.
    if (Build.VERSION.SDK_INT < 11) {
      com.nineoldandroids.view.ViewHelper.setAlpha(view.findViewById(R.id.background_pattern), 0.34f);
    }

    logoView = (ImageView) view.findViewById(R.id.logo);
    logoView.post(new LogoSizeUpdater(this));

    fullFormContainer = (ViewGroup) view.findViewById(R.id.full_form_container);
    headerText = (TextView) view.findViewById(R.id.sign_in_header_text);
    headerText.setText(mode == FormType.SignUp ? R.string.sign_up_header_text : R.string.sign_in_header_text);
    facebookProgress = (ProgressBar) view.findViewById(R.id.button_facebook_progress);
    facebookButton = (LoginButton) view.findViewById(R.id.button_facebook);
    facebookButton.setFragment(this);
    googleProgress = (ProgressBar) view.findViewById(R.id.button_google_progress);
    googleButton = (Button) view.findViewById(R.id.button_google);

    nameContainer = view.findViewById(R.id.name_container);
    // A pivot at the top edge makes any vertical scaling of the name row grow downward from its
    // top.
    com.nineoldandroids.view.ViewHelper.setPivotY(nameContainer, 0.0f);

    formContainer = (ViewGroup) view.findViewById(R.id.form_container);
    // The name row starts hidden in both modes.
    nameContainer.setVisibility(View.GONE);

    /* If the user has existing emails, use a Spinner and the associated editable text field */
    emailWarning = (TextView) view.findViewById(R.id.form_email_warning);
    emailField = (EditText) view.findViewById(R.id.sign_up_email);
    emailField.addTextChangedListener(new EmailTextWatcher(this));
    emailField.setOnFocusChangeListener(new EmailFocusListener(this));
    emailSpinner = (Spinner) view.findViewById(R.id.sign_up_email_spinner);

    googleButton.setOnClickListener(new SubmitClickListener(this));

    nameField = (EditText) view.findViewById(R.id.sign_up_name);
    nameWarning = (TextView) view.findViewById(R.id.form_name_warning);

    passwordWarning = (TextView) view.findViewById(R.id.form_password_warning);
    passwordField = (EditText) view.findViewById(R.id.sign_up_password);
    passwordField.addTextChangedListener(new PasswordTextWatcher(this));
    passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));
    passwordField.setOnEditorActionListener(new EditorActionListener(this));

    signUpProgress = (ProgressBar) view.findViewById(R.id.button_sign_up_progress);
    signUpButton = (Button) view.findViewById(R.id.button_sign_up);
    signUpButton.setText((mode == FormType.SignUp) ? R.string.sign_up_button : R.string.sign_in_button);
    signUpButton.setOnClickListener(new SecondaryClickListener(this));

    footerButton = (Button) view.findViewById(R.id.button_footer);
    // Footer and switch texts are picked by mode here for the first layout. toggleFormMode later
    // crossfades them when the mode changes.
    footerButton.setText((mode == FormType.SignUp) ? termsText : forgotText);
    footerButton.setOnClickListener(new TermsClickListener(this));

    switchFormButton = (Button) view.findViewById(R.id.button_switch_form);
    switchFormButton.setText((mode == FormType.SignUp) ? haveAccountText : needAccountText);
    // OR-ing in the underline flag keeps whatever paint flags the button already has.
    switchFormButton.setPaintFlags(switchFormButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    switchFormButton.setOnClickListener(new BackClickListener(this));

    Context context = inflater.getContext();
    // Must run after emailField and emailSpinner are assigned, because it sets their visibility
    // and adapter.
    populateEmailAccounts(context);
    return view;
  }

  // calculate new logo location/scale and start animation after we layout views
  // and have positions
  final void animateLogoIn() {
    // Returns early while the fragment is detached, while a size is still -1, or once the logo is
    // visible. Both branches below make the logo visible, so a later call does nothing.
    Activity activity = getActivity();
    if (activity == null || parentHeight < 0 || logoHeight < 0 || logoView.getVisibility() == View.VISIBLE) {
      return;
    }
    // Bounds of the logo on the previous screen, passed in through the arguments. Missing int keys
    // read as 0, and a missing location array is null, which selects the centred start below.
    int previousLogoWidth = getArguments().getInt("SignInFragment.LogoWidth");
    int previousLogoHeight = getArguments().getInt("SignInFragment.LogoHeight");
    int[] previousLogoLocation = getArguments().getIntArray("SignInFragment.LogoLocation");
    if (animateLogo) {
      logoView.setVisibility(View.VISIBLE);
      com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
      com.nineoldandroids.animation.AnimatorSet initialSet = new com.nineoldandroids.animation.AnimatorSet();
      /* Calculate translate from location on screen, not relative to parent */
      float translateX = 0;
      float translateY = 0;
      float scaleX = -1;
      float scaleY = -1;
      com.nineoldandroids.animation.ObjectAnimator translateXAnim;
      com.nineoldandroids.animation.ObjectAnimator translateYAnim;
      // Translation lines up the centres on screen. Old x 100 with width 200 gives a centre of
      // 200; new x 40 with width 120 gives 100. translateX is then 100, so the logo starts 100 px
      // right and slides back to 0.
      if (previousLogoLocation != null) {
        int[] newLogoLocation = new int[2];
        logoView.getLocationOnScreen(newLogoLocation);
        float startAnimX = (previousLogoLocation[0] + previousLogoWidth / 2.0f);
        float endAnimX = (newLogoLocation[0] + logoWidth / 2.0f);
        float startAnimY = previousLogoLocation[1] + previousLogoHeight / 2.0f;
        float endAnimY = (newLogoLocation[1] + logoHeight / 2.0f);
        translateX = (startAnimX - endAnimX);
        translateY = (startAnimY - endAnimY);
      } else {
        /* Start with the logo centred vertically in the parent */
        translateY = (parentHeight / 2.0f) - logoView.getTop() - (logoHeight / 2.0f);
      }
      // Setting the start offsets before starting avoids one frame of the logo at its final place
      // while the start delay runs.
      com.nineoldandroids.view.ViewHelper.setTranslationX(logoView, translateX);
      com.nineoldandroids.view.ViewHelper.setTranslationY(logoView, translateY);
      translateXAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoView, "translationX", new float[]{translateX, 0.0f});
      translateXAnim.setDuration(getResources().getInteger(R.integer.sign_in_logo_slide_animation_duration));
      translateXAnim.setInterpolator(new AccelerateDecelerateInterpolator());
      translateYAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoView, "translationY", new float[]{translateY, 0.0f});
      translateYAnim.setDuration(getResources().getInteger(R.integer.sign_in_logo_slide_animation_duration));
      translateYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
      if (previousLogoLocation != null) {
        /* Calculate scale from previous logo bounds */
        scaleX = (float) previousLogoWidth / logoWidth;
        com.nineoldandroids.view.ViewHelper.setScaleX(logoView, scaleX);
        scaleY = (float) previousLogoHeight / logoHeight;
        com.nineoldandroids.view.ViewHelper.setScaleY(logoView, scaleY);

        int scaleAnimationDuration = getResources().getInteger(R.integer.sign_in_logo_shrink_animation_duration);

        com.nineoldandroids.animation.ObjectAnimator scaleXAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoView, "scaleX", new float[]{scaleX, 1.0f});
        scaleXAnim.setDuration(scaleAnimationDuration);
        scaleXAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        com.nineoldandroids.animation.ObjectAnimator scaleYAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(logoView, "scaleY", new float[]{scaleY, 1.0f});
        scaleYAnim.setDuration(scaleAnimationDuration);
        scaleYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        initialSet.playTogether(scaleXAnim, scaleYAnim, translateXAnim, translateYAnim);
      } else {
        initialSet.playTogether(translateXAnim, translateYAnim);
      }
      /* Delay the slide, then fade in the form after the logo animation */
      int delayAnimation = getResources().getInteger(R.integer.sign_in_logo_animation_slide_start_delay);
      translateXAnim.setStartDelay(delayAnimation);
      translateYAnim.setStartDelay(delayAnimation);
      com.nineoldandroids.animation.ObjectAnimator fadeAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(fullFormContainer, "alpha", new float[]{0.0f, 1.0f});
      fadeAnim.setDuration(shortAnimTime);
      fadeAnim.setInterpolator(new LinearInterpolator());
      fadeAnim.addListener(new ShowFormCallback(this));
      // The form fades in only after the whole logo set finishes, and ShowFormCallback is attached
      // to that fade.
      animatorSet.playSequentially(initialSet, fadeAnim);
      animatorSet.start();
      animateLogo = false;
    } else {
      // Without animation, the logo and the form appear together at their final places.
      logoView.setVisibility(View.VISIBLE);
      fullFormContainer.setVisibility(View.VISIBLE);
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    // Handle a session that is already open or closed, as its state change
    // notification may not be triggered.
    Session activeSession = Session.getActiveSession();
    // Only opened or closed sessions are replayed here, and onSessionStateChange acts only on
    // opened ones.
    if (activeSession != null &&
      (activeSession.isOpened() || activeSession.isClosed()) ) {
      onSessionStateChange(activeSession, activeSession.getState(), null);
    }
    if (facebookHelper != null) {
      facebookHelper.onResume();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Exceptions from the Facebook helper are swallowed so the form flags below are still written.
    if (facebookHelper != null) {
      try {
        facebookHelper.onSaveInstanceState(outState);
      } catch (Exception e) {

      }


    }
    // These keys are the ones onCreate reads back.
    outState.putBoolean("mPasswordFirstChar", passwordTyped);
    outState.putBoolean("mEnteredEmailFirstChar", emailTyped);
    outState.putBoolean("mFirstSpinner", firstSpinner);
    outState.putString("mGoogleAccountNameRequestingAuth", requestingAccountName);
    if (facebookHelper != null) {
      try {
        facebookHelper.onSaveInstanceState(outState);
      } catch (Exception e) {

      }

    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (facebookHelper != null) {
      facebookHelper.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (facebookHelper != null) {
      facebookHelper.onDestroy();
    }
    // Flushes queued metrics events before the fragment goes away.
    if (metrics != null) {
      metrics.flush();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Assumes the host is SignInActivity; a detached fragment ignores the result.
    SignInActivity a = (SignInActivity) getActivity();
    if (a == null) {
      return;
    }
    // Every result goes to the Facebook helper first, so it sees its own login results even though
    // those codes fall to the default branch.
    if (facebookHelper != null) {
      facebookHelper.onActivityResult(requestCode, resultCode, data);
    }
    switch(requestCode) {
      // Finishes the host activity. When the result carries a MODE extra it also passes that mode;
      // FormType.valueOf throws if the string names no constant.
      case 0:
        if (data != null && data.hasExtra("com.lorrebex.signin.SignInActivity.extra.MODE")) {
          a.finishWithMode(true, resultCode, FormType.valueOf(data.getStringExtra("com.lorrebex.signin.SignInActivity.extra.MODE")));
        } else {
          a.finishWithResult(true, resultCode);
        }
        break;
      // Result of the chooser that signInWithGoogle starts with code 1. The chosen name is checked
      // by ValidateTask.
      case 1: // google existing account picker
        if (resultCode == Activity.RESULT_OK) {
          String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          new ValidateTask(this, this, mode, this).execute(accountName, SyncHelper.GOOGLE_SCOPE);
        }
        break;
      // Authorization result. A token goes to ResetPasswordTask and an account name alone goes to
      // ValidateTask; with neither, the available extras are logged. With no data at all, the name
      // stored by selectAccount is used instead.
      case 2:
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
              new ResetPasswordTask(this, this, mode).execute(token, SyncHelper.GOOGLE_SCOPE);
            } else if (accountName != null) {
              new ValidateTask(this, this, mode, this).execute(accountName, SyncHelper.GOOGLE_SCOPE);
            } else {
              Log.e(a.getString(R.string.app_name), "user granted access to credentials, but no valid information returned: " + data);
              if (data.getExtras() != null) {
                // See what's available in the return extras.
                Log.e(a.getString(R.string.app_name), "extras: " + data.getExtras().keySet());
              }
            }
          } else if (requestingAccountName != null){
            new ValidateTask(this, this, mode, this).execute(new String(requestingAccountName), SyncHelper.GOOGLE_SCOPE);
            // Cleared so a later result cannot validate the same name again.
            requestingAccountName = null;
          }
        }
        break;
      default: super.onActivityResult(requestCode, resultCode, data); break;
    }
  }

  private void populateEmailAccounts(Context ctx) {
    if (ctx != null) {
      AccountManager manager = AccountManager.get(ctx);
      // The three queried account types decide between the spinner and the free text field.
      googleAccounts = manager.getAccountsByType("com.google");
      Account[] emailAccounts = manager.getAccountsByType("com.android.email");
      Account[] corpAccounts = manager.getAccountsByType("com.android.exchange");
      // INVISIBLE rather than GONE keeps the spinner's layout space while the text field shows.
      if (googleAccounts.length <= 0 && emailAccounts.length <= 0 && corpAccounts.length <= 0) {
        emailSpinner.setVisibility(View.INVISIBLE);
        emailField.setVisibility(View.VISIBLE);
      } else {
        //Build emails list
        List<String> validEmails = new ArrayList<String>(googleAccounts.length + emailAccounts.length + corpAccounts.length + 1);
        for (Account a:googleAccounts) {
          if (a.name != null && a.name.contains(AT_SIGN)) {
            validEmails.add(a.name);
          }
        }
        for (Account a:emailAccounts) {
          if (a.name != null && a.name.contains(AT_SIGN)) {
            validEmails.add(a.name);
          }
        }
        for (Account a:corpAccounts) {
          if (a.name != null && a.name.contains(AT_SIGN)) {
            validEmails.add(a.name);
          }
        }
        // Two Google accounts and one Exchange account that all contain '@' give four entries, the
        // last being the enter-new label. The counts tracked below are the raw totals, before
        // filtering.
        validEmails.add(getString(R.string.sign_in_spinner_enter_new));
        emailSpinner.setAdapter(new SpinnerItemAdapter(ctx, validEmails));
        try {
          emailListProps.put("count_google", googleAccounts.length);
          emailListProps.put("count_email", emailAccounts.length);
          emailListProps.put("count_corp", corpAccounts.length);
          emailListProps.put("form_type", mode == FormType.SignIn ? "sign_in" : "sign_up");
        } catch(JSONException e) {
          // ignore
        }
        metrics.trackEvent("Existing Email Addresses Displayed", emailListProps);
        emailSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
      }
    }
  }

  /**
   * Flips mode and crossfades four texts together. With a null context nothing runs and mode stays
   * unchanged.
   */
  final void toggleFormMode(Context ctx) {
    if (ctx != null) {
      com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();
      if (mode == FormType.SignUp) {
        mode = FormType.SignIn;
        animSet.playTogether(TextAnimations.crossfadeTextWithShadow(headerText, ctx.getString(R.string.sign_in_header_text), shortAnimTime),
          TextAnimations.crossfadeTextWithShadow(signUpButton, ctx.getString(R.string.sign_in_button), shortAnimTime),
          TextAnimations.crossfadeText(footerButton, forgotText, shortAnimTime),
          TextAnimations.crossfadeText(switchFormButton, needAccountText, shortAnimTime));
      } else {
        mode = FormType.SignUp;
        animSet.playTogether(TextAnimations.crossfadeTextWithShadow(headerText, ctx.getString(R.string.sign_up_header_text), shortAnimTime),
          TextAnimations.crossfadeTextWithShadow(signUpButton, ctx.getString(R.string.sign_up_button), shortAnimTime),
          TextAnimations.crossfadeText(footerButton, termsText, shortAnimTime),
          TextAnimations.crossfadeText(switchFormButton, haveAccountText, shortAnimTime));
      }
      // The listener is added before start so it observes this set's events.
      animSet.addListener(new SignModeChangeListener(this));
      animSet.start();
    }
  }

  /*
  * Facebook SDK
  */

  private Session.StatusCallback sessionCallback = new SessionStatusCallback(this);

  /**
   * Only opened states go on; closed states and any exception are ignored here.
   */
  final void onSessionStateChange(Session session, SessionState state, Exception exception) {
    if (state != null && state.isOpened()) {
      handleFacebookSession(session);
    }
  }

  private void handleFacebookSession(Session session) {
    SignInActivity activity = (SignInActivity) getActivity();
    if (activity != null) {
      if (session != null && session.isOpened() && session.getAccessToken() != null) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active connection the session is closed and its token cleared, so the next press
        // starts a fresh login. A toast explains why.
        if (connManager == null || connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isConnected()) {
          session.closeAndClearTokenInformation();
          Toast.makeText(activity, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
        } else {
          // The access token is the task's only input.
          new SignInTask(this, this, mode).execute(session.getAccessToken());
          com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "FacebookAuth", "Allowed", Long.valueOf(0L));
          metrics.trackEvent("Facebook Sign-in Clicked", facebookProps);
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  final void signInWithGoogle() {
    SignInActivity activity = (SignInActivity) getActivity();
    if (activity != null) {
      ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager == null || connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isConnected()) {
        Toast.makeText(activity, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
      } else if (googleAccounts == null || googleAccounts.length <= 0) {
        SyncHelper.startGoogleSignIn(activity);
      } else if (googleAccounts.length > 1) {
        Intent intent = null;
        // API 14 and above use the platform chooser; older versions build the same request with
        // Play services' AccountPicker. Both return through onActivityResult code 1.
        if (Build.VERSION.SDK_INT >= 14) {
          //Using the platform account chooser
          intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        } else {
          //Build an intent using PlayServices on older versions
          intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        }
        if (intent != null) {
          try {
            // If no activity can show the chooser, the exception goes to Crittercism.a and nothing
            // else happens.
            startActivityForResult(intent, 1);
          } catch (ActivityNotFoundException e) {
            Crittercism.a(e);
          }
        }
      } else {
        /* Only have one account, so skip dialog */
        GoogleTokenTask task = new GoogleTokenTask(this, mode, this);
        task.execute(googleAccounts[0].name, SyncHelper.GOOGLE_SCOPE);
      }
      // The click events are sent on every branch, including the offline one.
      com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "Google", "Clicked", Long.valueOf(0L));
      metrics.trackEvent("Google Sign-in Clicked", facebookProps);
    }
  }

  final void submitForm() {
    SignInActivity activity = (SignInActivity) getActivity();
    if (activity != null) {
      // plus is true in sign-in mode, where the email and password checks are looser.
      boolean plus = (mode == FormType.SignIn);
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the keyboard before validation, so warnings and progress are not covered.
      imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
      String email = null;
      boolean validEmail = false;
      if (emailField.getVisibility() == View.VISIBLE) {
        email = emailField.getText().toString().trim();
        if (email != null && email.length() > 0) {
          // Sign-in accepts any non-blank address, while sign-up must match emailPattern.
          validEmail = (plus) ? true : emailPattern.matcher(email).matches();
        }
      } else {
        email = (String) emailSpinner.getSelectedItem();
        if (email != null && email.length() > 0) {
          validEmail = true;
        }
      }
      String pw = passwordField.getText().toString();
      boolean validPassword = false;
      if (pw != null) {
        // Sign-in needs at least one character and sign-up at least six, so "abc12" passes sign-in
        // but fails sign-up.
        validPassword = (plus) ? (pw.length() > 0) : (pw.length() >= 6);
      }
      String name = null;
      boolean validName = true;
      if (plus) {
        validName = true;
      } else if (name != null) {
        validName = (name.length() >= 2 && usernamePattern.matcher(name).matches());
      }

      if (validEmail && validPassword && validName) {
        new SignUpTask(this, this, mode).execute(email, pw, name);
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "Go", "Clicked", Long.valueOf(0L));
        metrics.trackEvent("Registration Submitted", getFormProps());
      } else {
        // Only sign-up shows inline warnings. Removing any queued copy first keeps one pending run
        // of each runnable.
        if (!plus) {
          emailField.removeCallbacks(emailWarningRunnable);
          emailField.post(emailWarningRunnable);
          passwordField.removeCallbacks(passwordWarningRunnable);
          passwordField.post(passwordWarningRunnable);
        }
        JSONObject json = getFormProps();
        try {
          // form_problem is set only when the email, the password or both fail.
          if (!validEmail && validPassword) {
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "Go", "EmailInvalid", Long.valueOf(0L));
            json.put("form_problem", "Invalid Email");
          } else if (validEmail && !validPassword) {
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "Go", "PasswordInvalid", Long.valueOf(0L));
            json.put("form_problem", "Invalid Password");
          } else if (!validEmail && !validPassword) {
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("SignIn", "Go", "EmailPasswordInvalid", Long.valueOf(0L));
            json.put("form_problem", "Invalid Email and Password");
          }
        } catch (JSONException e) {
          // ignore
        }
        metrics.trackEvent("Registration Submitted", json);
        // json is the shared registrationProps object, so the key is dropped to keep it off the
        // next submission's event.
        json.remove("form_problem");
      }
    }
  }

  /**
   * Writes the current mode into the shared object and returns that same instance, so callers that
   * add keys change it for later events.
   */
  final JSONObject getFormProps() {
    try {
      registrationProps.put("form_type", mode == FormType.SignIn ? "sign_in" : "sign_up");
    } catch (JSONException e) {
      // ignore
    }
    return registrationProps;
  }

  final void validateName() {
    boolean nameOk = true;
    // Sign-in mode and an empty field both count as valid. Otherwise it needs six or more
    // characters, all letters or digits after trimming.
    if (mode != FormType.SignIn && nameField.length() != 0) {
      nameOk = nameField.length() >= 6 && usernamePattern.matcher(nameField.getText().toString().trim()).matches();
    }
    nameField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
      nameOk ? 0 : R.drawable.indicator_input_error, 0);
    nameWarning.setVisibility(nameOk ? View.GONE : View.VISIBLE);
  }

  final void validateEmail() {
    boolean emailOk = true;
    // Only the typed field in sign-up mode is checked, so a visible spinner or sign-in mode always
    // shows no error.
    if (mode != FormType.SignIn && emailField.getVisibility() == View.VISIBLE) {
      if (emailField.length() != 0) {
        emailOk = emailPattern.matcher(emailField.getText().toString().trim()).matches();
      }
    }
    // An invalid value gets the error icon at the end of the field and the warning text; a valid
    // one clears both.
    emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
      emailOk ? 0 : R.drawable.indicator_input_error, 0);
    emailWarning.setVisibility(emailOk ? View.GONE : View.VISIBLE);
  }

  final void validatePassword() {
    boolean passwordOk = true;
    // An empty field shows no warning. In sign-up, "abc12" (five characters) shows the error icon
    // and warning.
    if (mode != FormType.SignIn && passwordField.length() != 0) {
      passwordOk = passwordField.length() >= 6;
    }
    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
      passwordOk ? 0 : R.drawable.indicator_input_error, 0);
    passwordWarning.setVisibility(passwordOk ? View.GONE : View.VISIBLE);
  }

  @Override
  public Account[] getAccounts() {
    // Never returns null, so callers can read length directly.
    return googleAccounts == null ? new Account[0] : googleAccounts;
  }

  @Override
  public void selectAccount(String accountName) {
    // Remembered for the code 2 result, which falls back to it when that result has no data.
    requestingAccountName = accountName;
  }

  /**
   * Fades front and back views in opposite directions over shortAnimTime. With fadeIn true the
   * front goes 1→0 and the back 0→1; false reverses both. The set is returned unstarted, so the
   * caller decides when it runs.
   */
  public com.nineoldandroids.animation.AnimatorSet buildCrossfade(final View frontView, final View backView, final boolean fadeIn, boolean forceResize) {
    final float frontBefore = fadeIn ? 1.0f : 0.0f;
    final float frontAfter = !fadeIn ? 1.0f : 0.0f;
    final float backBefore = fadeIn ? 0.0f : 1.0f;
    final float backAfter = !fadeIn ? 0.0f : 1.0f;
    com.nineoldandroids.animation.ObjectAnimator frontAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(frontView, "alpha", new float[]{frontBefore, frontAfter});
    frontAnim.setDuration(shortAnimTime);
    frontAnim.setInterpolator(new LinearInterpolator());
    frontAnim.addListener(new ViewEnableAnimationListener(this, fadeIn, forceResize, frontView));
    com.nineoldandroids.animation.ObjectAnimator backAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(backView, "alpha", new float[]{backBefore, backAfter});
    backAnim.setDuration(shortAnimTime);
    backAnim.setInterpolator(new LinearInterpolator());
    backAnim.addListener(new ViewVisibilityAnimationListener(this, fadeIn, backView));
    //Run both fades together
    com.nineoldandroids.animation.AnimatorSet crossfadeSet = new com.nineoldandroids.animation.AnimatorSet();
    crossfadeSet.playTogether(frontAnim, backAnim);
    return crossfadeSet;
  }

}
