package com.lorrebex.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.account.AccountPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the signed-in user's invites from the server into invites, leaving out deleted ones.
 * invites stays null when not signed in or when the fetch fails.
 */
public class PendingInvitesTask extends AsyncTask<Void, Void, Void> {
	protected Context context;
	protected List invites;

	public PendingInvitesTask(Context ctx) {
		context = ctx.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		AccountPrefs account = AccountPrefs.from(context);
		if (account == null || !account.isRegistered()) {
			return null;
		}
		LorreBexApiClient client = new LorreBexApiClient(context);
		client.setAccessToken(account.authToken);
		List all = new ArrayList();
		int result = client.getInvites(0, -1, all);
		client.close();
		if (result == 1) {
			List pending = new ArrayList();
			for (Object o : all) {
				Invite invite = (Invite) o;
				if (invite.serverDeletedAt == null || "0".equals(invite.serverDeletedAt)) {
					pending.add(invite);
				}
			}
			invites = pending;
		}
		return null;
	}
}
