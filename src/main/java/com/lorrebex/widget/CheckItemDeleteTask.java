/*
 * Deletes a check item's record off the main thread, using the item's id appended to the check
 * items URI, then starts a sync if sync is enabled. Nothing is deleted unless the item is in an
 * editing mode when the task runs.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.CheckItemsContract;

class CheckItemDeleteTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    final CheckListItem item;

    public CheckItemDeleteTask(CheckListItem checkListItem, Context context) {
        this.item = checkListItem;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (this.item.isEditing()) {
            this.context.getContentResolver().delete(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, this.item.id), null, null);
            SyncService.startSyncIfEnabled(this.context);
        }
        return null;
    }
}
