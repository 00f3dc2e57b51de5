/*
 * Handles the soft keyboard's Done action in a note editor: it hides the keyboard and tells the
 * host's fragment that editing has finished. Other editor actions pass through to default
 * handling.
 */
package com.obnonor.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class EditorActionHandler implements TextView.OnEditorActionListener
{
   final NoteContentView host;

   EditorActionHandler(NoteContentView host)
   {
      this.host = host;
   }

   @Override
   public boolean onEditorAction(TextView textView, int actionCode, KeyEvent actionKey)
   {
      // Only IME_ACTION_DONE is handled.
      if(actionCode == EditorInfo.IME_ACTION_DONE)
      {
         InputMethodManager editorManager =
               (InputMethodManager) textView.getContext()
                     .getSystemService(Context.INPUT_METHOD_SERVICE);
         editorManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

         // The host may have no fragment attached, in which case only the keyboard is hidden.
         if(host.noteFragment != null)
         {
            host.noteFragment.onEditDone();
         }
         // Returning true consumes the action, and false lets the TextView run its default
         // behaviour.
         return true;
      }

      return false;
   }
}
