/*
 * Keeps the signed-in user's account details as public fields mirrored in a private
 * SharedPreferences file: loadPreferences fills the fields, and savePreferences writes back only
 * the keys whose stored value differs. Callers change fields directly and then call
 * savePreferences, which also rewrites row 1 of the users content provider so the current user's
 * id and name follow the login state. A pending account level and two pending space flags get an
 * expiry timestamp on save, and clearExpiredPending deletes them from storage once that time has
 * passed. Static refresh methods fetch account info from the API, apply it and save it, using a
 * background task when called on the main thread.
 */
package com.lorrebex.account;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.api.ApiClient;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;
import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.UsersContract;
import com.obnonor.util.PreferenceUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPrefs {
    /**
     * Private account store behind every field; fields only reach disk through savePreferences,
     * and only clearExpiredPending removes keys here directly.
     */
    private SharedPreferences preferences;

    public String email;
    public long userId;
    public String username;
    public long createdOn;
    public String authToken;
    public String loginType;
    public int streamLimit;
    public int sharedStreamLimit;
    public int streamsBase;
    public int streamsPurchased;
    public int streamsGifted;
    public long subscriptionEnd;
    /**
     * -1 when unknown; the level checks treat 0 or less as free, 1 as basic and 2 as pro.
     */
    public int accountLevel;
    /**
     * -1 means no pending level; any value of 0 or more overrides accountLevel in the level checks
     * until it expires or a save records a new accountLevel.
     */
    public int accountLevelPending;
    /**
     * Default 20971520 bytes, which is 20 × 1048576.
     */
    public long uploadSize;
    public long storageUsed;
    /**
     * Default 350 × 1048576 = 367001600 bytes.
     */
    public long storageLimit;
    public String accountDescription;
    public String accountPlanStore;
    public boolean otpSpaceSinglePending;
    public boolean otpSpaceMultiplePending;
    public int canPurchaseCount;
    public boolean isOrgAdmin;
    public String orgId;
    public String orgName;
    /**
     * JSON array text kept as a plain string; nothing in this class parses it.
     */
    public String allowedContentTypes;
    public String allowedFileExtensions;
    /**
     * Package-private so AccountRefreshThread can reach the same Context.
     */
    Context context;

    /**
     * Loads at once, so the fields match storage, with expired pending keys already removed, as
     * soon as the object exists.
     */
    public AccountPrefs(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE);
        loadPreferences();
    }

    /**
     * Builds a new instance on each call; two instances see each other's field changes only after
     * one saves and the other reloads.
     */
    public static AccountPrefs from(Context context) {
        return new AccountPrefs(context);
    }

    /**
     * Includes the auth token as is; the allowed content types and file extensions are left out.
     */
    public String toString() {
        return "email=\"" + email + "\""
                + " userid=" + userId
                + " username=\"" + username + "\""
                + " created_on=" + createdOn
                + " auth_token=" + authToken
                + " accountLevel=" + accountLevel
                + " accountLevelPending=" + accountLevelPending
                + " accountDescription=" + accountDescription
                + " accountPlanStore=" + accountPlanStore
                + " streamLimit=" + streamLimit
                + " sharedStreamLimit=" + sharedStreamLimit
                + " streamsBase=" + streamsBase
                + " streamsPurchased=" + streamsPurchased
                + " streamsGifted=" + streamsGifted
                + " uploadSize=" + uploadSize
                + " storageUsed=" + storageUsed
                + " storageLimit=" + storageLimit
                + " subscriptionEnd=" + subscriptionEnd
                + " logintype=" + loginType
                + " OTPSpaceSinglePending=" + otpSpaceSinglePending
                + " OTPSpaceMultiplePending=" + otpSpaceMultiplePending
                + " isOrgAdmin=" + isOrgAdmin
                + " orgId=" + orgId
                + " orgName=" + orgName
                + " canPurchaseCount=" + canPurchaseCount
                + " ";
    }

    public AccountPrefs loadPreferences() {
        // Expired pending keys are removed from storage first, so this load falls back to their
        // defaults of -1 and false.
        clearExpiredPending();
        email = preferences.getString("com.snaptic.account.AccountPreferences.EMAIL", "");
        userId = preferences.getLong("com.snaptic.account.AccountPreferences.USER_ID", -1);
        username = preferences.getString("com.snaptic.account.AccountPreferences.USERNAME", "");
        createdOn = preferences.getLong("com.snaptic.account.AccountPreferences.CREATED_ON", 0);
        authToken = preferences.getString("com.snaptic.account.AccountPreferences.AUTH_TOKEN", "");
        // "none" is the signed-out marker read by isRegistered, savePreferences and isSameUser's
        // callers through isRegistered.
        loginType = preferences.getString("com.snaptic.account.AccountPreferences.LOGINTYPE", "none");
        streamLimit = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_TOTAL", 3);
        sharedStreamLimit = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_SHARED", 3);
        streamsBase = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_BASE", 0);
        streamsPurchased = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_PURCHASED", 0);
        streamsGifted = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_GIFTED", 0);
        uploadSize = preferences.getLong("com.snaptic.account.AccountPreferences.UPLOAD_SIZE", 20971520);
        storageUsed = preferences.getLong("com.snaptic.account.AccountPreferences.STORAGE_USED", 0);
        storageLimit = preferences.getLong("com.snaptic.account.AccountPreferences.STORAGE_LIMIT", 350 * 1048576);
        subscriptionEnd = preferences.getLong("com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END", 0);
        accountLevel = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", -1);
        accountLevelPending = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING", -1);
        accountDescription = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION", "");
        accountPlanStore = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_PLAN_STORE", "");
        otpSpaceSinglePending = preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING", false);
        otpSpaceMultiplePending = preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING", false);
        isOrgAdmin = preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_IS_ORG_ADMIN", false);
        orgId = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ORG_ID", "");
        orgName = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ORG_NAME", "");
        canPurchaseCount = preferences.getInt("com.snaptic.account.AccountPreferences.KEY_CAN_PURCHASE_COUNT", 50);

        // Same default literals as reset, used when the key was never saved.
        allowedContentTypes = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_CONTENT_TYPES",
                "[\"audio\\/*\", \"application\\/ogg\", \"image\\/*\", \"video\\/*\"]");
        allowedFileExtensions = preferences.getString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_FILE_EXTENSIONS",
                "[\".3gp\", \".3gpp\", \".amr\", \".bmp\", \".gif\", \".jpg\", \".jpe\", \".jpeg\", \".mp3\", \".mp4\", \".m4a\", \".png\", \".rtf\", \".tif\", \".tiff\", \".txt\", \".wav\"]");

        return this;
    }

    /**
     * Compares each field with its stored value, stages a put only for differences and commits
     * once. The default passed to each read decides whether a key that was never saved counts as
     * changed: STREAMS_BASE reads with default 0, so a field of 0 and no key writes nothing.
     * STREAM_LIMIT_TOTAL reads with -1, so its default field of 3 is written.
     */
    public AccountPrefs savePreferences() {
        // Set only when accountLevel differs from storage; a level change then clears the pending
        // level instead of saving it.
        boolean changed = false;

        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.getString("com.snaptic.account.AccountPreferences.EMAIL", "").equals(email)) {
            editor.putString("com.snaptic.account.AccountPreferences.EMAIL", email);
        }
        if (preferences.getLong("com.snaptic.account.AccountPreferences.USER_ID", -1) != userId) {
            editor.putLong("com.snaptic.account.AccountPreferences.USER_ID", userId);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.USERNAME", "").equals(username)) {
            editor.putString("com.snaptic.account.AccountPreferences.USERNAME", username);
        }
        // This read uses -1 while loadPreferences uses 0, so a createdOn of 0 with no stored key
        // is written.
        if (preferences.getLong("com.snaptic.account.AccountPreferences.CREATED_ON", -1) != createdOn) {
            editor.putLong("com.snaptic.account.AccountPreferences.CREATED_ON", createdOn);
        }
        if (preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_IS_ORG_ADMIN", false) != isOrgAdmin) {
            editor.putBoolean("com.snaptic.account.AccountPreferences.KEY_IS_ORG_ADMIN", isOrgAdmin);
        }
        if (preferences.getString("com.snaptic.account.AccountPreferences.KEY_ORG_ID", "") != orgId) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ORG_ID", orgId);
        }
        if (preferences.getString("com.snaptic.account.AccountPreferences.KEY_ORG_NAME", "") != orgName) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ORG_NAME", orgName);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.AUTH_TOKEN", "").equals(authToken)) {
            editor.putString("com.snaptic.account.AccountPreferences.AUTH_TOKEN", authToken);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.LOGINTYPE", "").equals(loginType)) {
            editor.putString("com.snaptic.account.AccountPreferences.LOGINTYPE", loginType);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_CONTENT_TYPES", "").equals(allowedContentTypes)) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_CONTENT_TYPES", allowedContentTypes);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_FILE_EXTENSIONS", "").equals(allowedFileExtensions)) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ALLOWED_FILE_EXTENSIONS", allowedFileExtensions);
        }

        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_TOTAL", -1) != streamLimit) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_TOTAL", streamLimit);
        }
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_SHARED", -1) != sharedStreamLimit) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_STREAM_LIMIT_SHARED", sharedStreamLimit);
        }
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_BASE", 0) != streamsBase) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_BASE", streamsBase);
        }
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_PURCHASED", 0) != streamsPurchased) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_PURCHASED", streamsPurchased);
        }
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_GIFTED", 0) != streamsGifted) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_STREAMS_GIFTED", streamsGifted);
        }
        if (preferences.getLong("com.snaptic.account.AccountPreferences.UPLOAD_SIZE", -1) != uploadSize) {
            editor.putLong("com.snaptic.account.AccountPreferences.UPLOAD_SIZE", uploadSize);
        }
        if (preferences.getLong("com.snaptic.account.AccountPreferences.STORAGE_USED", -1) != storageUsed) {
            editor.putLong("com.snaptic.account.AccountPreferences.STORAGE_USED", storageUsed);
        }
        if (preferences.getLong("com.snaptic.account.AccountPreferences.STORAGE_LIMIT", -1) != storageLimit) {
            editor.putLong("com.snaptic.account.AccountPreferences.STORAGE_LIMIT", storageLimit);
        }
        if (preferences.getLong("com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END", -1) != subscriptionEnd) {
            editor.putLong("com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END", subscriptionEnd);
        }
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_CAN_PURCHASE_COUNT", 50) != canPurchaseCount) {
            editor.putInt("com.snaptic.account.AccountPreferences.KEY_CAN_PURCHASE_COUNT", canPurchaseCount);
        }
        // The expiry moves only when the flag flips, so saving true again while it is already
        // stored as true keeps the first expiry.
        if (preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING", false) != otpSpaceSinglePending) {
            // If this gets set to true here, set a timeout to make it false 15 days from now...
            if (otpSpaceSinglePending) {
                // 1296000000 ms is 15 × 86400000 ms.
                editor.putLong("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING_EXPIRY", System.currentTimeMillis() + 1296000000L);
            } else {
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING_EXPIRY");
            }
            editor.putBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING", otpSpaceSinglePending);
        }
        // Same scheme as the single-space flag, with its own expiry key.
        if (preferences.getBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING", false) != otpSpaceMultiplePending) {
            // If this gets set to true here, set a timeout to make it false 15 days from now...
            if (otpSpaceMultiplePending) {
                editor.putLong("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING_EXPIRY", System.currentTimeMillis() + 1296000000L);
            } else {
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING_EXPIRY");
            }
            editor.putBoolean("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING", otpSpaceMultiplePending);
        }
        // The level change is reported before the new value is staged; previous_level is the
        // stored value, or -1 when none is stored.
        if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", -1) != accountLevel) {
            changed = true;

            // Track the account level change
            MPWrapper mp = MPWrapper.getInstance(context);
            JSONObject eventProps = new JSONObject();
            JSONObject personProps = new JSONObject();
            // A JSONException from put is dropped, so the report can go out with fewer properties.
            try {
                eventProps.put("previous_level", preferences.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", -1));
                eventProps.put("new_level", accountLevel);
                personProps.put("Account Level", accountLevel);
                personProps.put("Registered", isRegistered());
            } catch (JSONException ignore) {
            }
            // Person properties are sent first, then the event, then flush is called, all before
            // the commit below.
            mp.track(personProps);
            mp.trackEvent("Account Level Change", eventProps);
            mp.flush();

            editor.putInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", accountLevel);
        }
        // A level change removes any stored pending level and its expiry whatever
        // accountLevelPending holds. For example, a stored level 0 saved as 1 with pending 1
        // clears the pending keys, while this object's accountLevelPending keeps 1 until the next
        // load.
        if (changed) {
            editor.remove("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING");
            editor.remove("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY");
        } else {
            // A changed pending level of 1 or more gets a new 15-day expiry; 0 or -1 drops the
            // expiry, so a pending 0 stays stored until it changes again.
            if (preferences.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING", -1) != accountLevelPending) {
                editor.putInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING", accountLevelPending);
                if (accountLevelPending >= 1) {
                    editor.putLong("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY", System.currentTimeMillis() + 1296000000L);
                } else {
                    editor.remove("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY");
                }
            }
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION", "").equals(accountDescription)) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION", accountDescription);
        }
        if (!preferences.getString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_PLAN_STORE", "").equals(accountPlanStore)) {
            editor.putString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_PLAN_STORE", accountPlanStore);
        }

        // One commit through PreferenceUtils for every staged change; the provider row below is
        // updated only after it.
        PreferenceUtils.commitEditor(editor);

        // Row 1 of the users table stands for the current user; when signed out it holds the
        // literal "Me" as both id and name, which isSameUser also treats as the local user.
        ContentValues values = new ContentValues(2);
        if (loginType.equals("none")) {
            values.put("user_id", "Me");
            values.put("user_name", "Me");
        } else {
            values.put("user_id", Long.toString(userId));
            values.put("user_name", username);
        }
        // The update runs on every save, even when no preference changed.
        Uri uri = ContentUris.withAppendedId(UsersContract.USERS_URI, 1);
        context.getContentResolver().update(uri, values, null, null);

        return this;
    }

    /**
     * Sets every field to the defaults loadPreferences uses, writes the signed-out "Me" row, then
     * saves. If a level of 0 or more was stored, that save also reports a level change to -1.
     */
    public AccountPrefs reset() {
        email = "";
        userId = -1L;
        username = "";
        createdOn = 0L;
        authToken = "";
        loginType = "none";
        streamLimit = 3;
        sharedStreamLimit = 3;
        streamsBase = 0;
        streamsPurchased = 0;
        streamsGifted = 0;
        uploadSize = 20971520;
        storageUsed = 0;
        storageLimit = 350 * 1048576;
        subscriptionEnd = 0;
        accountLevel = -1;
        accountLevelPending = -1;
        accountDescription = "";
        accountPlanStore = "";
        otpSpaceSinglePending = false;
        otpSpaceMultiplePending = false;
        canPurchaseCount = 50;
        isOrgAdmin = false;
        orgId = "";
        orgName = "";
        allowedContentTypes = "[\"audio\\/*\", \"application\\/ogg\", \"image\\/*\", \"video\\/*\"]";
        allowedFileExtensions = "[\".3gp\", \".3gpp\", \".amr\", \".bmp\", \".gif\", \".jpg\", \".jpe\", \".jpeg\", \".mp3\", \".mp4\", \".m4a\", \".png\", \".rtf\", \".tif\", \".tiff\", \".txt\", \".wav\"]";

        ContentValues values = new ContentValues(2);
        values.put("user_id", "Me");
        values.put("user_name", "Me");
        Uri uri = ContentUris.withAppendedId(UsersContract.USERS_URI, 1);
        context.getContentResolver().update(uri, values, null, null);

        return this.savePreferences();
    }

    /**
     * Checks each of the three pending keys on its own and removes it with its expiry, in a
     * separate commit, once the current time is past the expiry; an expiry equal to now is kept.
     * Only storage changes here: this object's fields keep the values they already hold.
     */
    public void clearExpiredPending() {
        // drop the pending account level once its expiry has passed
        if (preferences.contains("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY")) {
            long expires = preferences.getLong("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY", 0);
            long now = System.currentTimeMillis();
            if (now > expires) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING");
                editor.remove("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY");
                PreferenceUtils.commitEditor(editor);
            }
        }
        // drop the OTP single/multiple pending flags once their expiry has passed
        if (preferences.contains("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING_EXPIRY")) {
            long expires = preferences.getLong("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING_EXPIRY", 0);
            long now = System.currentTimeMillis();
            if (now > expires) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING");
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_SINGLE_PENDING_EXPIRY");
                PreferenceUtils.commitEditor(editor);
            }
        }
        if (preferences.contains("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING_EXPIRY")) {
            long expires = preferences.getLong("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING_EXPIRY", 0);
            long now = System.currentTimeMillis();
            if (now > expires) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING");
                editor.remove("com.snaptic.account.AccountPreferences.KEY_OTP_SPACE_MULTIPLE_PENDING_EXPIRY");
                PreferenceUtils.commitEditor(editor);
            }
        }
    }

    /**
     * Needs both a login type other than "none" and a non-empty token; a known login type with an
     * empty token counts as signed out.
     */
    public boolean isRegistered() {
        return !loginType.equals("none") && authToken.length() > 0;
    }

    /**
     * -2 marks a missing last-user id in the default preferences, apart from -1, which stands for
     * an unknown id.
     */
    public boolean hasLastUserPreference() {
        return !isRegistered()
                && PreferenceManager.getDefaultSharedPreferences(context).getLong("preferences_last_user_id", -2) != -2;
    }

    /**
     * Checked in order: id -1 or the name "Me", literal or localized, always matches. When signed
     * out, it matches the last stored user id, or the stored name ignoring case. When signed in,
     * only this.userId matches. For example, signed out with a stored last id of 42, (42, "x")
     * returns true, while (7, "y") returns true only if the stored name equals "y" ignoring case.
     */
    public boolean isSameUser(long userId, String userName) {
        if (userId == -1
                || "Me".equals(userName)
                || context.getString(R.string.user_name_me).equals(userName)) {
            return true;
        } else if (!isRegistered()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastUserId = prefs.getLong("preferences_last_user_id", -2);
            String lastUserName = prefs.getString("preferences_last_username", null);
            return lastUserId == userId || (lastUserName != null && lastUserName.equalsIgnoreCase(userName));
        } else {
            return userId == this.userId;
        }
    }

    /**
     * A pending level above -1 takes precedence, so pending 2 with accountLevel 0 gives false.
     * Without a pending level, both -1 and 0 count as free.
     */
    public boolean isFreeLevel() {
        clearExpiredPending();

        if (accountLevelPending > -1) {
            return accountLevelPending <= 0;
        }

        return accountLevel <= 0;
    }

    /**
     * Same precedence as isFreeLevel; true only for exactly 1.
     */
    public boolean isBasicLevel() {
        clearExpiredPending();

        if (accountLevelPending > -1) {
            return accountLevelPending == 1;
        }

        return accountLevel == 1;
    }

    /**
     * Same precedence as isFreeLevel; true only for exactly 2, so a pending pro level already
     * counts here.
     */
    public boolean isProLevel() {
        clearExpiredPending();

        if (accountLevelPending > -1) {
            return accountLevelPending == 2;
        }

        return accountLevel == 2;
    }

    /**
     * An empty orgId means no organisation; the pro check includes a pending pro level.
     */
    public boolean isProOrgMember() {
        return isProLevel() && !"".equals(orgId);
    }

    /**
     * Refused while a single-space purchase is pending; otherwise needs spaceLimit of at least 1.
     */
    public boolean canCreateSingleSpace(int spaceLimit) {
        clearExpiredPending();

        return !otpSpaceSinglePending && spaceLimit >= 1;
    }

    /**
     * Refused while a multiple-space purchase is pending; otherwise needs spaceLimit of at least
     * 4.
     */
    public boolean canCreateMultipleSpace(int spaceLimit) {
        clearExpiredPending();

        return !otpSpaceMultiplePending && spaceLimit >= 4;
    }

    /**
     * Copies login identity from the legacy preference file into this store and records completion
     * flags in the default preferences. An empty legacy file marks both migrated and refreshed and
     * stops. Otherwise only two recognised legacy login types are copied, and any other type
     * leaves this object as it is. The legacy file itself is not changed here.
     */
    public void migrateLegacyPrefs() {
        SharedPreferences legacy = context.getSharedPreferences("BananaAccountPreferences", Context.MODE_PRIVATE);
        if (legacy.getAll().size() == 0) {
            // no legacy prefs exist, or they've already been migrated.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("ACCOUNT_PREFS_MIGRATED", true);
            editor.putBoolean("ACCOUNT_INFO_REFRESHED", true);
            PreferenceUtils.commitEditor(editor);
            return;
        }

        String loginType = legacy.getString("logintype", "loggedout");
        if (!loginType.equals("3banana") && !loginType.equals("google")) {
            // user was logged out for legacy account
        } else {
            this.email = legacy.getString("email", "");
            this.userId = legacy.getLong("com.snaptic.account.AccountPreferences.USER_ID", -1L);
            this.username = legacy.getString("username", "");
            this.authToken = legacy.getString("cookie", "");
            // One legacy type is renamed on copy; the other keeps its name.
            if (loginType.equals("3banana")) {
                this.loginType = "snaptic";
            } else {
                this.loginType = "google";
            }
            this.savePreferences();
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ACCOUNT_PREFS_MIGRATED", true);

        // ACCOUNT_INFO_REFRESHED is set here only when not registered; for a registered user it is
        // left to AccountRefreshThread after a successful fetch.
        if (!this.isRegistered()) {
            editor.putBoolean("ACCOUNT_INFO_REFRESHED", true);
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an active network no refresh thread starts, so a registered user's refresh
            // flag stays unset.
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                new AccountRefreshThread(this).start();
            }
        }
        PreferenceUtils.commitEditor(editor);
    }

    /**
     * Overwrites local fields with the server's values without saving; callers must call
     * savePreferences. Pending flags, loginType and canPurchaseCount are not touched, and
     * sharedStreamLimit takes streamsUnused.
     */
    public AccountPrefs applyResponse(UserAccount response) {
        this.userId = response.userId;
        this.email = response.email;
        this.username = response.username;
        this.createdOn = response.createdAt;
        this.authToken = response.accessToken;
        this.accountLevel = response.accountLevel;
        this.accountDescription = response.accountDescription;
        this.accountPlanStore = response.accountPlanStore;
        this.streamLimit = response.streamsTotal;
        this.sharedStreamLimit = response.streamsUnused;
        this.streamsBase = response.streamsBase;
        this.streamsPurchased = response.streamsPurchased;
        this.streamsGifted = response.streamsGifted;
        this.subscriptionEnd = response.subscriptionEnd;
        this.uploadSize = response.uploadSize;
        this.storageUsed = response.storageUsed;
        this.storageLimit = response.storageLimit;
        this.isOrgAdmin = response.orgAdmin;
        this.orgId = response.orgId;
        this.orgName = response.orgName;
        this.allowedContentTypes = response.allowedContentTypes;
        this.allowedFileExtensions = response.allowedFileExtensions;
        return this;
    }

    /**
     * Runs on the calling thread with a client that refreshAccountInternal creates and closes.
     */
    static int refreshAccountSync(Context context) {
        return refreshAccountInternal(context, null);
    }

    /**
     * Returns 0 without any network call when context is null, no network is connected or the
     * stored account is not registered; otherwise it returns the status from getAccountInfo.
     * Status 1 applies the response and saves it, and every other status only logs. An injected
     * client is used as given and is not closed here.
     */
    private static int refreshAccountInternal(Context context, ApiClient injectClient) {
        int result = 0;
        if (context != null) {
            AccountPrefs fromPrefs = AccountPrefs.from(context);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null
                    && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()
                    && fromPrefs != null && fromPrefs.isRegistered()) {

                ApiClient client;
                if (injectClient == null) {
                    client = new LorreBexApiClient(context);
                } else {
                    client = injectClient;
                }

                try {
                    // The token comes from the freshly loaded preferences, not from any caller's
                    // instance.
                    client.setAuthToken(fromPrefs.authToken);
                    UserAccount response = new UserAccount();
                    result = client.getAccountInfo(null, null, response);
                    switch (result) {
                        case 1: // success
                            fromPrefs.applyResponse(response);
                            fromPrefs.savePreferences();
                            break;
                        case 2: // invalid token
                            Log.e(context.getString(R.string.app_name), "failed to refresh user account info (invalid token)");
                            break;
                        default:
                            Log.w(context.getString(R.string.app_name), "failed to refresh user account info: " + ApiClient.describe(result));
                            break;
                    }
                } finally {
                    if (injectClient == null) {
                        client.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * If we're on the main thread, we'll queue an AsyncTask and wait up to 60 seconds for it.
     * If we're off the main thread, we'll just do a normal sync run.
     */
    public static int refreshAccount(Context context) {
        int lastResult = 0;
        // Matching threads means the caller is on the main thread, where the network call cannot
        // run directly.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AccountRefreshTask task = new AccountRefreshTask(context);
            task.execute();
            try {
                // The main thread waits at most 60 seconds; a timeout, interruption or task
                // failure leaves the result at 0.
                lastResult = task.get(60, TimeUnit.SECONDS);
            } catch (Exception ignore) { /* swallow*/ }
        } else {
            lastResult = refreshAccountSync(context);
        }
        return lastResult;
    }
}
