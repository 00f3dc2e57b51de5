package com.lorrebex.sync;

import android.accounts.Account;

/**
 * Gives the Google accounts on the device and remembers the one that is asking for access.
 */
public interface AccountProvider {
	Account[] getAccounts();

	void selectAccount(String accountName);
}
