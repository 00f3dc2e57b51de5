package com.obnonor.notes;

import android.os.AsyncTask;

import com.obnonor.util.FileUtils;

/**
 * Copies one of CacheCopier's source files into its cache file off the main thread, then reports
 * the copy (or its failure) back to CacheCopier.
 */
class CopyTask extends AsyncTask<Void, Void, Boolean> {
	final CacheCopier copier;
	final int index;

	CopyTask(CacheCopier copier, int index) {
		this.copier = copier;
		this.index = index;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return FileUtils.copyFile(copier, copier.sourceFiles[index], copier.cacheFiles[index]);
	}

	@Override
	protected void onPostExecute(Boolean copied) {
		if (copied) {
			copier.copiedFiles[index] = copier.cacheFiles[index];
			copier.onFileCopied(index);
		} else {
			copier.onCopyFailed(index);
		}
	}
}
