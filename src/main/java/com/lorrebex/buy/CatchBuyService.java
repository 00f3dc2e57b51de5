package com.lorrebex.buy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lorrebex.account.AccountRefreshTask;
import com.market.billing.aidl.MarketBillingService;
import com.market.billing.aidl.MarketBillingServiceStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class CatchBuyService extends Service implements ServiceConnection {

    static LinkedList pendingRequests = new LinkedList();
    static HashMap requestCallbacks = new HashMap();
    static MarketBillingService billingService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void attachContext(Context ctx) {
        attachBaseContext(ctx);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    /**
     * Dispatches a command that was sent to this service through startService.
     */
    public void handleCommand(Intent intent, int startId) {

        if (intent == null) {
            Log.w("CatchBuyService", "handleCommand received null Intent");
            return;
        }

        String action = intent.getAction();
        if ("com.lorrebex.buy.CONFIRM_NOTIFICATION".equals(action)) {

            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        }
        else if ("com.lorrebex.buy.GET_PURCHASE_INFORMATION".equals(action)) {

            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] { notifyId });
        }
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {

            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            handlePurchaseStateChanged(startId, signedData, signature);
        }
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {

            long requestId =
                    intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    ResponseCode.RESULT_ERROR.ordinal());
            ResponseCode responseCode = ResponseCode.fromOrdinal(responseCodeIndex);
            handleResponseCode(startId, requestId, responseCode);
        }
        else if ("com.lorrebex.buy.intent.POST_OK".equals(action)) {

            Context ctx = getApplicationContext();

            PurchaseInfo info = PurchaseInfo.fromIntent(ctx, intent);

            if (info.notificationIds != null) {
                ConfirmNotificationsRequest request = new ConfirmNotificationsRequest(this, startId, info.notificationIds);
                request.sendNow();
            } else {
                PurchaseCompleteRequest request = new PurchaseCompleteRequest(this);
                request.complete();
            }

            AccountRefreshTask receiver =  new AccountRefreshTask(ctx);
            receiver.execute();
        }
        else if ("com.lorrebex.buy.RESTORE_TRANSACTIONS".equals(action)) {

            restoreTransactions();
        }
    }

    /**
     * Binds to the MarketBillingService and returns true if the bind
     * succeeded.
     *
     * @return true if the bind succeeded; false otherwise
     */
    final boolean bindBillingService() {
        try {
            final Intent billingIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
            if (bindService(billingIntent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            } else {
                Log.e("CatchBuyService", "could not bind to service.");
            }
        } catch (SecurityException e) {
            Log.e("CatchBuyService", "security exception:" + e);
        }

        return false;
    }

    /**
     * Request to confirm a purchase notification
     *
     * @param notificationId of the purchased and changed item
     */
    public boolean confirmNotification(String notificationId) {

        ConfirmNotificationRequest request = new ConfirmNotificationRequest(this, notificationId);
        return request.runRequest();
    }

    /**
     * Request to verify a purchase
     */
    public boolean verifyPurchase(String documentId, String signedData, String signature) {

        VerifyPurchaseRequest request = new VerifyPurchaseRequest(this, documentId, signedData, signature);
        return request.runRequest();
    }

    /**
     * Request to restore transactions associated with a user
     */
    public boolean restoreTransactions() {

        RestoreTransactionsRequest request = new RestoreTransactionsRequest(this);
        return request.runRequest();
    }

    /**
     * Runs a request that confirms the given notification ids.
     *
     * @param notifyIds
     *            identifiers of the transactions to confirm
     * @return the result of running the request
     */
    private boolean confirmNotifications(int startId, String[] notifyIds) {

        ConfirmNotificationsRequest request = new ConfirmNotificationsRequest(this, startId, notifyIds);
        return request.runRequest();
    }

    /**
     * Runs a request for the purchase information of the given notification ids.
     *
     * @param startId an identifier for the invocation instance of this
     *     service
     * @param notifyIds array of identifiers of purchases that have changed
     *     state
     * @return the result of running the request
     */
    private boolean getPurchaseInformation(int startId, String[] notifyIds) {

        GetPurchaseInformationRequest request = new GetPurchaseInformationRequest(this, startId, notifyIds);
        return request.runRequest();
    }

    /**
     * Processes a notification sent from the server about a new
     * purchase state.
     *
     * @param startId an identifier for the invocation instance of this
     *     service
     * @param signedData the data that has been signed with a signature
     * @param signature the signature for the signed data
     */
    private void handlePurchaseStateChanged(int startId, String signedData, String signature) {

        final ArrayList purchases = PurchaseVerifier.verify(signedData, signature);

        if (purchases != null) {
            for (PurchaseInfo info : (ArrayList<PurchaseInfo>) purchases) {
                PurchaseHandler.handlePurchase(this,
                        info.notificationIds != null
                                ? new ConfirmNotificationsRequest(this, startId, info.notificationIds)
                                : new PurchaseCompleteRequest(this),
                        info);
            }

            BillingRequest nextRequest = new StartIdRequest(this, startId);
            pendingRequests.add(nextRequest);

            drainQueue();
        }
    }

    /**
     * Processes a response from the MarketBillingService. Note that the
     * response codes here are separate from the result codes reported in server
     * responses. The pending request with the given id, if any, receives the
     * response code.
     *
     * @param startId an identifier for the invocation instance of this
     *     service
     * @param requestId the id of the request that this response is for
     * @param responseCode the result code of this response
     */
    private void handleResponseCode(int startId, long requestId, ResponseCode responseCode) {

        final BillingRequest request = (BillingRequest)requestCallbacks.get(requestId);
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
        requestCallbacks.remove(requestId);

        // start processing events in the queue, if any
        pendingRequests.add(new StartIdRequest(this, startId));
        drainQueue();
    }

    /**
     * Execute all requests in the queue sequentially until something fails. The
     * MarketBillingService is bound if a request could not run. When the queue is
     * empty, this service is stopped.
     */
    private void drainQueue() {

        int highStartId = -1;
        for (;;) {

            BillingRequest request = (BillingRequest)pendingRequests.peek();
            if (request == null) {
                break;
            }

            if (request.runIfConnected()) {
                pendingRequests.remove();

                // keep track of the maximum startId for stopping later
                if (highStartId < request.getStartId()) {
                    highStartId = request.getStartId();
                }
            }
            else {
                // the request was not processed
                bindBillingService();
                return;
            }
        }

        // we finished all the requests
        if (highStartId >= 0) stopSelf(highStartId);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        billingService = MarketBillingServiceStub.asInterface(service);
        drainQueue();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        Log.w("CatchBuyService", "Billing service disconnected");
        billingService = null;
    }

    public void unbindBillingService() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {}
    }
}
