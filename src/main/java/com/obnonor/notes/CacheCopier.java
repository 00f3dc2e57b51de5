/*
 * Forwards a wrapped share or view intent after copying each file it points to into a cache file.
 * onCreate unwraps the intent from an extra and collects its stream or data Uris. It checks that
 * each source file is readable and that the new cache file is writable, then starts one CopyTask
 * per index. Each task reports back through onFileCopied or onCopyFailed. When every index has
 * reported success, the intent is rewritten to point at the copied files and launched, and this
 * activity finishes. Any failed check or copy ends the activity instead, with a toast where one
 * applies.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class CacheCopier extends Activity {
	
	/**
	 * Holds Uri objects from EXTRA_STREAM or a single wrapped Uri; its size sets count and the
	 * length of the three File arrays, which share its indexes.
	 */
	ArrayList uris;
	
	File[] sourceFiles;
	File[] cacheFiles;
	File[] copiedFiles;
	
	Intent intent;
	
	/**
	 * completed grows by one per successful copy; the intent is relaunched only when it reaches
	 * the number of source files.
	 */
	int count = 0;
	int completed = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copier);
        
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		// With no extras or no wrapped intent there is nothing to forward, so the activity ends
		// without a message.
		this.intent = (Intent) extras.getParcelable("com.obnonor.notes.CacheCopier.EXTRA_INTENT");
		
		if (this.intent == null) {
			finish();
			return;
		}
		
		// SEND_MULTIPLE carries a Uri list; SEND carries one stream Uri; any other action is read
		// from getData. The single-Uri cases are wrapped in a one-element list so the loop below
		// handles them all the same way.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			this.uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			
			if (this.uris == null) {
				finish();
				return;
			}
		} else {
			Uri uri;
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			} else {
				uri = intent.getData();
			}
			
			if (uri == null) {
				finish();
				return;
			}
			
			this.uris = new ArrayList(1);
			this.uris.add(uri);
		}
		
		this.count = this.uris.size();
		
		this.sourceFiles = new File[this.count];
		this.cacheFiles = new File[this.count];
		this.copiedFiles = new File[this.count];
		
		for (int i = 0; i < this.count; i++) {
			Uri uri = (Uri) this.uris.get(i);

			// Only the Uri's path is used, so a Uri that does not name an existing, readable local
			// file ends the activity.
			this.sourceFiles[i] = new File(uri.getPath());
			if (this.sourceFiles[i] == null || !this.sourceFiles[i].exists() || !this.sourceFiles[i].canRead()) {
				finish();
				return;
			}

			this.cacheFiles[i] = FileUtils.createCacheFile(this);

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, R.string.toast_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			if (this.cacheFiles[i] == null || !this.cacheFiles[i].exists() || !this.cacheFiles[i].canWrite()) {
				Toast.makeText(this, R.string.toast_sd_card_not_writable, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// The index lets the callback know which slot finished; earlier indexes may already be
			// copying if a later check fails.
			new CopyTask(this, i).execute(null, null, null);
		}
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this);
    }

	@Override
	protected void onStop() {
		super.onStop();
		
		((NotesApplication) getApplication()).markActive();
    	EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Example: with three Uris, the first two calls only raise completed to 2, and the third
	 * launches the intent. Uri.fromFile is applied to each copiedFiles entry, so all of them must
	 * be set before the final call.
	 */
	void onFileCopied(int i) {
		this.completed++;
		
		if (this.completed == this.sourceFiles.length) {
			if (Intent.ACTION_SEND_MULTIPLE.equals(this.intent.getAction())) {
				ArrayList stream = new ArrayList(this.count);
				for (File copied : this.copiedFiles) {
					stream.add(Uri.fromFile(copied));
				}
				this.intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, stream);
			} else if (Intent.ACTION_SEND.equals(this.intent.getAction())) {
				Uri uri = Uri.fromFile(this.copiedFiles[0]);
				this.intent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				Uri uri = Uri.fromFile(this.copiedFiles[0]);
				// setDataAndType keeps the original MIME type, which a plain data change would
				// drop.
				this.intent.setDataAndType(uri, this.intent.getType());
			}
			
			try {
				startActivity(this.intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.toast_no_activity_found, Toast.LENGTH_SHORT).show();
			}
			// Runs whether or not a receiving activity was found.
			finish();
		}
	}
	
	/**
	 * A single failed copy ends the whole activity, and no copied file is forwarded.
	 */
	void onCopyFailed(int i) {
		Toast.makeText(this, R.string.toast_cache_copy_failed, Toast.LENGTH_LONG).show();
		finish();
	}
}
