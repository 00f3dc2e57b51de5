/*
 * Unchecks the quiet hours checkbox when its dialog is cancelled, for example with the back key,
 * so the option is not left on unconfirmed.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;

class QuietHoursCancelListener implements DialogInterface.OnCancelListener {
    final NotificationPrefs outer;

    QuietHoursCancelListener(NotificationPrefs notificationPrefs) {
        outer = notificationPrefs;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        outer.quietHoursPref.setChecked(false);
    }
}
