package com.lorrebex.buy;

import android.os.Bundle;

/**
 * Tells the store that the given purchase notifications have been handled.
 */
class ConfirmNotificationsRequest extends BillingRequest {

	final String[]	notifyIds;

	ConfirmNotificationsRequest(CatchBuyService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() {
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return send(request);
	}
}
