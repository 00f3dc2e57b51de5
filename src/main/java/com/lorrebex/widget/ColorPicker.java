package com.lorrebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnonor.notes.R;

/**
 * A palette container aligned to the top, an optional shadow below it, and a ColorPickerView
 * inside the container.
 */
public class ColorPicker extends RelativeLayout {

	OnColorChangedListener pickerListener;
	long spaceId = -1;

	private boolean showOverscrollShadow;
	private LinearLayout palettesContainer;
	private int backgroundColor;

	private OnSwatchSelectedListener swatchListener;
	ColorPickerView palette;

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.com_lorrebex_widget_ColorPicker, 0, 0);
		// Index 0 is read as the shadow flag, and index 1 as the background colour, which defaults
		// to color_picker_background.
		showOverscrollShadow = arr.getBoolean(0, false);
		backgroundColor = arr.getColor(1, context.getResources().getColor(R.color.color_picker_background));
		arr.recycle();
		setUpViews(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.com_lorrebex_widget_ColorPicker, 0, 0);
		showOverscrollShadow = arr.getBoolean(0, false);
		backgroundColor = arr.getColor(1, context.getResources().getColor(R.color.color_picker_background));
		arr.recycle();
		setUpViews(context);
	}

	/**
	 * Without attributes no shadow is added and the default background colour is used.
	 */
	public ColorPicker(Context context) {
		super(context);
		backgroundColor = context.getResources().getColor(R.color.color_picker_background);
		setUpViews(context);
	}

	/**
	 * Set the listener that receives notification that the user changed color.
	 * @param listener The new OnColorChangedListener
	 */
	public void setListener(OnColorChangedListener listener) {
		pickerListener = listener;
	}

	/**
	 * Set id of the space in question. Ids of 1 and above start a background load.
	 * @param spaceId The id of the space.
	 */
	public void setSpaceId(long spaceId) {
		this.spaceId = spaceId;
		// Values below 1 are stored but start no load.
		if(spaceId >= 1)
			new LoadColorTask(this, getContext()).execute(spaceId);
	}

	/**
	 * Get the space id attached to this view
	 */
	public long getSpaceId() {
		return spaceId;
	}

	/**
	 * Change the currently selected swatch in the picker view.
	 * @param hex The swatch to select
	 */
	public void setSelectedSwatch(String hex) {
		// A null hex leaves the current selection unchanged.
		if(hex != null)
			palette.setSelectedSwatch(hex);
	}

	/**
	 * Must run after showOverscrollShadow and backgroundColor are set, because both are read here
	 * only once.
	 */
	private void setUpViews(Context context) {
		swatchListener = new ColorPickerSwatchListener(this);

		palettesContainer = new LinearLayout(context);
		// The id lets the shadow be laid out BELOW this container.
		palettesContainer.setId(R.id.color_picker_palettes);
		int paddingvert = context.getResources().getDimensionPixelSize(R.dimen.color_picker_palette_padding_top_bottom);
		int paddinghoriz = context.getResources().getDimensionPixelSize(R.dimen.color_picker_palette_padding_left_right);
		palettesContainer.setPadding(paddinghoriz, paddingvert, paddinghoriz, paddingvert);
		palettesContainer.setBackgroundColor(backgroundColor);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP);
		palettesContainer.setLayoutParams(params);
		addView(palettesContainer);

		// Manually add a shadow view
		if (showOverscrollShadow) {
			View shadow = new View(context);
			shadow.setBackgroundResource(R.drawable.nova_note_overscroll_shadow_footer);
			LayoutParams shadowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(R.dimen.nova_note_overscroll_shadow_height));
			shadowParams.addRule(BELOW, R.id.color_picker_palettes);
			shadow.setLayoutParams(shadowParams);
			addView(shadow);
		}

		//finally add the palette view
		palette = new ColorPickerView(context);
		palette.setListener(swatchListener);
		palettesContainer.addView(palette);
	}
}
