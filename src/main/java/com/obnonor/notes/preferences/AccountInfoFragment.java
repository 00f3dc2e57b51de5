/*
 * Multi-pane counterpart of the account-info screen: it loads account_info and hands an
 * AccountInfoPreferences controller to setController, which registers it with the host activity
 * and runs its onCreate.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.obnonor.notes.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountInfoFragment extends PreferencesHostFragment {
	AccountInfoPreferences accountController;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add preferences
		addPreferencesFromResource(R.xml.account_info);

		// add account controller
		accountController = new AccountInfoPreferences(getActivity(), this);

		// set controller
		setController(accountController);
	}
}
