/*
 * Lets the user gather comma-separated email addresses, by typing them or by picking contacts, and
 * send referral invitations for them. onCreateView wires the views and chooses heading and footer
 * text from the account level. onActivityCreated then either restores the address field and gift
 * count from saved state, or shows the stored count and starts a ReferralCountTask. A contact pick
 * returns through onActivityResult, which hands the contact's path segment to ContactEmailLoader,
 * and appendEmail adds an address to the field. The send button validates the list, leaves only
 * invalid entries in the field and passes the valid ones to ReferralSender.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.R;
import com.obnonor.notes.Referrals;
import com.obnonor.notes.Web;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferralsFragment extends SherlockFragment implements View.OnClickListener {

	private final Pattern emailPattern = Pattern.compile("^[^@ ]+@([^@. ]+\\.)*[^@. ]+$");

	private TextView faqLink;
	TextView rewardCount;
	private ImageButton pickContactButton;
	ImageButton sendButton;

	private EditText emailsField;

	ProgressBar progress;

	MPWrapper metrics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.referrals_fragment, container, false);
		emailsField = (EditText) (view.findViewById(R.id.enter_emails));
		sendButton = (ImageButton) view.findViewById(R.id.send_referrals);
		progress = (ProgressBar) view.findViewById(R.id.send_progress);
		pickContactButton = (ImageButton) view.findViewById(R.id.pick_contact);
		rewardCount = (TextView) view.findViewById(R.id.referrals_reward_spaces_earned);
		faqLink = (TextView) view.findViewById(R.id.referrals_faq);

		Context context = inflater.getContext();
		TextView heading = (TextView) view.findViewById(R.id.referrals_heading);
		TextView footer = (TextView) view.findViewById(R.id.referrals_footer);
		AccountPrefs accountPrefs = AccountPrefs.from(context);
		int accountType = accountPrefs.accountLevel;
		// A pending level of 1 or more overrides the current one. For example, level 0 with
		// pending level 2 gives the team heading and footer, and any level of 2 or above falls to
		// the team footer.
		if (accountPrefs.accountLevelPending >= 1) {
			accountType = accountPrefs.accountLevelPending;
		}
		if (accountType >= 2) {
			heading.setText(R.string.referrals_heading_team);
		} else {
			heading.setText(R.string.referrals_heading);
		}
		switch (accountType) {
		case 0:
			footer.setText(R.string.referrals_free);
			break;
		case 1:
			footer.setText(R.string.referrals_pro);
			break;
		default:
			footer.setText(R.string.referrals_team);
			break;
		}

		sendButton.setOnClickListener(this);
		pickContactButton.setOnClickListener(this);
		faqLink.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		metrics = MPWrapper.getInstance(getActivity());
		// Restoring the saved texts avoids starting another count task after the fragment is
		// recreated.
		if (savedInstanceState != null) {
			emailsField.setText(savedInstanceState.getString("Addresses"));
			rewardCount.setText(savedInstanceState.getString("GiftedCount"));
		} else {
			AccountPrefs ap = AccountPrefs.from(getActivity());
			rewardCount.setText(Integer.toString(ap.streamsGifted));

			ReferralCountTask task = new ReferralCountTask(this, getActivity());
			task.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("Addresses", emailsField.getText().toString());
		outState.putString("GiftedCount", rewardCount.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (metrics != null) {
			metrics.flush();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 0 is the one the contact picker uses in onClick.
		case 0:
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				// The last path segment of the picked contact URI is the value passed on to
				// ContactEmailLoader.
				String path = data.getData().getLastPathSegment();
				if (path != null && getActivity() != null) {
					ContactEmailLoader task = new ContactEmailLoader(this, getActivity());
					task.execute(path);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null && v.getContext() != null) {
			Context context = v.getContext();
			if (v == pickContactButton) {
				Intent picker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				picker.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				try {
					startActivityForResult(picker, 0);
					if (metrics != null) {
						metrics.enqueueEvent("Referrals - Contact Picker Clicked", null);
					}
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.toast_no_activity_found, Toast.LENGTH_SHORT).show();
				}
			} else if (v == sendButton) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailsField.getWindowToken(), 0);

				if (emailsField.length() > 0) {

					ConnectivityManager connManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Sending is stopped only when a ConnectivityManager exists and reports no
					// connected network. Without a manager, the send goes ahead.
					if (connManager != null
							&& (connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo()
									.isConnected())) {
						Toast.makeText(context, R.string.toast_referrals_no_network, Toast.LENGTH_SHORT).show();
						return;
					}

					String[] addresses = emailsField.getText().toString().split(",");
					ArrayList<String> emails = new ArrayList<String>();
					ArrayList<String> badEmails = new ArrayList<String>();

					for (String addr : addresses) {
						// trim whitespace
						addr = addr.trim();
						if (addr.length() != 0) {
							final Matcher matcher = emailPattern.matcher(addr);
							if (matcher.matches()) {
								emails.add(addr);
							} else {
								badEmails.add(addr);
							}
						}
					}

					// Invalid entries are written back so the user can correct them, while valid
					// ones are removed from the field.
					if (badEmails.size() > 0) {
						StringBuffer b = new StringBuffer();
						for (String s : badEmails) {
							b.append(s);
							b.append(",");
						}
						// Drops the comma added after the last entry, so bad entries foo and bar
						// give "foo,bar".
						b.delete(b.length() - ",".length(), b.length());
						emailsField.setText(b.toString());
						if (emailsField.hasFocus()) {
							emailsField.setSelection(emailsField.length());
						}
					} else {
						emailsField.setText(null);
					}

					// The last argument tells the sender whether invalid entries were left in the
					// field.
					ReferralSender task = new ReferralSender(this, context, emails, badEmails.size() > 0);
					task.execute();
					if (metrics != null) {
						metrics.enqueueEvent("Referrals - Send Clicked", null);
					}
				} else {
					Toast.makeText(context, R.string.toast_no_addresses_entered, Toast.LENGTH_SHORT).show();
				}
			} else if (v == faqLink) {
				// The FAQ page opens in the Web activity, with the referral URI as data and the
				// FAQ string as its title.
				Intent view = new Intent(null, Referrals.referralUri, context, Web.class);
				view.putExtra("Web.Title", getString(R.string.referrals_faq));
				startActivity(view);
				if (metrics != null) {
					metrics.enqueueEvent("Referrals - FAQ Clicked", null);
				}
			}
		}
	}

	public void appendEmail(CharSequence email) {
		if (emailsField.length() > 0) {
			if (!emailsField.getText().toString().trim().endsWith(",".trim())) {
				emailsField.append(",");
			}
			emailsField.append(email);
		} else {
			emailsField.setText(email);
		}
		if (emailsField.hasFocus()) {
			emailsField.setSelection(emailsField.length());
		}
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is shown when an address was added and hidden otherwise.
			if (email != null && email.length() > 0) {
				imm.showSoftInput(emailsField, InputMethodManager.SHOW_IMPLICIT);
			} else {
				imm.hideSoftInputFromWindow(emailsField.getWindowToken(), 0);

			}
		}
	}

}
