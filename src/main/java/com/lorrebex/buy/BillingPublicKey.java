/*
 * Holds the key string CatchBuyPurchaseProcessor passes when constructing its billingService
 * object.
 */
package com.lorrebex.buy;

public class BillingPublicKey {
    private static final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


    public static final String getPublicKey() {
        return publicKey;
    }
}
