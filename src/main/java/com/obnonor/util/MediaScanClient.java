/*
 * Scans one file with the media scanner. The caller sets scanner and filePath, then connects. Once
 * connected, the client requests the scan, and on completion it disconnects and clears both
 * fields.
 */
package com.obnonor.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

	public MediaScannerConnection scanner = null;
	public String filePath = null;
	
	@Override
	public void onMediaScannerConnected() {
		if (scanner != null && 
			filePath != null) {
			scanner.scanFile(filePath, null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
		scanner = null;
		filePath = null;
	}

}
