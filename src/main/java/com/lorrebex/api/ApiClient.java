package com.lorrebex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.buy.PurchaseInfo;
import com.obnonor.notes.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base client of the notes server: builds the server address, runs GET, POST and DELETE requests
 * over an AuthenticatedHttpClient (the access token goes in the query string), maps HTTP statuses
 * to the result codes of the API calls, and fetches the account info that decides the account level.
 */
public class ApiClient {

	static final String DEFAULT_HOST = "api.acme.example";

	protected Context context;
	protected String baseUrl;
	protected String source;
	protected boolean debugLogging;

	private String userAgent;
	private AuthenticatedHttpClient client;
	private AuthenticatedHttpClient authenticatedClient;
	private String accessToken;

	/**
	 * The server is the default host, or the host of the server preference when the hidden server
	 * option is on.
	 */
	public ApiClient(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		debugLogging = prefs.getBoolean("preferences_debug_logcat_api", false);
		baseUrl = "https://" + DEFAULT_HOST;
		// the server preference's key is NotePreferencesController.KEY_SERVER, read from its resource
		if (prefs.getBoolean("preferences_show_server_option", false)) {
			baseUrl = "https://" + prefs.getString(this.context.getString(R.string.pref_key_server), DEFAULT_HOST);
		}
		userAgent = getAccountId(this.context);
		source = userAgent;
	}

	/**
	 * The client's identity sent to the server as User-Agent: the app name and version.
	 */
	public static String getAccountId(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// leave the version empty
		}
		return context.getString(R.string.app_name) + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
	}

	public void setAuthToken(String token) {
		accessToken = token;
		if (authenticatedClient != null && token != null) {
			authenticatedClient.setAccessToken(token);
		}
	}

	public void setAccessToken(String token) {
		setAuthToken(token);
	}

	protected HttpClient getClient() {
		if (client == null) {
			client = AuthenticatedHttpClient.create(userAgent, context);
		}
		return client;
	}

	protected HttpClient getAuthenticatedClient() {
		if (authenticatedClient == null) {
			authenticatedClient = AuthenticatedHttpClient.create(userAgent, context);
			if (accessToken != null) {
				authenticatedClient.setAccessToken(accessToken);
			}
		}
		return authenticatedClient;
	}

	/**
	 * Releases both http clients. The client can be used again afterwards; new ones are made.
	 */
	public void close() {
		if (client != null) {
			client.close();
			client = null;
		}
		if (authenticatedClient != null) {
			authenticatedClient.close();
			authenticatedClient = null;
		}
	}

	protected HttpResponse executeGet(String api, List nvps, boolean auth) {
		HttpGet req;
		if (nvps != null && !nvps.isEmpty()) {
			req = new HttpGet(baseUrl + api + "?" + URLEncodedUtils.format(nvps, "UTF-8"));
		} else {
			req = new HttpGet(baseUrl + api);
		}
		return execute("GET", req, auth);
	}

	/**
	 * With parts the body is multipart/form-data made of them, otherwise the parameters go in a
	 * form-encoded UTF-8 body. The last argument is not used.
	 */
	protected HttpResponse executePost(String api, List nvps, Part[] parts, boolean auth, Object listener) {
		HttpPost req = new HttpPost(baseUrl + api);
		if (parts != null) {
			req.setEntity(new MultipartEntity(parts));
		} else if (nvps != null && !nvps.isEmpty()) {
			try {
				req.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logError("caught UnsupportedEncodingException performing POST " + req.getURI(), e);
				return null;
			}
		}
		return execute("POST", req, auth);
	}

	/**
	 * DELETE with the access token; parameters go in the query string.
	 */
	protected HttpResponse executeRemove(String api, List nvps) {
		HttpDelete req;
		if (nvps != null && !nvps.isEmpty()) {
			req = new HttpDelete(baseUrl + api + "?" + URLEncodedUtils.format(nvps, "UTF-8"));
		} else {
			req = new HttpDelete(baseUrl + api);
		}
		return execute("DELETE", req, true);
	}

	private HttpResponse execute(String method, HttpRequestBase req, boolean auth) {
		HttpResponse response = null;
		try {
			if (auth) response = getAuthenticatedClient().execute(req);
			else response = getClient().execute(req);
		} catch (ClientProtocolException e) {
			logError("caught ClientProtocolException performing " + method + " " + req.getURI(), e);
			return null;
		} catch (IOException e) {
			logError("caught IOException performing " + method + " " + req.getURI(), e);
			return null;
		}
		if (debugLogging) {
			logDebug(method + " " + req.getURI() + " returned " + response.getStatusLine().getStatusCode()
					+ " " + response.getStatusLine().getReasonPhrase());
		}
		return response;
	}

	private static int status(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	protected boolean isSuccess(HttpResponse response) { return status(response) / 100 == 2; }
	protected boolean isCreated(HttpResponse response) { return status(response) == 201; }
	protected boolean isLoginOk(HttpResponse response) { return status(response) == 200 || status(response) == 201; }
	protected boolean isBadRequest(HttpResponse response) { return status(response) == 400; }
	protected boolean isUnauthorized(HttpResponse response) { return status(response) == 401; }
	protected boolean isPaymentRequired(HttpResponse response) { return status(response) == 402; }
	protected boolean isForbidden(HttpResponse response) { return status(response) == 403; }
	protected boolean isNotFound(HttpResponse response) { return status(response) == 404; }
	protected boolean isAlreadyExists(HttpResponse response) { return status(response) == 409; }
	protected boolean isGone(HttpResponse response) { return status(response) == 410; }
	protected boolean isPayloadTooLarge(HttpResponse response) { return status(response) == 413; }
	protected boolean isUnprocessable(HttpResponse response) { return status(response) == 422; }
	protected boolean isLocked(HttpResponse response) { return status(response) == 423; }
	protected boolean isRateLimited(HttpResponse response) { return status(response) == 429; }
	protected boolean isServerError(HttpResponse response) { return status(response) / 100 == 5; }

	/**
	 * A client error (4xx): posting the purchase again would not change the answer.
	 */
	protected boolean isPurchaseRetryable(HttpResponse response) { return status(response) / 100 == 4; }

	protected void releaseResponse(HttpResponse response) {
		if (response != null && response.getEntity() != null) {
			try {
				EntityUtils.consume(response.getEntity());
			} catch (IOException e) {
				logError("caught IOException releasing a response", e);
			}
		}
	}

	protected String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	protected void logError(String msg, Throwable e) {
		Log.e(context.getString(R.string.app_name), msg, e);
	}

	protected void logDebug(String msg) {
		Log.d(context.getString(R.string.app_name), msg);
	}

	/**
	 * Fills the account from the server's account info, fetched with the token set on this client.
	 * The account level in it is the server's. LorreBexApiClient signs in first when given an email
	 * and a password.
	 */
	public int getAccountInfo(String email, String password, UserAccount account) {
		if (account == null) return 0;

		int result = 0;
		String api = "/v3/user";
		HttpResponse response = executeGet(api, null, true);
		if (response != null) {
			if (isSuccess(response)) {
				result = 5;
				try {
					JSONObject jsonobj = new JSONObject(readStream(response.getEntity().getContent()));
					if ("ok".equals(jsonobj.optString("status")) && jsonobj.has("result")
							&& account.loadFromJson(context, jsonobj.getJSONObject("result"))) {
						result = 1;
					}
				} catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + api, e);
				} catch (IOException e) {
					logError("caught an IOException processing response from GET " + api, e);
				}
			} else if (isUnauthorized(response)) result = 2;
			else if (isForbidden(response)) result = 8;
			else if (isNotFound(response)) result = 9;
			else if (isServerError(response)) result = 11;
			releaseResponse(response);
		}
		return result;
	}

	/**
	 * Posts a store purchase for the server to check, the same call as
	 * LorreBexApiClient.verifyGooglePurchase: PUT /private/purchase/google. 8 means the server
	 * turned it down.
	 */
	public int postPurchase(PurchaseInfo purchase) {
		int result = 0;
		if (purchase == null) return result;

		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("orderId", purchase.orderId));
		nvps.add(new BasicNameValuePair("signedData", purchase.signedData));
		nvps.add(new BasicNameValuePair("signature", purchase.signature));

		HttpPut req = new HttpPut(baseUrl + "/private/purchase/google");
		try {
			req.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logError("caught UnsupportedEncodingException performing PUT " + req.getURI(), e);
			return result;
		}

		HttpResponse response = execute("PUT", req, true);
		if (response != null) {
			if (isForbidden(response)) result = 8;
			else if (isSuccess(response) || isCreated(response) ||
					(isPurchaseRetryable(response) && !isUnauthorized(response) && !isAlreadyExists(response) && !isNotFound(response))) {
				result = 1;
			}
			else if (isServerError(response)) result = 11;
			else if (isUnauthorized(response)) result = 2;
			releaseResponse(response);
		}
		return result;
	}

	/**
	 * One text per result code of the API calls.
	 */
	public static String describe(int result) {
		switch (result) {
			case 0: return "no response or bad arguments";
			case 1: return "success";
			case 2: return "unauthorized";
			case 5: return "response not processed";
			case 8: return "forbidden";
			case 9: return "not found";
			case 10: return "unprocessable";
			case 11: return "server error";
			case 12: return "bad request";
			case 13: return "conflict";
			case 14: return "payment required";
			case 15: return "locked";
			case 16: return "gone";
			case 17: return "already exists";
			case 18: return "rate limited";
			case 19: return "too large";
			case 20: return "signed in, sync started";
			default: return "unknown result " + result;
		}
	}

	public static String getDescription(int result) {
		return describe(result);
	}

	public static String describeError(int result) {
		return describe(result);
	}

	public static String errorMessage(int result) {
		return describe(result);
	}

	/**
	 * A short machine label per result code.
	 */
	public static String getErrorType(Integer result) {
		return result == null ? "unknown" : describe(result.intValue()).replace(' ', '_').replace(",", "");
	}
}
