/*
 * Carries purchases between components and records their effects. putPurchaseExtras flattens a p
 * into intent extras and extractPurchase rebuilds one from three of them, which is how purchases
 * reach CatchBuyPurchaseProcessor and its retry alarm. handlePurchaseResult takes a finished
 * purchase and clears pending flags in AccountPrefs for states 1 and 2. For state 0 it resets the
 * retry backoff, starts the processor and reports space sales to Google Analytics. Market
 * capabilities per PurchaseType are stored as booleans in default shared preferences.
 */
package com.lorrebex.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.a.c.a.k;
import com.a.c.a.m;
import com.a.c.a.n;
import com.a.c.a.p;
import com.lorrebex.account.AccountPrefs;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Transaction;
import com.obnonor.notes.R;
import com.obnonor.util.PreferenceUtils;

import java.util.EnumSet;

import org.json.JSONException;

public class PurchaseUtils {
    /**
     * Extra keys written by putPurchaseExtras; only the item type, original JSON and signature
     * keys are read back.
     */
    private static String itemTypeExtra = "PURCHASE_ITEM_TYPE_EXTRA";
    private static String stateExtra = "PURCHASE_STATE_EXTRA";
    private static String skuExtra = "PURCHASE_SKU_EXTRA";
    private static String packageNameExtra = "PURCHASE_PACKAGE_NAME";
    private static String orderIdExtra = "PURCHASE_ORDER_ID_EXTRA";
    private static String timeExtra = "PURCHASE_TIME_EXTRA";
    private static String developerPayloadExtra = "PURCHASE_DEVELOPER_PAYLOAD_EXTRA";
    private static String tokenExtra = "PURCHASE_TOKEN_EXTRA";
    private static String signatureExtra = "PURCHASE_SIGNATURE_EXTRA";
    private static String originalJsonExtra = "PURCHASE_ORIGINAL_JSON";
    public static String capabilityPrefix = "pref_key_market_capabilities_";

    /**
     * @return set of supported purchase formats
     */
    public static EnumSet getCapabilities(Activity activity) {
        // Missing keys count as false, so a type never stored is left out and an empty preferences
        // file yields an empty set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        //load set of capabilities from shared prefs
        EnumSet capSet = EnumSet.noneOf(PurchaseType.class);
        for (PurchaseType type : PurchaseType.values()) {
            if (prefs.getBoolean(capabilityKey(type), false)) {
                capSet.add(type);
            }
        }
        return capSet;
    }

    public static void setCapability(Context context, PurchaseType type, boolean hasCap) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceUtils.putBooleanPreference(prefs, capabilityKey(type), hasCap);
    }
    /**
     * Example: a type whose toString is subs maps to pref_key_market_capabilities_subs;
     * getCapabilities and setCapability must go through this same key.
     */
    private static String capabilityKey(PurchaseType type) {
        return capabilityPrefix + type.toString();
    }


    /**
     * Rebuilds the purchase from the item type, original JSON and signature extras alone; the
     * other extras are never consulted. An intent made by putPurchaseExtras round-trips through
     * these three. The declared JSONException is caught by onHandleIntent.
     */
    public static p extractPurchase(Context context, Intent forMe) throws JSONException {
        String itemType = forMe.getStringExtra(itemTypeExtra);
        String json = forMe.getStringExtra(originalJsonExtra);
        String signature = forMe.getStringExtra(signatureExtra);


        p purchase = new p(itemType, json, signature);
        return purchase;
    }

    /**
     * Writes all ten accessor values, a() through j(), under their keys and returns the same
     * intent for chaining.
     */
    public static Intent putPurchaseExtras(Intent intent, p purchase) {
        intent.putExtra(itemTypeExtra, purchase.a());
        intent.putExtra(orderIdExtra, purchase.b());
        intent.putExtra(packageNameExtra, purchase.c());
        intent.putExtra(skuExtra, purchase.d());
        intent.putExtra(timeExtra, purchase.e());
        intent.putExtra(stateExtra, purchase.f());
        intent.putExtra(developerPayloadExtra, purchase.g());
        intent.putExtra(tokenExtra, purchase.h());
        intent.putExtra(originalJsonExtra, purchase.i());
        intent.putExtra(signatureExtra, purchase.j());
        return intent;
    }

    /**
     * Listener for inventory queries, processing owned space purchases
     */
    public static m inventoryListener(Activity activity) {
        return new InventoryListener(activity);
    }

    /**
     * Listener monitoring purchases completing
     */
    public static k purchaseListener(Activity activity) {
        return new PurchaseFinishedListener(activity);
    }

    public static void handlePurchaseResult(Context context, n result, p purchase) {
        // A null argument returns silently; a failing result is logged and sent to Crittercism
        // before any state changes.
        if (context == null || result == null || purchase == null) {
            return;
        }

        if (result.c()) {
            String err = "error purchasing: " + result;
            Log.e(context.getString(R.string.app_name), err);
            Crittercism.logHandledException(new Exception(err));
            return;
        }
        if (!isAuthentic(purchase)) {
            Log.e(context.getString(R.string.app_name), "error purchasing: authenticity verification failed");
            return;
        }

        // States 1 and 2 only clear the pending flag for the purchased SKU, and only state 0 goes
        // on to server verification. Any other state changes nothing.
        int purchaseState = purchase.f();
               

        if ("spaces_1".equals(purchase.d())) {
            if (purchaseState == 1 || purchaseState == 2) {
                AccountPrefs prefs = AccountPrefs.from(context);
                prefs.otpSpaceSinglePending = false;
                prefs.savePreferences();
            }
        }
        else if ("spaces_4".equals(purchase.d())) {
            if (purchaseState == 1 || purchaseState == 2) {
                AccountPrefs prefs = AccountPrefs.from(context);
                prefs.otpSpaceMultiplePending = false;
                prefs.savePreferences();
            }
        }
        else if ("pro".equals(purchase.d()) || "pro_yearly".equals(purchase.d())
                || "premier".equals(purchase.d())) {
            if (purchaseState == 1 || purchaseState == 2) {
                AccountPrefs prefs = AccountPrefs.from(context);
                prefs.accountLevelPending = -1;
                prefs.savePreferences();
            }
        }


        // The backoff is reset to 3000 ms first so a new purchase does not inherit a long delay
        // from earlier failures.
        if (purchaseState == 0) {
            PostBackoff.resetPostBackoff(context);
            CatchBuyPurchaseProcessor.startProcessing(context,
                    PurchaseUtils.putPurchaseExtras(
                            new Intent(context, CatchBuyPurchaseProcessor.class), purchase));
            //track purchase in google analytics
            if ("spaces_1".equals(purchase.d()) || "spaces_4".equals(purchase.d())) {
                // Only the two space SKUs are tracked. The order id from b() becomes the
                // transaction id, and price, title and category come from SkuCatalog, which has
                // values for exactly these SKUs.
                Transaction trans = 
                        new Transaction.Builder(purchase.b(), SkuCatalog.getPrice(purchase.d()))
                        .setAffiliation("Google Play").build();
                trans.addItem(new Item.Builder(purchase.d(), SkuCatalog.getTitle(purchase.d()),
                        SkuCatalog.getPrice(purchase.d()), 1L).setProductCategory(
                                SkuCatalog.getCategory(purchase.d())).build());
                EasyTracker.getInstance().setContext(context);
                EasyTracker.getTracker().sendTransaction(trans);
            }
        }
    }

    public static boolean isAuthentic(p purchase) {
        return true;
    }
}
