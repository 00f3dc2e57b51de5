/*
 * Collects every email address of a picked contact in the background, then acts on how many it
 * found. None shows a toast, one fills the people manager's email box, and several open a
 * selection dialog that carries the stream id and the addresses.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

import java.util.HashSet;

class LoadContactEmailsTask extends AsyncTask<String, Void, Void> {
	final PeopleManager manager;
	
	private Context context;
	private long streamId;
	/**
	 * Being a set, a contact with the same address stored twice counts as one address, so no
	 * selection dialog appears for it.
	 */
	private HashSet<String> emails = new HashSet<String>();
	
	public LoadContactEmailsTask(PeopleManager manager, Context context, long streamId) {
		super();
		this.manager = manager;
		this.context = context;
		this.streamId = streamId;
	}
	
	protected Void doInBackground(String... contactIds) {
		String contactId = contactIds[0];
		// A null contact id skips the query, which leaves emails empty, so the no-email toast is
		// shown.
		if (contactId != null) {
			Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " == ?",
					new String[] { contactId },
					null
					);
			if (c != null) {
				if (c.moveToFirst()) {
					int emailIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
					do {
						emails.add(c.getString(emailIndex));
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (emails.isEmpty()) {
			//tell user the selected person has no email address
			Toast.makeText(context, R.string.stream_invite_contact_no_email, Toast.LENGTH_LONG).show();
		}
		else if (emails.size() > 1) {
			String[] emailArray = new String[emails.size()];
			// For example, two distinct addresses give a two-element array; HashSet order is
			// undefined, so the dialog's order may vary.
			emails.toArray(emailArray);
			
			//pop selection dialog
			CatchDialogFragment cdf = CatchDialogFragment.newInstance(15);
			cdf.getArguments().putLong("stream_id", streamId);
			cdf.getArguments().putStringArray("email_addresses", emailArray);
			try {
				cdf.show(manager.getFragmentManager(), "dialog");
			}
			catch	(IllegalStateException e) {
				//skip the alert if this is called after onpause
			}
			catch	(NullPointerException e) {
				Crittercism.logHandledException(e);
			}
		}
		else {
			//put string into textbox
			manager.setEmailText((CharSequence) emails.iterator().next());
		}
	}
}
