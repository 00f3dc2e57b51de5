/*
 * Cancel button of the quiet hours dialog: unchecks quietHoursPref, undoing the enable that opened
 * the dialog, and leaves the picker times unsaved.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;

class QuietHoursNegativeListener implements DialogInterface.OnClickListener {
    final NotificationPrefs outer;

    QuietHoursNegativeListener(NotificationPrefs notificationPrefs) {
        outer = notificationPrefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        outer.quietHoursPref.setChecked(false);
    }
}
