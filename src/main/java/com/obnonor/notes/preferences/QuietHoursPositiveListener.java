/*
 * OK button of the quiet hours dialog: saves the picker times through saveQuietHours, which also
 * refreshes the summary, and leaves the checkbox checked.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;

class QuietHoursPositiveListener implements DialogInterface.OnClickListener {
    final NotificationPrefs outer;

    QuietHoursPositiveListener(NotificationPrefs notificationPrefs) {
        outer = notificationPrefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        outer.saveQuietHours();
    }
}
