package com.lorrebex.buy;

/**
 * Tells the store that one purchase notification has been handled.
 */
class ConfirmNotificationRequest extends ConfirmNotificationsRequest {

	ConfirmNotificationRequest(CatchBuyService service, String notifyId) {
		super(service, -1, new String[] { notifyId });
	}
}
