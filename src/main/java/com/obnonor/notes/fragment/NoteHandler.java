/*
 * Runs Note actions on the handler's thread, chosen by message code. Code 0 refreshes the options
 * menu, 1 deletes the note, 2 hides the bottom bar, 3 attaches the bottom bar and 4 hides the
 * attach bar. Code 5 requests a sync, 6 updates the attach-document button and 7 shows the
 * checklist tooltip.
 */
package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;

class NoteHandler extends Handler {
        final Note note;

        NoteHandler(Note note) {
            // The no-argument Handler constructor binds to the creating thread's Looper, so the
            // handler must be built on a thread that has one.
            super();
            this.note = note;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (note.getSherlockActivity() != null) {
                        note.getSherlockActivity().invalidateOptionsMenu();
                    }
                    break;
                    
                case 1:
                    note.deleteNote();
                    break;
                    
                case 2:
                    note.hideBottomBar();
                    break;
                    
                case 3:
                    note.attachBottomBar();
                    break;
                    
                case 4:
                    // false is passed here, unlike the touch listeners, which call
                    // hideAttachBar(true).
                    note.hideAttachBar(false);
                    break;
                    
                case 5:
                    SyncService.startSyncIfEnabled(note.getActivity());
                    break;
                    
                case 6:
                    if (note.getActivity() != null) {
                        AccountPrefs accountPrefs = AccountPrefs.from(note.getActivity());
                        if (note.attachBar != null) {
                            if (note.attachBar.findViewById(R.id.bottombar_attach_doc) != null) {
                                // The attach-document button shows only for accounts whose level
                                // is above 0 and is hidden otherwise.
                                note.attachBar.findViewById(R.id.bottombar_attach_doc)
                                .setVisibility(accountPrefs.accountLevel > 0 ? View.VISIBLE : View.GONE);
                            }
                            
                        }
                    }
                    break;
                    
                case 7:
                    note.showChecklistTooltip();
                    break;
                    
                default:
                    // Unknown codes go to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }
