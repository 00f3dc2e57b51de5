/*
 * Captures a note carrying one file attachment, and offers static helpers for attaching files sent
 * by other apps. The fragment reads the file Uri and MIME type from its arguments and finishes the
 * activity as cancelled if either is missing. It then shows the file name with a type icon and
 * saves through FileCaptureTask, either from the done item or at once under autosave. For incoming
 * intents, handleIncomingIntent works out a MIME type and extension and checks them with
 * isAttachable against the account's allowed lists. Only then does it start FileAttachmentSaveTask
 * behind a non-cancelable progress dialog.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FileCapture extends CaptureFragment {

	private TextView attachmentView;
	String mimeType;
	Uri dataUri;
	boolean isAudio;

	public static FileCapture newInstance() {
		FileCapture c = new FileCapture();
		c.setArguments(new Bundle());
		return c;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nova_file_capture_fragment, container, false);
		attachmentView = (TextView)view.findViewById(R.id.attachment);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLocationVisible(locationAvailable);
		setSpacesVisible(true);
		setTagsVisible(true);
		
		// Handle arguments.
		if (getArguments() == null
				|| !getArguments().containsKey("FileCapture.data") 
				|| !getArguments().containsKey("FileCapture.type")) {
			// Both keys are required: with either one missing the activity finishes as cancelled
			// and the attachment view below is never filled in.
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			return;
		}
		dataUri = (Uri) getArguments().getParcelable("FileCapture.data");
		mimeType = getArguments().getString("FileCapture.type");
		
		// Initial text, cursor and autosave apply only on first creation, so recreating the
		// fragment neither overwrites edited text nor submits a second time.
		if (savedInstanceState == null) {
			if (getArguments().containsKey("FileCapture.text")) {
				noteEditor.setText(getArguments().getString("FileCapture.text"));
				// -1 means no position was requested. A position past the end makes setSelection
				// throw, which is ignored, leaving the cursor where setText put it.
				int pos = getArguments().getInt("Capture.cursor_position", -1);
				if (pos > -1) {
					try {
						noteEditor.setSelection(pos);
					} catch (IndexOutOfBoundsException e) {}
				}
			}
			
			if (isAutosave()) {
				submit();
			}
		}
		
		// Update the UI.
		attachmentView.setText(dataUri.getLastPathSegment());
		attachmentView.setCompoundDrawablesWithIntrinsicBounds(0, iconForMimeType(mimeType), 0, 0);
	}
	/**
	 * Handle the various options for menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_item_done:	
				submit();
				if (this.getSherlockActivity() != null) {
					((InputMethodManager)this.getSherlockActivity().
							getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Whether any typing has occured on this fragment.
	 */
	@Override
	public boolean hasText() {
		return false;
	}

	/**
	 * Falls back to the unknown icon for a null or unlisted type. Audio is tested last, so isAudio
	 * becomes true only for types not matched above; "audio/mpeg" or "video/mp4" gives the audio
	 * icon and sets isAudio.
	 */
	private int iconForMimeType(String mimeType) {
		int icon = R.drawable.attachment_unknown;
		if (mimeType != null) {
			// PDF
			if (mimeType.equals("application/pdf")) {
				icon = R.drawable.attachment_pdf;
			} else if (mimeType.equals("application/rtf")
					|| mimeType.equals("text/rtf") 
					|| mimeType.equals("text/richtext")) {
				icon = R.drawable.attachment_rtf;
			} else if (mimeType.equals("text/csv")) {
				icon = R.drawable.attachment_csv;
			} 
			// MS Word
			else if (mimeType.equals("application/msword")
					|| mimeType.equals("application/vnd.ms-word")
						|| mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) { 
				icon = R.drawable.attachment_doc;
			}
			// MS Excel
			else if (mimeType.equals("application/msexcel") 
					|| mimeType.equals("application/vnd.ms-excel")
					|| mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				icon = R.drawable.attachment_xls;
			}
			// Powerpoint
			else if (mimeType.equals("application/mspowerpoint") 
					|| mimeType.equals("application/vnd.ms-powerpoint")
					|| mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				icon = R.drawable.attachment_ppt;
			}
			// Audio type
			else if (isAudioType(mimeType)) {
				isAudio = true;
				icon = R.drawable.attachment_audio;
			}
		}
		return icon;
	}
	
	protected void submit() {
		if (this.getActivity() == null) return;

		// Kept in the inherited task field, and the editor text is passed untrimmed.
		task = new FileCaptureTask(this, this.getActivity().getApplicationContext());
		
		((FileCaptureTask)task).execute(noteEditor.getText().toString());
		handler.sendEmptyMessage(0);
	}

	
	/**
	 * Built on the caller's context and already showing when returned, ready to hand to the save
	 * task.
	 */
	private static AlertDialog showProgressDialog(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).setTitle(null).setView(
				LayoutInflater.from(context).inflate(R.layout.attach_file_progress_bar, null)
				).create();
		dialog.show();
		return dialog;
	}
	
	public static void uploadFile(long noteId, Uri fileUri, String mimeType, 
			boolean isAudio, Context context) {
		if (context == null) return;
		AlertDialog dialog = showProgressDialog(context);
		new FileAttachmentSaveTask(context.getApplicationContext(), fileUri, mimeType, isAudio, dialog)
					.execute(noteId);
	}

	/**
	 * Performs file upload for the Intent sent by another application.
	 */
	public static boolean handleIncomingIntent(long noteId, Intent intent, Context context) {
		// Returns true when the intent is rejected up front or the file is uploaded, and false
		// only when the type is not attachable.
		boolean ignore = true;
		if (noteId <= -1 || intent == null || context == null || intent.getData() == null) {
			return ignore;
		}
		String mimeType = intent.getType();
		String extension = MimeTypeMap.getFileExtensionFromUrl(intent.getData().toString());
		
		// Check both extension and mimetype for allowed file upload type.
		if (mimeType == null || mimeType.length() == 0) {
			// Try to resolve the mimetype from the content resolver or the extension.
			if (intent.getScheme() != null && intent.getScheme().equals("content")) {
				// A content Uri gets its type from the resolver. Otherwise the Uri's extension is
				// mapped, so "report.pdf" gives "pdf" and then "application/pdf".
				mimeType = context.getContentResolver().getType(intent.getData());
			} else if(extension != null){
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		}
		// When the Uri has no extension, one is derived from the type, so a content Uri of type
		// "application/pdf" yields "pdf" and isAttachable can try both lists.
		if ((extension == null || extension.length() == 0) && mimeType != null) {
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		if (FileCapture.isAttachable(context, mimeType, extension)) {
			
			boolean isAudio = FileCapture.isAudioType(mimeType);
			FileCapture.uploadFile(noteId, intent.getData(), mimeType, isAudio, context);
		} else {
			ignore = false;
		}
		return ignore;
		
	}

	/** Checks account preferences to see whether the given mime or file extension
	 * can be attached.
	 */
	public static boolean isAttachable(Context context, String mimeType,
									String extension) {
		// && binds tighter than ||, so this returns false when the context is missing or when type
		// and extension are both null.
		if (context == null || mimeType == null && extension == null) {
			return false;
		}
		AccountPrefs prefs  = AccountPrefs.from(context);
		boolean allowed = false;
		
		// Check extension first, if it exists.
		if (extension != null && prefs.allowedFileExtensions != null) {
			try {
				JSONArray jray = new JSONArray(prefs.allowedFileExtensions);
				if (jray != null) {
					String ext;
					for (int x = 0; x < jray.length(); x++) {
						ext = jray.getString(x);
						// Remove leading '.'
						if (ext.startsWith(".") && ext.length() > 1) {
							ext = ext.substring(1);
						}
						if (extension.equalsIgnoreCase(ext)) {
							allowed = true;
							break;
						}
					}
				}
			} catch (JSONException e) {
				// Malformed JSON is reported and leaves allowed false, so the content-type list is
				// still checked.
				Crittercism.a(e);
			}
		}
		
		// Not allowed by File extension? Check content types.
		if (!allowed&& mimeType != null && prefs.allowedContentTypes != null) {
			try {
				JSONArray jray = new JSONArray(prefs.allowedContentTypes);
				if (jray != null) {
					for (int x = 0; x < jray.length(); x++) {
						String type = jray.getString(x);
						// "video/*" stands for every video type
						if (mimeType.equalsIgnoreCase(type) || type.endsWith("/*")
								&& mimeType.regionMatches(true, 0, type, 0, type.length() - 1)) {
							allowed = true;
							break;
						}
					}
				}
			} catch (JSONException e) {
				Crittercism.a(e);
			}
		}
		
		return allowed;
	}

	/**
	 * Treats application/ogg and every audio/ and video/ type as audio, and null as not audio.
	 */
	public static boolean isAudioType(String mimeType) {
		return mimeType != null
				&& (mimeType.equals("application/ogg")
				|| mimeType.startsWith("audio/")
				|| mimeType.startsWith("video/")); 
	}

}
