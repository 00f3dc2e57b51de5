/*
 * Each time message 0 arrives, broadcasts a sync-state intent with both the state and update
 * extras set to true, then schedules message 0 again 15 seconds later. The broadcast therefore
 * repeats until pending 0 messages are removed.
 */
package com.lorrebex.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class SyncStateHandler extends Handler
{
    final SyncService service;

    SyncStateHandler(SyncService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(msg.what == 0)
        {
            Intent intent = new Intent("com.obnonor.intent.action.SYNC_STATE");
            intent.putExtra("com.obnonor.intent.extra.SYNC_STATE", true);
            intent.putExtra("com.obnonor.intent.extra.SYNC_UPDATE", true);
            service.sendBroadcast(intent);
            // Removing before rescheduling leaves at most one pending repeat, even when 0 is sent
            // several times.
            removeMessages(0);
            sendEmptyMessageDelayed(0, 15000);
        }
        else
        {
            super.handleMessage(msg);
        }
    }
}
