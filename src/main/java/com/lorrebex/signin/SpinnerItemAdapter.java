/*
 * Spinner adapter showing each string on one ellipsized line: the closed spinner uses a custom row
 * with the form color and size, the open list uses the platform dropdown row in black.
 */
package com.lorrebex.signin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnonor.notes.R;

import java.util.List;

public class SpinnerItemAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private float textSize;
	private int textColor;
	private final List<String> items;
	
	public SpinnerItemAdapter(Context context, List<String> objects) {
		super(context, R.layout.sign_in_spinner_item, objects);
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		textColor = context.getResources().getColor(R.color.sign_in_form_text);
		// getDimension returns pixels, which is why bindView sets the size with COMPLEX_UNIT_PX.
		textSize = context.getResources().getDimension(R.dimen.sign_in_form_text_size);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflate a new row if one isn't recycled
			view = inflater.inflate(R.layout.sign_in_spinner_item, parent, false);
		}
		return bindView(view, position, false);
	}
	
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        return bindView(view, position, true);
    }
    
    private View bindView(View view, int position, boolean dropdown) {
    	// A null view or negative position is returned without binding.
    	if (view != null && position >= 0) {
    		//set the values
    		String item = items.get(position);
    		
    		// A null item leaves the row untouched, including any text left in a recycled view.
    		if (item != null) {
    			// Both layouts must contain a TextView with id text1, or the calls below fail.
    			TextView labelView = TextView.class.cast(view.findViewById(android.R.id.text1));
    			labelView.setSingleLine(true);
    			labelView.setEllipsize(TextUtils.TruncateAt.END);
    			// Dropdown rows always use black; the closed spinner uses the form text color.
    			labelView.setTextColor(dropdown ? Color.BLACK : textColor);
    			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    			labelView.setText(item);
    		}
    	}
    	
        return view;
    }
}
