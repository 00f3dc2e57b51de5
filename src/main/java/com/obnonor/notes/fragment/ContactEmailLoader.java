/*
 * Looks up a contact's email addresses in the background, then acts on the main thread according
 * to how many were found. With none it shows a toast, with one it appends that address to the
 * referrals fragment, and with more it opens a dialog listing them. The addresses build up in a
 * set shared by the background and post-execute steps. That set is never cleared, and an AsyncTask
 * runs only once.
 */
package com.obnonor.notes.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.obnonor.notes.R;

import java.util.HashSet;

class ContactEmailLoader extends AsyncTask<String, Void, Void> {
    final ReferralsFragment fragment;

    private Context context;
    /**
     * A HashSet, so duplicate addresses collapse and the order passed to the dialog is not
     * defined.
     */
    private HashSet<String> emails = new HashSet<String>();
    /**
     * No code here assigns it, so it keeps Java's default of 0, and that value is what the dialog
     * receives as stream_id.
     */
    private long streamId;

    public ContactEmailLoader(ReferralsFragment parent, Context context) {
        this.fragment = parent;
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        return queryEmails(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        chooseEmail(result);
    }

    protected Void queryEmails(String... params) {
        // Only the first argument is read; a null id skips the query and leaves the set empty,
        // which leads to the no-email toast.
        String contactId = params[0];

        if (contactId != null) {
            ContentResolver resolver = context.getContentResolver();
            // Selects the email rows whose contact id equals contactId, passed as a bound argument
            // rather than spliced into the SQL.
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " == ?", new String[]{contactId}, null);

            if (cursor != null) {
                // An empty cursor adds nothing; the cursor is closed in either case.
                if (cursor.moveToFirst()) {
                    int contactEmailColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
                    do {
                        emails.add(cursor.getString(contactEmailColumnIndex));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return null;
    }

    protected void chooseEmail(Void ignored) {
        if (emails.isEmpty()) {
            Toast.makeText(context, R.string.stream_invite_contact_no_email, Toast.LENGTH_LONG).show();
        } else if (emails.size() > 1) {
            String[] emailAddresses = new String[emails.size()];
            emails.toArray(emailAddresses);

            // The dialog gets the addresses and the stream id through its arguments bundle.
            CatchDialogFragment dialog = CatchDialogFragment.newInstance(15);
            dialog.getArguments().putLong("stream_id", streamId);
            dialog.getArguments().putStringArray("email_addresses", emailAddresses);
            // A failure to show the dialog, for example once the fragment has left its manager, is
            // dropped and nothing else happens.
            try {
                dialog.show(fragment.getFragmentManager(), "dialog");
            } catch (Exception e) {
                // Showing the dialog can fail; ignore it.
            }
        } else {
            // The set holds exactly one entry here, so the iterator's first element is the only
            // address.
            CharSequence email = emails.iterator().next();
            fragment.appendEmail(email);
        }
    }

}
