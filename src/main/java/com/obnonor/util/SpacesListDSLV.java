package com.obnonor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;
import com.obnonor.notes.R;

/**
 * Adds drag shadows and a configurable drag limit on top of the base class.
 */
public class SpacesListDSLV extends DragSortListView {
	
	// highest position an item may be dragged to; -1 means the last item
	public int dragLimit = -1;
	
	public SpacesListDSLV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * y is offset by the same height as the top shadow strip drawn in dispatchDraw.
     */
    @Override
    public boolean startDrag(int position, View dragHandle, int sectionHit, int x, int y) {
    	return super.startDrag(position,
    					dragHandle,
    					sectionHit,
    					x,
    					y + getContext().getResources().getDimensionPixelSize(
                                R.dimen.nova_spaces_list_drag_top_shadow_height
                             ));
    }

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// draw shadows above and below the floating view
		if (mFloatView != null && !isRemoveDrag()) {
			// Both strips use the top shadow's height. The top strip ends at mFloatLoc.y, and the bottom
			// strip starts at mFloatLoc.y plus mFloatView's height. Each save/restore pair keeps its translate and
			// clip from affecting later drawing.
			int shadowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.nova_spaces_list_drag_top_shadow_height);
			int width = mFloatView.getWidth();
			float height;
			
			height = mFloatView.getHeight();
			
			canvas.save();
			canvas.translate(mFloatLoc.x, mFloatLoc.y - shadowHeight);
			canvas.clipRect(0, 0, width, shadowHeight);
			GradientDrawable topShadow = (GradientDrawable) getContext().getResources()
					.getDrawable(R.drawable.nova_spaces_list_drag_top_shadow);
			topShadow.setBounds(0, 0, width, shadowHeight);
			topShadow.setSize(width, shadowHeight);
			topShadow.draw(canvas);
			canvas.restore();
			
			canvas.save();
			
			canvas.translate(mFloatLoc.x, mFloatLoc.y + height);
			canvas.clipRect(0, 0, width, shadowHeight);
			GradientDrawable bottomShadow = (GradientDrawable) getContext().getResources()
					.getDrawable(R.drawable.nova_spaces_list_drag_drop_shadow);
			bottomShadow.setBounds(0, 0, width, shadowHeight);
			bottomShadow.setSize(width, shadowHeight);
			bottomShadow.draw(canvas);
			
			canvas.restore();
		}
	}

	@Override
	public void cancelDrag() {
		super.cancelDrag();
	}
	
	@Override
	protected void measureFloatView() {
		super.measureFloatView();
        // The float view's tag must hold an Integer height. A missing tag or any other type fails
        // here.
        View v = getFloatView();
        if (v != null) {
            setFloatViewHeight((Integer)v.getTag());
        }
	}

	@Override
	protected int getMaxDragPos() {
		// Any dragLimit below 0 falls back to the last index, so 10 items gives 9.
		return dragLimit > -1 ? dragLimit : getCount() - 1;
	}
	
}
