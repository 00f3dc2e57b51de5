package com.lorrebex.sync;

import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lorrebex.account.AccountPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Google sign-in: a token that arrives after the user has left the sign-in form is dropped
 * without signing in and without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	@Test
	public void tokenArrivingAfterTheFormWasLeftIsDropped() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment form = new Fragment();
		host.getSupportFragmentManager().beginTransaction().add(form, "sign-in").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		GoogleTokenTask fetch = new GoogleTokenTask(form, FormType.SignIn, null);
		// the user leaves the form while the account manager is still fetching the token
		host.getSupportFragmentManager().beginTransaction().remove(form).commit();
		host.getSupportFragmentManager().executePendingTransactions();

		fetch.onTokenResult("token");
		ShadowLooper.idleMainLooper();

		assertFalse(AccountPrefs.from(RuntimeEnvironment.getApplication()).isRegistered());
	}
}
