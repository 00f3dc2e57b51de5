/*
 * Opens RecentActivity only when the stored notification count is above zero. An absent preference
 * reads as -1 and, like zero, shows a toast instead. The click is tracked in every case.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class RecentActivityClickListener implements View.OnClickListener {
   final Notes notes;

   RecentActivityClickListener(final Notes notes) {
      this.notes = notes;
   }

   @Override
   public void onClick(final View v) {
      if (notes.prefs.getInt("num_activity_notifications", -1) > 0) {
         notes.startActivity(new Intent(notes, RecentActivity.class));
      } else {
         Toast.makeText(notes, R.string.toast_no_recent_activity, Toast.LENGTH_SHORT).show();
      }
      notes.metrics.trackEvent("Recent Activity Badge Clicked", null);
   }
}
