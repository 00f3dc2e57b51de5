/*
 * Shows the plan comparison screen: subscription buttons for pro monthly, pro yearly and premier
 * monthly, two one-time space purchases, and two collapsible detail panels. onCreateView binds the
 * views and routes clicks from the buttons and headers to onClick; onActivityCreated either
 * restores labels and support flags from the saved bundle or starts RefreshTask, then starts
 * UsageLoadTask, builds the billing objects and calls refreshOtpState. Each buy method passes a
 * product id and request code 49 to billingHelper, and the host activity hands results back
 * through forwardActivityResult. Changes to the account preferences post message 0 to
 * CompareHandler while the fragment is attached.
 */
package com.lorrebex.buy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.crittercism.app.Crittercism;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.CatchDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CatchBuyCompareFragment extends SherlockFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
    /**
     * Request code given to billingHelper by every buy method; CatchBuyCompare.onActivityResult
     * matches it to route the result back through forwardActivityResult.
     */
    public static final int DIALOG_PLAY_PURCHASE_REQUEST = 49;

    /**
     * Built in onActivityCreated because it needs the activity; until then postHandlerMessage
     * drops messages.
     */
    CompareHandler refreshHandler;
    Button monthlyProButton, yearlyProButton, premierMonthlyButton;
    Button otpSingleButton, otpMultipleButton;
    PriceLabelsTask statusListener;
    private SharedPreferences preferences;
    private TextView proDetailsHeader, premierDetailsHeader, otpBanner;
    private View proDetailsContainer, premierDetailsContainer, otpContainer;
    /**
     * The one-time purchase buttons ignore clicks until this task's status is FINISHED.
     */
    private UsageLoadTask detailsTask;
    private MPWrapper metrics;

    /**
     * Both flags start false and are saved and restored with the instance state; refreshOtpState
     * reads them to show or hide the subscription buttons and the one-time purchase container.
     */
    protected boolean otpSupported = false;
    protected boolean subscriptionsSupported = false;

    // Google
    com.a.c.a.g billingHelper;
    com.a.c.a.m billingService;
    private com.a.c.a.k billingSession;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.compare_fragment, container, false);

        monthlyProButton = (Button)v.findViewById(R.id.nova_buy_pro_button_monthly);
        yearlyProButton = (Button)v.findViewById(R.id.nova_buy_pro_button_yearly);
        proDetailsHeader = (TextView)v.findViewById(R.id.nova_buy_pro_details_header);
        proDetailsContainer = v.findViewById(R.id.nova_buy_pro_details_container);

        premierMonthlyButton = (Button)v.findViewById(R.id.nova_buy_premier_button_monthly);
        premierDetailsHeader = (TextView)v.findViewById(R.id.nova_buy_premier_details_header);
        premierDetailsContainer = v.findViewById(R.id.nova_buy_premier_details_container);

        otpContainer = v.findViewById(R.id.nova_compare_otp_container);
        otpBanner = (TextView)v.findViewById(R.id.nova_buy_otp_banner);

        TextView otpSingleByline = (TextView)v.findViewById(R.id.nova_buy_otp_single_byline);
        TextView otpMultipleByline = (TextView)v.findViewById(R.id.nova_buy_otp_multiple_byline);

        otpSingleButton = (Button)v.findViewById(R.id.nova_buy_otp_single_button);
        otpMultipleButton = (Button)v.findViewById(R.id.nova_buy_otp_multiple_button);

        monthlyProButton.setOnClickListener(this);
        yearlyProButton.setOnClickListener(this);
        proDetailsHeader.setOnClickListener(this);
        premierMonthlyButton.setOnClickListener(this);
        premierDetailsHeader.setOnClickListener(this);
        otpSingleButton.setOnClickListener(this);
        otpMultipleButton.setOnClickListener(this);

        // Bylines are null-checked since a layout may omit them; their strings hold HTML and are
        // rendered through Html.fromHtml.
        if (otpSingleByline != null)
        {
            otpSingleByline.setText(Html.fromHtml(getString(R.string.nova_buy_otp_single)));
        }

        if (otpMultipleByline != null)
        {
            otpMultipleByline.setText(Html.fromHtml(getString(R.string.nova_buy_otp_multiple)));
        }

        // A subscriber sees the subscription buttons hidden and the subscriber banner as soon as
        // the view exists, before onActivityCreated runs refreshOtpState.
        if (hasSubscription(inflater.getContext()))
        {
            setBuyButtonsVisibility(View.GONE);

            otpBanner.setText(R.string.nova_buy_otp_banner_subscriber);
        }

        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView because it is built from the activity.
        refreshHandler = new CompareHandler(getSherlockActivity());

        metrics = MPWrapper.getInstance(getActivity());

        // On recreation the panels, flags and price labels come from the bundle and RefreshTask is
        // skipped; a price key holding null leaves the layout's text as it is. Only a fresh start
        // runs RefreshTask.
        if (savedInstanceState != null)
        {
            proDetailsContainer.setVisibility(savedInstanceState.getInt("ProDetailsVisibility", View.GONE));
            premierDetailsContainer.setVisibility(savedInstanceState.getInt("PremierDetailsVisibility", View.GONE));

            otpSupported = savedInstanceState.getBoolean("SupportPlayOTP", false);
            subscriptionsSupported = savedInstanceState.getBoolean("SupportPlaySubscriptions", false);

            String value;

            if ((value = savedInstanceState.getString("ProMonthlyPrice")) != null)
            {
                monthlyProButton.setText(value);
            }

            if ((value = savedInstanceState.getString("ProYearlyPrice")) != null)
            {
                yearlyProButton.setText(value);
            }

            if ((value = savedInstanceState.getString("PremierMonthlyPrice")) != null)
            {
                premierMonthlyButton.setText(value);
            }

            if ((value = savedInstanceState.getString("SingleSpacePrice")) != null)
            {
                otpSingleButton.setText(value);
            }

            if ((value = savedInstanceState.getString("MultipleSpacePrice")) != null)
            {
                otpMultipleButton.setText(value);
            }
        }
        else new RefreshTask(this, getActivity()).execute();

        // Runs on both paths, since the one-time purchase buttons wait for it to finish.
        detailsTask = new UsageLoadTask(this, getActivity());
        detailsTask.execute();

        if ("google".equals("google"))
        {
            billingHelper = new com.a.c.a.g(getActivity(), BillingPublicKey.getPublicKey());
            billingService = PurchaseUtils.inventoryListener(getActivity());
            billingSession = PurchaseUtils.purchaseListener(getActivity());

            // InventorySetupListener is given true on a fresh start and false when restoring from
            // saved state.
            if (savedInstanceState == null)
            {
                billingHelper.a(new InventorySetupListener(this, true));
            }
            else billingHelper.a(new InventorySetupListener(this, false));
        }

        // Applies the current flags right away; on a fresh start both are still false, so the
        // subscription buttons and the one-time container stay hidden until a later call with
        // updated flags.
        refreshOtpState();
    }

    /**
     * Called by the host activity for request code 49; ignored once onDestroy has cleared
     * billingHelper.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (billingHelper != null)
            billingHelper.a(requestCode, resultCode, data);
    }

    /**
     * The views are null if state is saved before onCreateView has run; panels then fall back to
     * GONE and prices to null, which the restore path skips.
     */
    public void onSaveInstanceState(Bundle state)
    {
        state.putInt("ProDetailsVisibility", proDetailsContainer == null ? View.GONE : proDetailsContainer.getVisibility());
        state.putInt("PremierDetailsVisibility", premierDetailsContainer == null ? View.GONE : premierDetailsContainer.getVisibility());
        state.putBoolean("SupportPlayOTP", otpSupported);
        state.putBoolean("SupportPlaySubscriptions", subscriptionsSupported);

        state.putString("ProMonthlyPrice", monthlyProButton == null ? null : monthlyProButton.getText().toString());
        state.putString("ProYearlyPrice", yearlyProButton == null ? null : yearlyProButton.getText().toString());
        state.putString("PremierMonthlyPrice", premierMonthlyButton == null ? null : premierMonthlyButton.getText().toString());
        state.putString("SingleSpacePrice", otpSingleButton == null ? null : otpSingleButton.getText().toString());
        state.putString("MultipleSpacePrice", otpMultipleButton == null ? null : otpMultipleButton.getText().toString());

        super.onSaveInstanceState(state);
    }

    /**
     * The preferences object is fetched once and the listener registered on every attach; onDetach
     * unregisters it, so registrations stay paired with attach and detach.
     */
    @Override
    public void onAttach(Activity activity)
    {
        if (preferences == null)
        {
            preferences = activity.getSharedPreferences("SnapticAccountPreferences", Activity.MODE_PRIVATE);
        }

        preferences.registerOnSharedPreferenceChangeListener(this);

        super.onAttach(activity);
    }

    public void onDetach()
    {
        if (preferences != null)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        super.onDetach();
    }

    public void onDestroy()
    {
        super.onDestroy();

        // IllegalArgumentException from billingHelper.a() is ignored, and the field is cleared so
        // late clicks and activity results do nothing; queued metrics events are flushed last.
        if (billingHelper != null)
        {
            try
            {
                billingHelper.a();
            }
            catch (IllegalArgumentException e) { /* no-op */ }

            billingHelper = null;
        }

        if (metrics != null)
        {
            metrics.flush();
        }
    }

    /**
     * Views are matched by identity. A detail header toggles its panel: a VISIBLE panel becomes
     * GONE with a down arrow, and any other state becomes VISIBLE with an up arrow and a scroll to
     * it.
     */
    public void onClick(View v)
    {
        if (v == monthlyProButton)
        {
            buyPro();
        }
        else if (v == yearlyProButton)
        {
            buyProYearly();
        }
        else if (v == proDetailsHeader)
        {
            int visibility = proDetailsContainer.getVisibility();

            proDetailsContainer.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);

            proDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, (visibility == View.VISIBLE) ?
                    R.drawable.ic_buy_details_arrow_down :
                    R.drawable.ic_buy_details_arrow_up, 0);

            // Scrolls only when opening; the global layout listener waits for the next layout
            // pass, when the newly shown panel has been measured.
            if (visibility != View.VISIBLE)
            {
                scrollIntoView(proDetailsContainer);
            }

            if (metrics != null)
            {
                metrics.enqueueEvent("Compare Plans - Catch Pro Details", null);
            }
        }
        else if (v == premierMonthlyButton)
        {
            buyPremier();
        }
        else if (v == premierDetailsHeader)
        {
            int visibility = premierDetailsContainer.getVisibility();

            premierDetailsContainer.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);

            premierDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, (visibility == View.VISIBLE) ?
                    R.drawable.ic_buy_details_arrow_down :
                    R.drawable.ic_buy_details_arrow_up, 0);

            if (visibility != View.VISIBLE)
            {
                scrollIntoView(premierDetailsContainer);
            }

            if (metrics != null)
            {
                metrics.enqueueEvent("Compare Plans - Catch Premier Details", null);
            }
        }
        else if (v == otpSingleButton && detailsTask != null &&
                 detailsTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            buySingleSpace();
        }
        else if (v == otpMultipleButton && detailsTask != null &&
                 detailsTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            buyMultipleSpaces();
        }
    }

    private void scrollIntoView(View v)
    {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToViewListener(this, v));
    }

    /**
     * Needs an attached activity. A registered account leads to billingHelper.b with product
     * "pro", and the metrics event is queued only after that call returns without throwing.
     * IllegalStateException is ignored, any other exception is logged to Crittercism. An
     * unregistered account gets CatchDialogFragment 32 instead.
     */
    private void buyPro()
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            if (prefs.isRegistered())
            {
                try
                {
                    if (billingHelper != null)
                    {
                        billingHelper.b(getActivity(), "pro",
                            DIALOG_PLAY_PURCHASE_REQUEST, billingSession, "");

                        if (metrics != null)
                        {
                            // A JSONException from put is ignored, and the event is then queued
                            // with an empty properties object.
                            JSONObject properties = new JSONObject();

                            try
                            {
                                properties.put("product_id", "pro");
                            }
                            catch (JSONException e) { }

                            metrics.enqueueEvent("Compare Plans - Buy", properties);
                        }
                    }
                }
                catch (IllegalStateException e) { }
                catch (Exception ex)
                {
                    Crittercism.logHandledException(ex);
                }
            }
            else
            {
                try
                {
                    // show can throw IllegalStateException, for example after the activity has
                    // saved its state; the dialog is then skipped.
                    CatchDialogFragment.newInstance(32).show(
                        getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) { }
            }
        }
    }

    /**
     * Same flow as buyPro with product "pro_yearly".
     */
    private void buyProYearly()
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            if (prefs.isRegistered())
            {
                try
                {
                    if (billingHelper != null)
                    {
                        billingHelper.b(getActivity(), "pro_yearly",
                            DIALOG_PLAY_PURCHASE_REQUEST, billingSession, "");

                        if (metrics != null)
                        {
                            JSONObject properties = new JSONObject();

                            try
                            {
                                properties.put("product_id", "pro_yearly");
                            }
                            catch (JSONException e) { }

                            metrics.enqueueEvent("Compare Plans - Buy", properties);
                        }
                    }
                }
                catch (IllegalStateException e) { }
                catch (Exception ex)
                {
                    Crittercism.logHandledException(ex);
                }
            }
            else
            {
                try
                {
                    CatchDialogFragment.newInstance(32).show(
                        getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) { }
            }
        }
    }

    /**
     * Same flow as buyPro with product "premier".
     */
    private void buyPremier()
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            if (prefs.isRegistered())
            {
                try
                {
                    if (billingHelper != null)
                    {
                        billingHelper.b(getActivity(), "premier",
                            DIALOG_PLAY_PURCHASE_REQUEST, billingSession, "");

                        if (metrics != null)
                        {
                            JSONObject properties = new JSONObject();

                            try
                            {
                                properties.put("product_id", "premier");
                            }
                            catch (JSONException e) { }

                            metrics.enqueueEvent("Compare Plans - Buy", properties);
                        }
                    }
                }
                catch (IllegalStateException e) { }
                catch (Exception ex)
                {
                    Crittercism.logHandledException(ex);
                }
            }
            else
            {
                try
                {
                    CatchDialogFragment.newInstance(32).show(
                        getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) { }
            }
        }
    }

    /**
     * Same flow as buyPro, but calls billingHelper.a instead of b, with product "spaces_1" and the
     * event "Create New Space - Buy".
     */
    private void buySingleSpace()
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            if (prefs.isRegistered())
            {
                try
                {
                    if (billingHelper != null)
                    {
                        billingHelper.a(getActivity(), "spaces_1",
                            DIALOG_PLAY_PURCHASE_REQUEST, billingSession, "");

                        if (metrics != null)
                        {
                            JSONObject properties = new JSONObject();

                            try
                            {
                                properties.put("product_id", "spaces_1");
                            }
                            catch (JSONException e) { }

                            metrics.enqueueEvent("Create New Space - Buy", properties);
                        }
                    }
                }
                catch (IllegalStateException e) { }
                catch (Exception ex)
                {
                    Crittercism.logHandledException(ex);
                }
            }
            else
            {
                try
                {
                    CatchDialogFragment.newInstance(32).show(
                        getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) { }
            }
        }
    }

    /**
     * Same flow as buySingleSpace with product "spaces_4".
     */
    private void buyMultipleSpaces()
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            if (prefs.isRegistered())
            {
                try
                {
                    if (billingHelper != null)
                    {
                        billingHelper.a(getActivity(), "spaces_4",
                            DIALOG_PLAY_PURCHASE_REQUEST, billingSession, "");

                        if (metrics != null)
                        {
                            JSONObject properties = new JSONObject();

                            try
                            {
                                properties.put("product_id", "spaces_4");
                            }
                            catch (JSONException e) { }

                            metrics.enqueueEvent("Create New Space - Buy", properties);
                        }
                    }
                }
                catch (IllegalStateException e) { }
                catch (Exception ex)
                {
                    Crittercism.logHandledException(ex);
                }
            }
            else
            {
                try
                {
                    CatchDialogFragment.newInstance(32).show(
                        getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) { }
            }
        }
    }

    /**
     * Without an activity only the one-time container is updated; it is shown exactly when
     * otpSupported is true.
     */
    final void refreshOtpState()
    {
        if (getActivity() != null)
        {
            boolean subscriber = hasSubscription(getActivity());

            // The condition is (!subscriber && subscriptionsSupported): a non-subscriber on a
            // device with subscription support gets VISIBLE, every other combination GONE.
            setBuyButtonsVisibility(!subscriber &&
                subscriptionsSupported ? View.VISIBLE : View.GONE);

            otpBanner.setText(subscriber ?
                R.string.nova_buy_otp_banner_subscriber :
                R.string.nova_buy_otp_banner);
        }

        otpContainer.setVisibility(otpSupported ? View.VISIBLE : View.GONE);
    }

    /**
     * Touches only the three subscription buttons; detail headers and panels keep their
     * visibility.
     */
    private void setBuyButtonsVisibility(int visibility)
    {
        monthlyProButton.setVisibility(visibility);
        yearlyProButton.setVisibility(visibility);
        premierMonthlyButton.setVisibility(visibility);
    }

    /**
     * Enables each one-time button as AccountPrefs allows for spaceCount and sets its byline alpha
     * to 1, or disables it and dims the byline to 0.4. View.setAlpha exists from API 11, so
     * AnimatorProxy does the fading where NEEDS_PROXY is set. Bylines are looked up through the
     * activity, and a button whose byline is not found is left as it is.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void updateOtpButtons(int spaceCount)
    {
        if (getActivity() != null)
        {
            AccountPrefs prefs = AccountPrefs.from(getActivity());

            TextView otpSingleByline = (TextView)getActivity().findViewById(R.id.nova_buy_otp_single_byline);
            TextView otpMultipleByline = (TextView)getActivity().findViewById(R.id.nova_buy_otp_multiple_byline);

            if (otpSingleButton != null && otpSingleByline != null)
            {
                if (prefs.canCreateSingleSpace(spaceCount))
                {
                    otpSingleButton.setEnabled(true);

                    if (AnimatorProxy.NEEDS_PROXY)
                    {
                        AnimatorProxy.wrap(otpSingleByline).setAlpha(1);
                    }
                    else otpSingleByline.setAlpha(1);
                }
                else
                {
                    otpSingleButton.setEnabled(false);

                    if (AnimatorProxy.NEEDS_PROXY)
                    {
                        AnimatorProxy.wrap(otpSingleByline).setAlpha(.4f);
                    }
                    else otpSingleByline.setAlpha(.4f);
                }
            }

            if (otpMultipleButton != null && otpMultipleByline != null)
            {
                if (prefs.canCreateMultipleSpace(spaceCount))
                {
                    otpMultipleButton.setEnabled(true);

                    if (AnimatorProxy.NEEDS_PROXY)
                    {
                        AnimatorProxy.wrap(otpMultipleByline).setAlpha(1);
                    }
                    else otpMultipleByline.setAlpha(1);
                }
                else
                {
                    otpMultipleButton.setEnabled(false);

                    if (AnimatorProxy.NEEDS_PROXY)
                    {
                        AnimatorProxy.wrap(otpMultipleByline).setAlpha(.4f);
                    }
                    else otpMultipleByline.setAlpha(.4f);
                }
            }
        }
    }

    /**
     * True only for a registered account with accountLevel or accountLevelPending above zero; for
     * example level 0 with pending 1 counts as subscribed. A null context gives false.
     */
    private boolean hasSubscription(Context context)
    {
        boolean result = false;

        if (context != null)
        {
            AccountPrefs prefs = AccountPrefs.from(context);

            if (prefs.isRegistered() &&
                (prefs.accountLevelPending > 0 ||
                 prefs.accountLevel > 0))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Dropped when refreshHandler has not been built yet.
     */
    final void postHandlerMessage(int what)
    {
        if (refreshHandler != null)
        {
            refreshHandler.sendEmptyMessage(what);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        // Only the preferences object registered in onAttach triggers a refresh; any changed key
        // in it posts message 0.
        if (sp == preferences)
        {
            postHandlerMessage(0);
        }
    }
}
