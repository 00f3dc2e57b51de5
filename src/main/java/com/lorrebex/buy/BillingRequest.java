package com.lorrebex.buy;

import android.os.Bundle;
import android.util.Log;

/**
 * A request to the store's billing service. It runs at once when CatchBuyService is bound to the
 * service, and otherwise waits in the service's queue while it binds.
 */
abstract class BillingRequest {

	final CatchBuyService	service;
	private final int		startId;
	protected long			requestId	= -1;

	BillingRequest(CatchBuyService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	/** The start id of the service command this request belongs to, or -1. */
	int getStartId() {
		return startId;
	}

	/**
	 * Runs the request, or queues it and binds the billing service. False when it can do neither.
	 */
	boolean runRequest() {
		if (runIfConnected()) {
			return true;
		}
		if (service.bindBillingService()) {
			CatchBuyService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	/**
	 * Sends the request if the billing service is bound; false when it is not.
	 */
	boolean runIfConnected() {
		if (CatchBuyService.billingService != null) {
			sendNow();
			return true;
		}
		return false;
	}

	/**
	 * Sends the request; a request the service answers later is kept so the answer reaches
	 * responseCodeReceived. Returns the request id, or -1.
	 */
	long sendNow() {
		requestId = run();
		if (requestId >= 0) {
			CatchBuyService.requestCallbacks.put(Long.valueOf(requestId), this);
		}
		return requestId;
	}

	/**
	 * Sends the request to the billing service; returns the id of the request it answers later,
	 * or -1.
	 */
	protected abstract long run();

	/**
	 * The billing service's later answer to the request.
	 */
	void responseCodeReceived(ResponseCode responseCode) {
		Log.i("CatchBuyService", getClass().getSimpleName() + ": " + responseCode);
	}

	/**
	 * The common part of a request to the billing service.
	 */
	Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	/**
	 * Sends the bundle; the request id of the answer, or -1 when the service refused it.
	 */
	long send(Bundle request) {
		Bundle response = CatchBuyService.billingService.sendBillingRequest(request);
		if (response == null) {
			return -1;
		}
		ResponseCode code = ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
		if (code != ResponseCode.RESULT_OK) {
			responseCodeReceived(code);
			return -1;
		}
		return response.getLong("REQUEST_ID", -1);
	}
}
