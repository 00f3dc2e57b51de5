/*
 * Forwards telephony call-state changes to a PlaybackService. When a call is ringing or off-hook,
 * it sends message code 10 through the service's messenger. Every state is then passed on to the
 * base listener.
 */
package com.obnonor.service;

import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {

    final PlaybackService service;

    CallStateListener(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING ||
                state == TelephonyManager.CALL_STATE_OFFHOOK) {
            try {
                service.messenger.send(Message.obtain(null, 10));
            } catch (RemoteException ex) { // If callbacks fail something else has gone wrong, swallow it.
            }
        }
        super.onCallStateChanged(state, incomingNumber);
    }

}
