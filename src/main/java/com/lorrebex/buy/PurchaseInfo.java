package com.lorrebex.buy;

import android.content.Context;
import android.content.Intent;

/**
 * One order reported by the store, with the signed data it came in, carried between the billing
 * services in Intent extras.
 */
public class PurchaseInfo {

	/** The order's purchase state: bought. */
	public static final int	PURCHASED	= 0;

	/** The store notifications to confirm once the order is handled, or null. */
	public String[]			notificationIds;
	public String			orderId;
	public String			packageName;
	public String			productId;
	public long				purchaseTime;
	public int				purchaseState	= -1;
	public String			developerPayload;
	/** The store's signed data and signature that held this order. */
	public String			signedData;
	public String			signature;

	/**
	 * The purchase kept in the intent's extras by addToIntent.
	 */
	public static PurchaseInfo fromIntent(Context context, Intent intent) {
		PurchaseInfo info = new PurchaseInfo();
		info.notificationIds = intent.getStringArrayExtra("com.lorrebex.buy.extra.NOTIFICATION_IDS");
		info.orderId = intent.getStringExtra("com.lorrebex.buy.extra.ORDER_ID");
		info.packageName = intent.getStringExtra("com.lorrebex.buy.extra.PACKAGE_NAME");
		info.productId = intent.getStringExtra("com.lorrebex.buy.extra.PRODUCT_ID");
		info.purchaseTime = intent.getLongExtra("com.lorrebex.buy.extra.PURCHASE_TIME", 0);
		info.purchaseState = intent.getIntExtra("com.lorrebex.buy.extra.PURCHASE_STATE", -1);
		info.developerPayload = intent.getStringExtra("com.lorrebex.buy.extra.DEVELOPER_PAYLOAD");
		info.signedData = intent.getStringExtra("com.lorrebex.buy.extra.SIGNED_DATA");
		info.signature = intent.getStringExtra("com.lorrebex.buy.extra.SIGNATURE");
		return info;
	}

	/**
	 * Puts the purchase into the intent's extras and returns the intent.
	 */
	public static Intent addToIntent(Intent intent, PurchaseInfo info) {
		intent.putExtra("com.lorrebex.buy.extra.NOTIFICATION_IDS", info.notificationIds);
		intent.putExtra("com.lorrebex.buy.extra.ORDER_ID", info.orderId);
		intent.putExtra("com.lorrebex.buy.extra.PACKAGE_NAME", info.packageName);
		intent.putExtra("com.lorrebex.buy.extra.PRODUCT_ID", info.productId);
		intent.putExtra("com.lorrebex.buy.extra.PURCHASE_TIME", info.purchaseTime);
		intent.putExtra("com.lorrebex.buy.extra.PURCHASE_STATE", info.purchaseState);
		intent.putExtra("com.lorrebex.buy.extra.DEVELOPER_PAYLOAD", info.developerPayload);
		intent.putExtra("com.lorrebex.buy.extra.SIGNED_DATA", info.signedData);
		intent.putExtra("com.lorrebex.buy.extra.SIGNATURE", info.signature);
		return intent;
	}
}
