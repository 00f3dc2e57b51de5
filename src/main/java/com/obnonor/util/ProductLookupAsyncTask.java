/*
 * Looks up a scanned product code over HTTP in the background and writes the result into an
 * EditText. onPreExecute shows a toast and the activity's progress spinner. doInBackground runs
 * the inner retriever, which sets the shared mProductFound flag when the page yields a name and
 * price. onPostExecute reads that flag to replace the code in the text or to show a not-found
 * toast, and then hides the spinner. The task needs the product code as its first parameter.
 */
package com.obnonor.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.AndroidHttpClient;
import com.google.zxing.client.android.LocaleManager;
import com.obnonor.notes.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ProductLookupAsyncTask extends AsyncTask<String, Void, String> {
	/**
	 * Barcode formats treated as product codes.
	 */
	public static final Vector<BarcodeFormat> PRODUCT_FORMATS;
	static {
		PRODUCT_FORMATS = new Vector<BarcodeFormat>(5);
		PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
		PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
		PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
		PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
		PRODUCT_FORMATS.add(BarcodeFormat.RSS_14);
	}

	/**
	 * Written by the inner retriever on the background thread and read in onPostExecute; it
	 * becomes true only when the page pattern matched.
	 */
	private boolean mProductFound = false;

	private Activity mActivity;
	private EditText mEditText;
	private String mProductId;

	public ProductLookupAsyncTask(Activity activity, EditText editText) {
		mActivity = activity;
		mEditText = editText;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Toast.makeText(mActivity, R.string.scan_lookup_toast, Toast.LENGTH_SHORT).show();
		
		mActivity.setProgressBarIndeterminateVisibility(true);

	}

	/**
	 * Falls back to returning the raw product code when the request fails or is interrupted;
	 * either case is only logged, and only if an activity is set.
	 */
	@Override
	protected String doInBackground(String... params) {
		String result;
		
		mProductId = params[0];		
		ProductResultInfoRetriever retriever = new ProductResultInfoRetriever(mProductId);
		result = mProductId;
		
		try {
			result = retriever.retrieveSupplementalInfo();
		} catch (IOException ioe) {
			if (mActivity != null) {
				Log.e(mActivity.getString(R.string.app_name), "unable to look up product information", ioe); //$NON-NLS-1$
			}
		} catch (InterruptedException ie) {
			if (mActivity != null) {
				Log.i(mActivity.getString(R.string.app_name), "product lookup cancelled"); //$NON-NLS-1$
			}
		}
		return result;
	}
	
	/**
	 * On success it replaces the last occurrence of the product code in the field with the
	 * looked-up text; if the code is no longer in the text, nothing changes.
	 */
	@Override
	protected void onPostExecute(String result) {
		Editable editableText = mEditText.getEditableText();
		if (mProductFound) {
			int location = editableText.toString().lastIndexOf(mProductId);
			if (location != -1) {
				editableText.replace(location, location + mProductId.length(), result);
			}
		} else {
			Toast.makeText(mActivity, R.string.scan_lookup_toast_not_found, Toast.LENGTH_SHORT).show();
		}
		
		mActivity.setProgressBarIndeterminateVisibility(false);
	}

	// retrieves lookup info

	// this is a non-static class as we need access to the
	// member variable mProductFound from the parent asynctask
	class ProductResultInfoRetriever {
		/**
		 * Search address built per locale from LocaleManager's country domain, with the encoded
		 * code appended.
		 */
		private final String BASE_PRODUCT_URI = "http://www.google." + //$NON-NLS-1$
				LocaleManager.getProductSearchCountryTLD() + 
				"/m/products?ie=utf8&oe=utf8&scoring=p&source=zxing&q="; //$NON-NLS-1$
		/**
		 * Group 1 and group 2 capture the text that follows each marker up to the next tag; these
		 * become the product name and the price.
		 */
		private final Pattern PRODUCT_NAME_PRICE_PATTERN =
			Pattern.compile("owb63p\">([^<]+).+zdi3pb\">([^<]+)");

		private final String productID;
		private static final String EMBEDDED_PRODUCT_URI = "https://notes.example/upc/"; //$NON-NLS-1$
		
		ProductResultInfoRetriever(String productID) {
			this.productID = productID;
		}

		/**
		 * Returns the product code itself for a non-200 status or an unmatched page, otherwise
		 * "name price", a newline, and the embedded link for the code. The client is closed in
		 * every case.
		 */
		String retrieveSupplementalInfo() throws IOException, InterruptedException {

			String encodedProductID = URLEncoder.encode(productID, "UTF-8"); //$NON-NLS-1$
			String uri = BASE_PRODUCT_URI + encodedProductID;
			String uriEmbedded = EMBEDDED_PRODUCT_URI + encodedProductID;
			HttpUriRequest get = new HttpGet(uri);
			String returnText;

			AndroidHttpClient client = AndroidHttpClient.newInstance(null);
			try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				String content = consume(response.getEntity());
				Matcher nameMatcher = PRODUCT_NAME_PRICE_PATTERN.matcher(content);
				if (nameMatcher.find()) {
					mProductFound = true;
					StringBuilder text = new StringBuilder();
					text.append(nameMatcher.group(1)).append(' ').append(nameMatcher.group(2)).append('\n').append(uriEmbedded);

					returnText = text.toString();
				} else {
					returnText = productID;
				}
			} else {
				returnText = productID;
			}
			} finally {
				client.close();
			}
			return returnText;
		}

		/**
		 * Reads the entity until read returns no more bytes; an I/O error mid-read keeps whatever
		 * was read so far, which is decoded as UTF-8.
		 */
		private String consume(HttpEntity entity) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream stream = null;
			try {
				stream = entity.getContent();
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = stream.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
			} catch (IOException ioe) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						} catch (IOException ioe) {
							// continue
					}
				}
			}
			try {
				return new String(out.toByteArray(), "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException uee) {
				// should never happen
				throw new IllegalStateException(uee);
			}
		}
	}

}
