/*
 * Clicks the monthly Pro button on CatchBuyCompare twice, idling the main looper after each step
 * so the work the click posts runs. The first time there is no account: the test confirms the
 * dialog and checks which activity starts. Then it saves a registered free account, builds a new
 * screen that reads it, and checks that the click leaves no dialog, no started activity or
 * service, and no pending level.
 */
package com.lorrebex.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Upgrading on the plan comparison screen: without an account the buy button leads to
 * sign-in; signed in, the purchase goes through the billing stand-in, which ends it unbought, and
 * the account stays free with nothing pending and nothing sent for verification.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Test
	public void buyingProNeedsAnAccountAndEndsUnpaid() {
		Application app = RuntimeEnvironment.getApplication();
		CatchBuyCompare screen = Robolectric.buildActivity(CatchBuyCompare.class).setup().get();
		screen.findViewById(R.id.nova_buy_pro_button_monthly).performClick();
		// Lets the click's posted work show the dialog before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog signUp = ShadowAlertDialog.getLatestAlertDialog();
		signUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.lorrebex.signin.SignInActivity.action.SLIDESHOW", next.getAction());

		AccountPrefs account = AccountPrefs.from(app);
		// The login type and token are what make isRegistered true at the end of the test.
		account.loginType = "snaptic";
		account.authToken = "token-1";
		account.accountLevel = 0;
		account.savePreferences();
		// Clears the first dialog, so the null check below only sees a dialog this second click
		// could raise.
		ShadowAlertDialog.reset();
		// A new screen, since the first was built before the account existed.
		screen = Robolectric.buildActivity(CatchBuyCompare.class).setup().get();
		screen.findViewById(R.id.nova_buy_pro_button_monthly).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no sign-in asked", ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNull("nothing sent for verification", shadowOf(app).getNextStartedService());
		AccountPrefs after = AccountPrefs.from(app);
		assertTrue(after.isRegistered());
		// -1 is the pending level when nothing is waiting for verification.
		assertEquals(-1, after.accountLevelPending);
		assertTrue(after.isFreeLevel());
	}
}
