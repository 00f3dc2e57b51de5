package com.obnonor.notes;

import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.notes.fragment.ContactSelectionListener;
import com.obnonor.notes.fragment.ReferralsFragment;
import com.obnonor.notes.preferences.NotePreferencesController;

/**
 * The referrals screen (also com.obnonor.notes.Referrals.action.SEND_REFERRALS): it hosts
 * ReferralsFragment, where the user invites friends by e-mail, and adds to its addresses the one
 * picked among a contact's addresses (ContactSelectionListener).
 */
public class Referrals extends SherlockFragmentActivity implements ContactSelectionListener {

	public static final String ACTION_SEND_REFERRALS = "com.obnonor.notes.Referrals.action.SEND_REFERRALS";

	/** The notes server's page that explains referrals; set when the screen opens. */
	public static Uri referralUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		referralUri = Uri.parse(NotePreferencesController.getServerUrl(this) + "/referrals");
		setContentView(R.layout.referrals);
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
	public void onEmailSelected(String email) {
		((ReferralsFragment) getSupportFragmentManager().findFragmentById(R.id.referrals_fragment)).appendEmail(email);
	}
}
