/*
 * Background task that reads a stream's color code from the streams content provider and, back on
 * the main thread, marks the matching swatch selected in the picker's palette. The stream id is
 * the first argument given to execute.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obnonor.notes.provider.StreamsContract;

class LoadColorTask extends AsyncTask<Long, Void, String> {

	final ColorPicker picker;
	private Context context;

	public LoadColorTask(ColorPicker picker, Context context) {
		this.picker = picker;
		this.context = context;
	}

	@Override
	protected String doInBackground(Long... params) {
		long spaceId = params[0];
		return loadColorCode(spaceId);
	}
	
	@Override
	protected void onPostExecute(String colorCode) {
		applyColor(colorCode);
	}
	
	
	protected String loadColorCode(long spaceId) {
		
		// default
		String colorCode = null;
		
		// Without a context, or with an id below 1, the query is skipped and null is returned;
		// that null still reaches setSelectedSwatch.
		if(context == null || spaceId < 1)
			return colorCode;
        final Cursor cursor = context.getContentResolver().query(
        		ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId), 
        		new String [] { "stream_color_code" }, 
				null, null, null);
        
        // A null cursor or an empty result also leaves the color code null.
        if(cursor != null) {
        	
        	// only want the first row
        	if(cursor.moveToFirst()) {
        		colorCode = cursor.getString(
		    			cursor.getColumnIndex(
		    					"stream_color_code"));
        	}
        	// The cursor is closed whether or not a row was found.
        	cursor.close();
        }
        return colorCode;
	}

	protected void applyColor(String colorCode) {
		picker.palette.setSelectedSwatch(colorCode);
	}
}
