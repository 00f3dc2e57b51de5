/*
 * Keeps an account record in a private SharedPreferences file and mirrors it in public fields. The
 * constructor fills the fields through reload(); callers edit the fields directly, and save()
 * writes back only the keys whose stored value differs, committing synchronously. Queries such as
 * isSignedIn and isMine read only the in-memory fields, so an instance goes stale once another
 * instance saves, which is why getInstance builds a fresh object each time. migrate() copies a
 * signed-in legacy record into the current file and sets flags in the default preferences. When
 * signed in with an active network, it also starts a background thread that fetches account info
 * and saves it through this same instance.
 */
package com.lorrebex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;
import com.obnonor.notes.R;

/**
 * Enumerates and manages Catch Account details.
 *
 * This is not a singleton, so make sure you
 * reinstantiate this whenever you modify account settings
 */
public class CatchAccountPrefs {

	/**
	 * Opens both the account file and the default preferences, and is handed to the API client in
	 * migrate().
	 */
	private Context mContext;
	/**
	 * Backing store for every reload() and save(); it is opened once per instance.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Initialize a CatchAccount management interface
	 */
	public CatchAccountPrefs(Context context) {
		mContext = context;
		// reload() must follow, or the string fields stay null and isSignedIn would throw on
		// loginType.equals.
		prefs = mContext.getSharedPreferences(CatchAccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
	    reload();
	}
	
	/**
	 * Returns a new instance representing the current preferences. Note that it is
	 * necessary to establish a new instance to update the state representation
	 */
	public static CatchAccountPrefs getInstance(Context context) {
        // Always a new object, so its fields reflect the file at call time; instances share no
        // in-memory state.
        return new CatchAccountPrefs(context);
    }
    
	/**
	 * Fancy way of dumping the accounts settings for easy printing
	 */
	@Override
	public String toString() {
	    // Builds one space-separated line of key=value pairs, quoting only email and username.
	    return "email=\"" +  email + "\" " + 
			    "userid=" + userId + " " + 
			    "username=\"" + userName + "\" " + 				
			    "created_on=" + createdOn + " " +
			    "auth_token=" + authToken + " " +
			    "accountLevel=" + accountLevel + " " + 
			    "accountDescription=" + accountDescription + " " +
			    "periodLimit=" + periodLimit + " " +
			    "periodUsage=" + periodUsage + " " +
			    "periodStart=" + periodStart + " " + 
			    "periodEnd=" + periodEnd + " " +
			    "subscriptionEnd=" + subscriptionEnd + " " + 
			    "logintype=" + loginType; 
	}	
		
    /**
     * Overwrites every field from the file, using the DEFAULT_* value for any absent key. On a
     * fresh install this gives userId -1, loginType "none" and authToken "". Returns this so a
     * call can be chained.
     */
    public CatchAccountPrefs reload() {
	    email = prefs.getString(CatchAccountPrefs.KEY_EMAIL, DEFAULT_EMAIL);
	    userId = prefs.getLong(CatchAccountPrefs.KEY_USER_ID, DEFAULT_USER_ID);
	    userName = prefs.getString(CatchAccountPrefs.KEY_USERNAME, DEFAULT_USERNAME);
	    createdOn = prefs.getLong(CatchAccountPrefs.KEY_CREATED_ON, DEFAULT_CREATED_ON);
		authToken = prefs.getString(CatchAccountPrefs.KEY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN);
		loginType = prefs.getString(CatchAccountPrefs.KEY_LOGINTYPE, DEFAULT_LOGINTYPE);
		periodLimit = prefs.getLong(CatchAccountPrefs.KEY_PERIOD_LIMIT, DEFAULT_PERIOD_LIMIT);
		periodUsage = prefs.getLong(CatchAccountPrefs.KEY_PERIOD_USAGE, DEFAULT_PERIOD_USAGE);
		periodStart = prefs.getLong(CatchAccountPrefs.KEY_PERIOD_START, DEFAULT_PERIOD_START);
		periodEnd = prefs.getLong(CatchAccountPrefs.KEY_PERIOD_END, DEFAULT_PERIOD_END);
		subscriptionEnd = prefs.getLong(CatchAccountPrefs.KEY_SUBSCRIPTION_END, DEFAULT_SUBSCRIPTION_END);
		accountLevel = prefs.getInt(CatchAccountPrefs.KEY_ACCOUNT_LEVEL, DEFAULT_ACCOUNT_LEVEL);
		accountDescription = prefs.getString(CatchAccountPrefs.KEY_ACCOUNT_DESCRIPTION, DEFAULT_ACCOUNT_DESCRIPTION);
        return this;
    }
    
	/**
	 * Queues a put only for fields that differ from the stored value, so unchanged keys are not
	 * rewritten. For example, if only periodUsage went from 3 to 4, the editor holds one putLong.
	 */
	public CatchAccountPrefs save() {		
		SharedPreferences.Editor ed = prefs.edit();
		// The stored string is the receiver of equals, so the comparison is made on the non-null
		// value getString returns.
		if(!prefs.getString(CatchAccountPrefs.KEY_EMAIL, DEFAULT_EMAIL).equals(email)) {
			ed.putString(CatchAccountPrefs.KEY_EMAIL, email);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_USER_ID, DEFAULT_USER_ID) != userId) {
			ed.putLong(CatchAccountPrefs.KEY_USER_ID, userId);
		}
		if(!prefs.getString(CatchAccountPrefs.KEY_USERNAME, DEFAULT_USERNAME).equals(userName)) {
			ed.putString(CatchAccountPrefs.KEY_USERNAME, userName);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_CREATED_ON, -1L) != createdOn) {
			ed.putLong(CatchAccountPrefs.KEY_CREATED_ON, createdOn);
		}
		if(!prefs.getString(CatchAccountPrefs.KEY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN).equals(authToken)) {
			ed.putString(CatchAccountPrefs.KEY_AUTH_TOKEN, authToken);
		}	
		if(!prefs.getString(CatchAccountPrefs.KEY_LOGINTYPE, "").equals(loginType)) {
			ed.putString(CatchAccountPrefs.KEY_LOGINTYPE, loginType);
		}	
		if(prefs.getLong(CatchAccountPrefs.KEY_PERIOD_LIMIT, DEFAULT_PERIOD_LIMIT) != periodLimit) {
			ed.putLong(CatchAccountPrefs.KEY_PERIOD_LIMIT, periodLimit);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_PERIOD_USAGE, DEFAULT_PERIOD_USAGE) != periodUsage) {
			ed.putLong(CatchAccountPrefs.KEY_PERIOD_USAGE, periodUsage);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_PERIOD_START, -1L) != periodStart) {
			ed.putLong(CatchAccountPrefs.KEY_PERIOD_START, periodStart);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_PERIOD_END, -1L) != periodEnd) {
			ed.putLong(CatchAccountPrefs.KEY_PERIOD_END, periodEnd);
		}
		if(prefs.getLong(CatchAccountPrefs.KEY_SUBSCRIPTION_END, -1L) != subscriptionEnd) {
			ed.putLong(CatchAccountPrefs.KEY_SUBSCRIPTION_END, subscriptionEnd);
		}
		if(prefs.getInt(CatchAccountPrefs.KEY_ACCOUNT_LEVEL, DEFAULT_ACCOUNT_LEVEL) != accountLevel) {
			ed.putInt(CatchAccountPrefs.KEY_ACCOUNT_LEVEL, accountLevel);
		}
		if(!prefs.getString(CatchAccountPrefs.KEY_ACCOUNT_DESCRIPTION, DEFAULT_ACCOUNT_DESCRIPTION).equals(accountDescription)) {
			ed.putString(CatchAccountPrefs.KEY_ACCOUNT_DESCRIPTION, accountDescription);
		}
		// commit() writes synchronously on the calling thread, so an instance created afterwards
		// reads the new values.
		ed.commit();
		return this;
	}
    
	/**
	 * Returns every field to its default and persists the result, leaving a signed-out record:
	 * loginType "none" and an empty token.
	 */
	public CatchAccountPrefs reset() {
	    email = CatchAccountPrefs.DEFAULT_EMAIL;
	    userId = CatchAccountPrefs.DEFAULT_USER_ID;
	    userName = CatchAccountPrefs.DEFAULT_USERNAME;
	    createdOn = CatchAccountPrefs.DEFAULT_CREATED_ON;
		authToken = CatchAccountPrefs.DEFAULT_AUTH_TOKEN;
		loginType = CatchAccountPrefs.DEFAULT_LOGINTYPE;
		periodLimit = CatchAccountPrefs.DEFAULT_PERIOD_LIMIT;
		periodUsage = CatchAccountPrefs.DEFAULT_PERIOD_USAGE;
		periodStart = CatchAccountPrefs.DEFAULT_PERIOD_START;
		periodEnd = CatchAccountPrefs.DEFAULT_PERIOD_END;
		subscriptionEnd = CatchAccountPrefs.DEFAULT_SUBSCRIPTION_END;
		accountLevel = CatchAccountPrefs.DEFAULT_ACCOUNT_LEVEL;
		accountDescription = CatchAccountPrefs.DEFAULT_ACCOUNT_DESCRIPTION;
        return save();
	}
    
	//
	// Queries
	//
	
	public boolean isSignedIn() {
	    // Needs both a login type other than "none" and a non-empty token; for example, "google"
	    // with token "" gives false. Unlike hasAuthToken, this throws if either field is null.
	    return !loginType.equals(CatchAccountPrefs.LOGINTYPE_NONE) && authToken.length() > 0;
	}
	
	public boolean hasAuthToken() {
		// Checks only the token, tolerating null, and ignores the login type.
		return authToken != null && authToken.length() > 0;
	}
	
	/**
	 * Forgets the token and saves.
	 */
	public void clearAuthToken() {
		// The login type is kept, but the empty token alone makes isSignedIn false once saved.
		authToken = CatchAccountPrefs.DEFAULT_AUTH_TOKEN;
		save();
	}
	
	/**
	 * Tests in order: the exact string "Me" always matches; when a login type is set, the text is
	 * compared case-insensitively with userName; otherwise it is compared with the last username
	 * kept in the default preferences. A null text gives false.
	 */
	public boolean isMine(String text) {
		boolean isMine = false;
		if ("Me".equals(text)) {
			isMine = true;
		} else if (!loginType.equals(CatchAccountPrefs.LOGINTYPE_NONE) && userName.equalsIgnoreCase(text)) {
			isMine = true;
		} else if (loginType.equals(CatchAccountPrefs.LOGINTYPE_NONE)) {
			// This local variable hides the field and reads the app's default preferences, not the
			// account file.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String lastUserName = prefs.getString("preferences_last_username", "");
			if (lastUserName.equalsIgnoreCase(text)) {
				isMine = true;
			}
		}
		return isMine;
	}
	
	public boolean isCatchFree() {
	    // Uses <= so the default level -1, meaning no level stored, also counts as free, as does
	    // 0.
	    return accountLevel <= CatchAccountPrefs.CATCH_ACCOUNT_LEVEL_FREE; 
	}
	
	public boolean isCatchPro() {
	    // Only level 1 counts; a level such as 2 makes both this and isCatchFree false.
	    return accountLevel == CatchAccountPrefs.CATCH_ACCOUNT_LEVEL_PRO;
	}
	
	/**
	 * Upgrade from old account prefs. Make sure that you dont migrate in a scenario where old or
	 * new prefs ARE NOT in fact up to date. User may have created their new prefs after migration,
	 * and we don't want to destroy those.
	 * 
	 * Will also refresh the catch info settings from cloud if connected
	 */
	public void migrate() {
		SharedPreferences oldPrefs = mContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE);	
		// A missing legacy login type reads as "loggedout", which skips the copy below.
		String oldLoginType = oldPrefs.getString(CatchAccountPrefs.LEGACY_KEY_LOGINTYPE, CatchAccountPrefs.LEGACY_LOGINTYPE_NONE);
		
		// migrate legacy settings if the user was signed in
		if (oldLoginType.equals(CatchAccountPrefs.LEGACY_LOGINTYPE_3B) || oldLoginType.equals(CatchAccountPrefs.LEGACY_LOGINTYPE_GOOGLE)) {
			this.email = oldPrefs.getString(CatchAccountPrefs.LEGACY_KEY_EMAIL, "");
			// A missing id falls back to -1, matching DEFAULT_USER_ID.
			this.userId = oldPrefs.getLong(CatchAccountPrefs.KEY_USER_ID, -1);
			this.userName = oldPrefs.getString(CatchAccountPrefs.LEGACY_KEY_USERNAME, "");
			// The legacy cookie becomes the current auth token.
			this.authToken = oldPrefs.getString(CatchAccountPrefs.LEGACY_KEY_COOKIE, "");
			
			// map legacy logintypes to current login types
			if (oldLoginType.equals(CatchAccountPrefs.LEGACY_LOGINTYPE_3B)) {
			    this.loginType = CatchAccountPrefs.LOGINTYPE_CATCH;
			} else {
			    this.loginType = CatchAccountPrefs.LOGINTYPE_GOOGLE;
			}
			// Writes only what differs from the new file.
			this.save();
		}

		// Save a migration flag in our setting prefs so we dont try this again
		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = defaultPrefs.edit();
		ed.putBoolean(CatchAccountPrefs.KEY_ACCOUNT_PREFS_MIGRATED, true);
		
		// Update the account info if the user is logged in & online
		if(!isSignedIn()) {
			// With nothing to fetch, the refresh is marked done at once.
			ed.putBoolean(CatchAccountPrefs.KEY_ACCOUNT_INFO_REFRESHED, true);
		} else {
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// With no active network, neither a thread nor the refreshed flag is started or
				// written here.
				if (ni != null) {
					// The network call runs off the calling thread; migrate returns without
					// waiting, and the thread later writes this instance's fields.
					Thread refresh = new Thread() {
						@Override
						public void run() {
							super.run();
							final LorreBexApiClient catchAPI = new LorreBexApiClient(mContext);
							try {
								final UserAccount catchAccount = new UserAccount();
								catchAPI.setAccessToken(authToken);
								// Only result 1 is handled; any other code leaves the fields and
								// the refreshed flag unchanged.
								int err = catchAPI.getAccountInfo(null, null, catchAccount);
								switch (err) {
									case 1: // success
										
										userId = catchAccount.userId;
										email = catchAccount.email;
										userName = catchAccount.username;
										createdOn = catchAccount.createdAt;
										// The token is replaced by the one the server returns.
										authToken = catchAccount.accessToken;	
										save();
										
										// Uses its own editor, since the outer one is committed
										// independently on the calling thread.
										SharedPreferences.Editor ed = defaultPrefs.edit();
										ed.putBoolean(CatchAccountPrefs.KEY_ACCOUNT_INFO_REFRESHED, true);
										ed.commit();
										
										break;
								}
							} catch (Exception api_e) {
								// Any exception is logged under the app name tag, and the
								// refreshed flag stays unset.
								Log.e(mContext.getString(R.string.app_name), "caught an exception migrating account prefs", api_e);
							}				
							// Sits outside the try, so it runs after success, after other result
							// codes and after a caught exception.
							catchAPI.close();																
						}
					};
					refresh.start();
				}
			}
		}
		// Commits the migrated flag, plus the refreshed flag when signed out, whatever the thread
		// is doing.
		ed.commit(); // need to save that prefs table
	}

	/**
	 * File name passed to getSharedPreferences in the constructor.
	 */
	public static final String PREFS_NAME = "SnapticAccountPreferences";

	/**
	 * Keys for usage-period data; save() stores each as a long, except that the level is an int
	 * and the description a string.
	 */
	public static final String KEY_PERIOD_LIMIT = "com.snaptic.account.AccountPreferences.MONTHLY_LIMIT"; // XXX: Period Limit				
	public static final String KEY_PERIOD_USAGE = "com.snaptic.account.AccountPreferences.MONTH_USAGE"; //  XXX: Period Usage
	public static final String KEY_PERIOD_START = "com.snaptic.account.AccountPreferences.PERIOD_START"; // XXX: When our app thinks we started a period
	public static final String KEY_PERIOD_END = "com.snaptic.account.AccountPreferences.PERIOD_END";	// XXX: When our app thinks we ended a period
	public static final String KEY_SUBSCRIPTION_END = "com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END"; // XXX: Subscription Term
	public static final String KEY_ACCOUNT_LEVEL = "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL"; // XXX: What the server says our level is
	public static final String KEY_ACCOUNT_DESCRIPTION = "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION"; // XXX: What the server says our account description is

	public static final String KEY_AUTH_TOKEN = "com.snaptic.account.AccountPreferences.AUTH_TOKEN";
	public static final String KEY_EMAIL = "com.snaptic.account.AccountPreferences.EMAIL";
	public static final String KEY_USER_ID = "com.snaptic.account.AccountPreferences.USER_ID";
	public static final String KEY_CREATED_ON = "com.snaptic.account.AccountPreferences.CREATED_ON";
	public static final String KEY_USERNAME = "com.snaptic.account.AccountPreferences.USERNAME";
	public static final String KEY_LOGINTYPE = "com.snaptic.account.AccountPreferences.LOGINTYPE";

	/**
	 * These are the values stored under KEY_LOGINTYPE; "none" is also the default.
	 */
	public static final String LOGINTYPE_NONE = "none";
	public static final String LOGINTYPE_CATCH = "snaptic";
	public static final String LOGINTYPE_GOOGLE = "google";

	/**
	 * These defaults serve reload() for absent keys, reset() and most comparisons in save().
	 */
	public static final String DEFAULT_AUTH_TOKEN = "";
	public static final String DEFAULT_EMAIL = "";
	public static final String DEFAULT_USERNAME = "";
	public static final String DEFAULT_ACCOUNT_DESCRIPTION = "";

	/**
	 * A value of -1 marks an id, limit or usage that was never stored.
	 */
	public static final long DEFAULT_USER_ID = -1;
	public static final long DEFAULT_CREATED_ON = 0;
	public static final long DEFAULT_PERIOD_START = 0;
	public static final long DEFAULT_PERIOD_END = 0;
	public static final long DEFAULT_SUBSCRIPTION_END = 0;
	public static final long DEFAULT_PERIOD_LIMIT = -1;
	public static final long DEFAULT_PERIOD_USAGE = -1;
	public static final int DEFAULT_ACCOUNT_LEVEL = -1;
	
	public static final String DEFAULT_LOGINTYPE = LOGINTYPE_NONE;
	
	/**
	 * Levels tested by isCatchFree and isCatchPro.
	 */
	public static final int CATCH_ACCOUNT_LEVEL_FREE = 0;
	public static final int CATCH_ACCOUNT_LEVEL_PRO = 1;
		
	/**
	 * These two flags live in the default preferences, not in PREFS_NAME.
	 */
	public static final String KEY_ACCOUNT_INFO_REFRESHED = "ACCOUNT_INFO_REFRESHED";	// stored in the DEFAULT prefs file
	public static final String KEY_ACCOUNT_PREFS_MIGRATED = "ACCOUNT_PREFS_MIGRATED"; // stored in the DEFAULT prefs file
	
	// Legacy account prefs, read by migrate()
	private static final String LEGACY_PREFS_NAME = "BananaAccountPreferences";
	/**
	 * Read only by migrate() from the legacy file.
	 */
	private static final String LEGACY_KEY_LOGINTYPE = "logintype";
	private static final String LEGACY_KEY_EMAIL = "email";
	private static final String LEGACY_KEY_USERNAME = "username";
	private static final String LEGACY_KEY_COOKIE = "cookie";
	private static final String LEGACY_LOGINTYPE_3B = "3banana";
	private static final String LEGACY_LOGINTYPE_GOOGLE = "google";
	private static final String LEGACY_LOGINTYPE_NONE = "loggedout";

	/**
	 * Public, mutable and held only in memory until save() is called.
	 */
	public String email;
    public long userId;
    public String userName;
    public long createdOn;
	public String authToken;
	public String loginType;

	public long periodLimit;
	public long periodUsage;
	public long periodStart;
	public long periodEnd;
	public long subscriptionEnd;
	
	public int accountLevel;
	public String accountDescription;
}
