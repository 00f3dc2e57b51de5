/*
 * Turns export status codes sent by ExportService into toasts, on the looper of the thread that
 * constructed the handler. Code 0 shows the start notice, 1 success and 2 failure, and codes 1 and
 * 2 are also reported as analytics events.
 */
package com.obnonor.service;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

class ExportHandler extends Handler {

    final ExportService service;

    ExportHandler(ExportService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                Toast.makeText(service, R.string.toast_export_notes_success, Toast.LENGTH_SHORT).show();
                EasyTracker.getTracker().sendEvent("ExportService", "Export", "Success", 0L);
                break;
            case 2:
                Toast.makeText(service, R.string.toast_export_notes_failure, Toast.LENGTH_LONG).show();
                EasyTracker.getTracker().sendEvent("ExportService", "Export", "Failure", 0L);
                break;
            case 0:
                Toast.makeText(service, R.string.toast_export_notes_initial, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Any other code goes to the base Handler, which does nothing with it.
                super.handleMessage(message);
                break;
        }
    }

}
