/*
 * Loads pending invites through the inherited task, then, once it finishes, hands them to the
 * people manager and has it rebuild its pending contributors.
 */
package com.obnonor.notes.fragment;

import android.content.Context;

import com.lorrebex.api.PendingInvitesTask;

class ContributorLoadTask extends PendingInvitesTask {
	final PeopleManager manager;
	
	public ContributorLoadTask(PeopleManager manager, Context context) {
		super(context);
		this.manager = manager;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		manager.invites = invites;
		manager.populatePendingContributors();
	}
}
