package com.lorrebex.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The paid checks: an account is free unless the server says otherwise, and a purchase still being
 * verified counts only until its time is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaidChecksTest {

	private static final String PENDING_EXPIRY = "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL_PENDING_EXPIRY";

	@Test
	public void pendingPurchaseCountsOnlyUntilItExpires() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AccountPrefs.from(app).isFreeLevel());

		AccountPrefs fromServer = AccountPrefs.from(app);
		fromServer.accountLevel = 0;
		fromServer.savePreferences();
		AccountPrefs buying = AccountPrefs.from(app);
		buying.accountLevelPending = 1;
		buying.savePreferences();
		assertFalse(AccountPrefs.from(app).isFreeLevel());

		// fifteen days on, the purchase was never confirmed by the server
		app.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE).edit()
				.putLong(PENDING_EXPIRY, System.currentTimeMillis() - 1).commit();
		assertTrue(AccountPrefs.from(app).isFreeLevel());
	}
}
