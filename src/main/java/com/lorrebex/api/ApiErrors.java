package com.lorrebex.api;

import android.content.Context;

/**
 * The client layer between ApiClient and LorreBexApiClient; the result-code texts it is named for
 * are inherited from ApiClient.
 */
public class ApiErrors extends ApiClient {

	public ApiErrors(Context context) {
		super(context);
	}
}
