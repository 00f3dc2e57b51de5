package com.obnonor.notes;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

class NotesTouchListener implements View.OnTouchListener {
   final Notes notes;

   NotesTouchListener(Notes notes) {
      this.notes = notes;
   }

   @Override
   public boolean onTouch(View v, final MotionEvent event) {
      boolean consume = false;

      // Only the first finger going down matches; masking strips the pointer index bits.
      if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
         // While showAnimator.isRunning() is true or the picker is visible, message 8 with FALSE is sent
         // and the touch is consumed.
         if ((notes.showAnimator != null && notes.showAnimator.isRunning())
               || notes.colorPicker.getVisibility() == View.VISIBLE) {
            notes.handler.sendMessage(Message.obtain(notes.handler,
                  8, Boolean.FALSE));
            consume = true;
         }
      }

      return consume;
   }
}
