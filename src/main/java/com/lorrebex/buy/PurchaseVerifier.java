package com.lorrebex.buy;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the store's signed purchase data against the app's billing public key and reads the
 * orders out of it. Data that is unsigned, badly signed, or answers no request of ours is refused.
 */
public class PurchaseVerifier {

	private static final SecureRandom	random	= new SecureRandom();
	private static final HashSet		nonces	= new HashSet();

	/**
	 * A new number to send with a request; the store's answer must carry it back.
	 */
	static synchronized long generateNonce() {
		long nonce = random.nextLong();
		nonces.add(Long.valueOf(nonce));
		return nonce;
	}

	private static synchronized boolean takeNonce(long nonce) {
		return nonces.remove(Long.valueOf(nonce));
	}

	/**
	 * The orders in the signed data, or null when the signature does not check out with the
	 * billing public key, or the data is not an answer to one of our requests.
	 */
	public static ArrayList verify(String signedData, String signature) {
		if (signedData == null || TextUtils.isEmpty(signature)) {
			Log.w("PurchaseVerifier", "purchase data is not signed");
			return null;
		}
		if (!checkSignature(BillingPublicKey.getPublicKey(), signedData, signature)) {
			Log.w("PurchaseVerifier", "purchase signature does not verify");
			return null;
		}
		ArrayList purchases = new ArrayList();
		try {
			JSONObject json = new JSONObject(signedData);
			if (!takeNonce(json.optLong("nonce"))) {
				Log.w("PurchaseVerifier", "purchase data answers no request");
				return null;
			}
			JSONArray orders = json.optJSONArray("orders");
			int count = orders == null ? 0 : orders.length();
			for (int i = 0; i < count; i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseInfo info = new PurchaseInfo();
				if (order.has("notificationId")) {
					info.notificationIds = new String[] { order.getString("notificationId") };
				}
				info.orderId = order.optString("orderId", "");
				info.packageName = order.getString("packageName");
				info.productId = order.getString("productId");
				info.purchaseTime = order.getLong("purchaseTime");
				info.purchaseState = order.getInt("purchaseState");
				info.developerPayload = order.optString("developerPayload", null);
				info.signedData = signedData;
				info.signature = signature;
				purchases.add(info);
			}
		} catch (JSONException e) {
			Log.w("PurchaseVerifier", "purchase data cannot be read", e);
			return null;
		}
		return purchases;
	}

	/**
	 * Whether the signature is the key owner's SHA1withRSA signature of the data. A key that
	 * cannot be read verifies nothing.
	 */
	private static boolean checkSignature(String base64PublicKey, String signedData, String signature) {
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w("PurchaseVerifier", "purchase signature cannot be checked", e);
			return false;
		}
	}
}
