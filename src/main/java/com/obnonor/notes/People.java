package com.obnonor.notes;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.security.PasscodeProtectedActivity;
import com.obnonor.notes.fragment.ContactSelectionListener;
import com.obnonor.notes.fragment.PeopleCallback;
import com.obnonor.notes.fragment.PeopleManager;

/**
 * The people of a space or a shared checklist (com.lorrebex.nova.People.action.MANAGE): it hosts
 * PeopleManager, which reads the space and checklist extras of this screen's intent, and hears
 * back from its invite tasks (PeopleCallback): a sent invite clears the address field. The address
 * picked among a contact's addresses goes into that field (ContactSelectionListener).
 */
public class People extends PasscodeProtectedActivity implements PeopleCallback, ContactSelectionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onComplete() {
		((PeopleManager) getSupportFragmentManager().findFragmentById(R.id.people_fragment)).setEmailText("");
	}

	@Override
	public void onError(String errorMessage) {
	}

	@Override
	public void onEmailSelected(String email) {
		((PeopleManager) getSupportFragmentManager().findFragmentById(R.id.people_fragment)).setEmailText(email);
	}
}
