/*
 * Builds a display model of one space from the cursor's current row and binds it into a list cell.
 * The constructor reads the row's columns and derives private, shared and owner flags and an icon
 * resource from them. inflateView creates a cell with scaled text, and bindView fills it, taking
 * the bevel colors and selector from SpacesAdapter by the space's color code. Fields are public
 * and are filled only in the constructor.
 */
package com.obnonor.notes.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrebex.widget.SpaceListCell;
import com.obnonor.notes.R;

public class SpaceItem extends SpaceItemBase {
	public boolean isPrivate;
	public boolean isShared;
	public boolean isOwner;
	public int contributorCount;
	public int objectCount;
	
	public int iconRes;
	
	public SpaceItem(Cursor spaceCursor) {
		// These defaults are all overwritten by the cursor reads further down.
		isPrivate = false;
		isShared  = false;
		isOwner   = true;
		
		contributorCount = 0;
		objectCount      = 0;
		
		iconRes = 0;
		
		int columnIdId           = spaceCursor.getColumnIndex("_id");
        int columnNameId         = spaceCursor.getColumnIndex("stream_name");
        int columnContributorsId = spaceCursor.getColumnIndex("stream_contributor_count");
        int columnNoteCountId    = spaceCursor.getColumnIndex("stream_object_count");
        int columnColorCodeId    = spaceCursor.getColumnIndex("stream_color_code");
        int columnOwnerId        = spaceCursor.getColumnIndex("stream_created_by");
		
		id = spaceCursor.getLong(columnIdId);
		
		// Space id 1 is treated as the private space: it gets the personal icon, and bindView
		// gives it the always-private mode text.
		isPrivate = id == 1;
		
		name = spaceCursor.getString(columnNameId);
		contributorCount = spaceCursor.getInt(columnContributorsId);
		// Shared means more than one contributor, e.g. a count of 1 stays private and 2 becomes
		// shared.
		isShared = contributorCount > 1;
		objectCount = spaceCursor.getInt(columnNoteCountId);
		colorCode = spaceCursor.getString(columnColorCodeId);
		// The owner flag is true only when the creator column holds 1.
		isOwner = spaceCursor.getLong(columnOwnerId) == 1;
		
		// Icon precedence: id 1 gets the personal icon even when shared, then shared spaces get
		// the shared icon, and all others keep the private icon.
		iconRes = R.drawable.ic_list_space_private;
	    if (isPrivate) {
	        iconRes = R.drawable.ic_list_space_personal;
	    } else if (isShared) {
	        iconRes = R.drawable.ic_list_space_shared;
	    }
	}
	
	/**
	 * Returns null when context is null; text sizes are scaled once from the layout's pixel sizes,
	 * e.g. 16px with scale 1.5 becomes 24px.
	 */
	public View inflateView(Context context, ViewGroup parent, float textScale) {
		View view = null;
		
	    if (context != null) {
	    	view = LayoutInflater.from(context).inflate(R.layout.nova_space_list_cell, parent, false);
	    	
	    	TextView spaceName = (TextView) view.findViewById(R.id.space_name);
	    	TextView spaceMode = (TextView) view.findViewById(R.id.space_mode);
	    	TextView spaceObjects = (TextView) view.findViewById(R.id.space_object_count);
	    	
	    	spaceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, spaceName.getTextSize() * textScale);
	    	spaceMode.setTextSize(TypedValue.COMPLEX_UNIT_PX, spaceMode.getTextSize() * textScale);
	    	spaceObjects.setTextSize(TypedValue.COMPLEX_UNIT_PX, spaceObjects.getTextSize() * textScale);
	    }
	    
	    return view;
	}
	
	public void bindView(View itemView) {
		if (itemView != null) {
	    	ImageView iconView = (ImageView) itemView.findViewById(R.id.space_icon);
	    	TextView nameView = (TextView) itemView.findViewById(R.id.space_name);
	    	TextView modeView = (TextView) itemView.findViewById(R.id.space_mode);
	    	TextView countView = (TextView) itemView.findViewById(R.id.space_object_count);
	    	
	    	// The cast below requires the cell root to be a SpaceListCell; both bevel colors and
	    	// the background selector come from the space's color code.
	    	int topColor = itemView.getResources().getColor(SpacesAdapter.getTopBevelRes(colorCode));
            int bottomColor = itemView.getResources().getColor(SpacesAdapter.getBottomBevelRes(colorCode));
            
            ((SpaceListCell) itemView).setColors(topColor, bottomColor);
            itemView.setBackgroundResource(SpacesAdapter.getSelectorRes(colorCode));
	    	
	    	iconView.setImageResource(iconRes);
	    	nameView.setText(name);
	    	if (id == 1) {
	    		modeView.setText(R.string.space_mode_always_private);
	    	} else {
	    		modeView.setText(isShared ? R.string.space_mode_shared : R.string.space_mode_private);
	    	}
	    	// A negative count clears the text, while zero shows "0".
	    	countView.setText(objectCount >= 0 ? Integer.toString(objectCount) : null);
	    }
	}
}
