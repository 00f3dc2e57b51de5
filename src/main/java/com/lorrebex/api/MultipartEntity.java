/*
 * Serves an array of form parts as a multipart/form-data request body for ApiClient.executePost.
 * The constructor fixes one boundary, puts it in the Content-Type header, and the Part helpers use
 * the same bytes both for the body writeTo sends and for the length it reports.
 */
package com.lorrebex.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * Streams the parts as a multipart/form-data body.
 */
class MultipartEntity extends AbstractHttpEntity {
	private final Part[] parts;
	private final byte[] boundary;

	MultipartEntity(Part[] parts) {
		this.parts = parts;
		// The boundary is the current nanoTime in hex, e.g. 255 gives "ff"; the header and the
		// body share this one value, so they always match.
		this.boundary = Long.toHexString(System.nanoTime()).getBytes();
		setContentType("multipart/form-data; boundary=" + new String(boundary));
	}

	/**
	 * Each writeTo sends the parts again from the array, so the body can be sent more than once.
	 */
	public boolean isRepeatable() { return true; }

	public long getContentLength() {
		try {
			return Part.getLengthOfParts(parts, boundary);
		} catch (IOException e) {
			// A length of -1 tells the http client the size is unknown.
			return -1;
		}
	}

	public InputStream getContent() throws IOException {
		// The whole body is held in memory here.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		Part.sendParts(out, parts, boundary);
	}

	public boolean isStreaming() { return false; }
}
