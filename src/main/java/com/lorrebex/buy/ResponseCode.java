package com.lorrebex.buy;

/**
 * Response codes of the store's billing service, in the order of their numbers.
 */
public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	/**
	 * The code for a number; an unknown number is RESULT_ERROR.
	 */
	public static ResponseCode fromOrdinal(int ordinal) {
		ResponseCode[] values = values();
		if (ordinal < 0 || ordinal >= values.length) {
			return RESULT_ERROR;
		}
		return values[ordinal];
	}
}
