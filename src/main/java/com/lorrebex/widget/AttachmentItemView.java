package com.lorrebex.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.notes.CacheCopier;
import com.obnonor.notes.R;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * Info display for attachments
 */
public class AttachmentItemView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Columns requested when an attachment row is loaded for this view.
	 */
	static final String[] ATTACHMENT_PROJECTION = {
		"media_original",
		"media_mime_type",
		"filename",
		"media_size"
	};

	private String trackingCategory;
	
	// attachment data
	String filePath;
	String mimeType;
	private long attachmentId;
	
	// user option to display generic doc icon
	private boolean forceGenericIcon;
	
	// subviews
	private LayoutInflater inflater;
	View itemView;
	ImageView icon;
	TextView description;
	TextView info;
	
	// used for finding external media on file system
	private String externalMediaDir;
	
	public AttachmentItemView(Context context) {
		super(context);
		initViews();
	}
	
	private void initViews() {
		this.setGravity(Gravity.CENTER);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added with addView, so layout_ attributes on the
		// layout's root element are not applied.
		itemView = inflater.inflate(R.layout.nova_attachment_item, null);
		icon = (ImageView) itemView.findViewById(R.id.media_icon);
		description = (TextView) itemView.findViewById(R.id.media_description);
		info = (TextView) itemView.findViewById(R.id.media_info);
		addView(itemView);
		
		// make entire view clickable
		itemView.setOnClickListener(this);
		// The child views get the same listener, so a tap anywhere on the item opens the
		// attachment.
		icon.setOnClickListener(this);
		description.setOnClickListener(this);
		info.setOnClickListener(this);
		
		// ContainerWidthListener is called on every global layout of the inflated item.
		itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ContainerWidthListener(this));
	}
	
	/**
	 * Set data for the view and load attachment data in background
	 * @param attachmentId
	 * @param forceGenericIcon
	 * @param trackingCategory
	 */
	public void bind(long attachmentId, boolean forceGenericIcon, String trackingCategory) {
		this.attachmentId = attachmentId;
		this.forceGenericIcon = forceGenericIcon;
		this.trackingCategory = trackingCategory;
		
		// used for finding external media files on file system
		File externalMediaDirFile = FileUtils.getExternalMediaDir(getContext());
		// The fallback keeps externalMediaDir non-null, because getIconResource calls startsWith
		// on it. Real paths never start with this text, so the sd-card icons are not chosen.
		this.externalMediaDir = (externalMediaDirFile != null) ?
				externalMediaDirFile.getPath() : "could_not_locate_external_media_dir";
		
		// query db for attachment data
		new AttachmentInfoTask(this).execute(new Long[] { this.attachmentId });
	}

	/**
	 * Handle clicks on the item and its subviews
	 */
	@Override
	public void onClick(View clickView) {
		// open attachment with external viewer
		if(clickView == itemView || clickView == icon ||
				clickView == description || clickView == info)
			openAttachment();
	}
	
	/**
	 * Opens only when the path and the mime type are both set and the file exists. Otherwise the
	 * click does nothing, but it is still tracked.
	 */
	private void openAttachment() {
		if(filePath != null && mimeType != null) {
			File attachmentFile = new File(filePath);
			if(attachmentFile != null && attachmentFile.exists()) {
				Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.fromFile(attachmentFile), mimeType);
				// Only paths under the external storage root go straight to a viewer.
				if(!filePath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
					// file is outside external storage, hand it to CacheCopier before viewing
					Intent cacheCopyIntent = new Intent(getContext(), CacheCopier.class);
					// CacheCopier receives the prepared ACTION_VIEW intent under this extra key.
					cacheCopyIntent.putExtra("com.obnonor.notes.CacheCopier.EXTRA_INTENT", viewIntent);
					getContext().startActivity(cacheCopyIntent);
				} else {
					try {
						// A failed lookup is caught only on this branch; the CacheCopier start has
						// no catch.
						getContext().startActivity(viewIntent);
					} catch (ActivityNotFoundException e) {
						// if there is no app to act on this attachment
						Toast.makeText(getContext(), R.string.toast_no_activity_found, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// Recorded on every click, whether or not anything was opened.
		trackEvent("AttachmentItem", "View", 0);
	}
	
	private void trackEvent(String category, String action, long value) {
		// Nothing is recorded until bind has supplied a tracking category.
		if(getContext() != null && trackingCategory != null ) {
			com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(getContext());
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent(
					trackingCategory, category, action, Long.valueOf(value));
		}
	}
	
	/**
	 * Lookup icon asset based on mime type
	 * 
	 * can handle the following:
		attachment_audio_sd_missing
		attachment_audio_sd_alert
		attachment_audio
		
		attachment_ppt_sd_missing
		attachment_ppt_sd_alert
		attachment_ppt
		
		attachment_txt_sd_missing
		attachment_txt_sd_alert
		attachment_txt
		
		attachment_rtf_sd_missing
		attachment_rtf_sd_alert
		attachment_rtf
		
		attachment_xls_sd_missing
		attachment_xls_sd_alert
		attachment_xls
		
		attachment_doc_sd_missing
		attachment_doc_sd_alert
		attachment_doc
		
		attachment_pdf_sd_missing
		attachment_pdf_sd_alert
		attachment_pdf
		
		attachment_csv_sd_missing
		attachment_csv_sd_alert
		attachment_csv
		
		attachment_unknown_sd_missing
		attachment_unknown_sd_alert
		attachment_unknown
		
	 * @param filePath
	 * @param mimeType
	 * @return drawable resource id
	 */
	final int getIconResource(String filePath, String mimeType) {
		// Also the result for a null or unmatched mime type when the file is present.
		int iconId = R.drawable.attachment_unknown;  // default icon
		try {
			// resId is used to track image asset and sd card state: 0=all good, 1=sd-alert, 2=sd-missing
			int resId = 0;
			
			// The sd state is checked only for a missing file under externalMediaDir. Storage
			// mounted gives 2 (missing) and unmounted gives 1 (alert). For example, a missing PDF
			// there with storage mounted gives attachment_pdf_sd_missing.
			File f = null;
			if(filePath != null) {
				f = new File(filePath);
				if(f != null && !f.exists() && filePath.startsWith(externalMediaDir)) {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						resId = 2;
					else resId = 1;
				}
			}
			// audio types, or any type when forcing the generic attachment icon
			if( mimeType.startsWith("audio/") ||
					mimeType.equals("application/ogg") ||
					this.forceGenericIcon == true ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_audio_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_audio_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_audio;
				}
			} else if( mimeType.equals("application/pdf") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_pdf_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_pdf_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_pdf;
				}
			} else if( mimeType.equals("text/plain") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_txt_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_txt_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_txt;
				}
			} else if( mimeType.equals("application/rtf")  ||
					mimeType.equals("text/rtf")  ||
					mimeType.equals("text/richtext")  ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_rtf_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_rtf_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_rtf;
				}
			} else if( mimeType.equals("text/csv") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_csv_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_csv_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_csv;
				}
			} else if( mimeType.equals("application/msword") ||
					mimeType.equals("application/vnd.ms-word") ||
					mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_doc_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_doc_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_doc;
				}
			}  else if( mimeType.equals("application/msexcel") ||
					mimeType.equals("application/vnd.ms-excel") ||
					mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_xls_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_xls_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_xls;
				}
			} else if( mimeType.equals("application/mspowerpoint") ||
					mimeType.equals("application/vnd.ms-powerpoint") ||
					mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ) {
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_ppt_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_ppt_sd_missing;
					break;
				default:
					iconId = R.drawable.attachment_ppt;
				}
			} else {
				// Has no default case, so an unknown type with the file present keeps
				// attachment_unknown.
				switch ( resId ) {
				case 1 :
					iconId = R.drawable.attachment_unknown_sd_alert;
					break;
				case 2 :
					iconId = R.drawable.attachment_unknown_sd_missing;
					break;
				}
			}
			
			
		} catch (Exception e) {
			// Any failure drops the sd state and returns the plain unknown icon.
			iconId = R.drawable.attachment_unknown;  // default icon
		}
		return iconId;
	}
}
