/*
 * Text row that paints a thin divider along its bottom edge unless it has been marked as the last
 * row; the divider's width and color are read from resources once, at construction.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnonor.notes.R;

public class AttachmentItem extends TextView {

	private int dividerStrokeWidth;
	private int halfStrokeWidth;
	private Paint dividerPaint;
	private boolean isLast;
	
	public AttachmentItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	public AttachmentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public AttachmentItem(Context context) {
		super(context);
		initPaint(context);
	}
	
	private void initPaint(Context context) {
        Resources resources = context.getResources();
        dividerStrokeWidth = resources.getDimensionPixelSize(R.dimen.nova_attachment_divider_stroke_width);
        // Odd widths above one are rounded down to even (3 becomes 2, 5 becomes 4), so
        // halfStrokeWidth is exact and the stroke lands on whole pixels; a width of 1 stays 1 with
        // a half of 0.
        if ( dividerStrokeWidth > 1 && ( dividerStrokeWidth % 2 == 1 ) ) {
            dividerStrokeWidth--;
        }
        halfStrokeWidth = dividerStrokeWidth / 2;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(dividerStrokeWidth);
        // Anti-aliasing is off so the whole-pixel stroke is drawn with hard edges.
        dividerPaint.setAntiAlias(false);
        dividerPaint.setColor(resources.getColor(R.color.nova_attachment_divider));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dividerPaint != null && !isLast) {
            // The line is centred halfStrokeWidth + 1 pixels above the bottom edge, so a 2 px
            // stroke on a 48 px row is drawn at y = 46 and covers rows 45 and 46, staying inside
            // the view.
            canvas.drawLine(0, this.getHeight() - this.halfStrokeWidth - 1, this.getWidth(), this.getHeight() - this.halfStrokeWidth - 1, dividerPaint);
        }
	}
	
	public void setIsLast(boolean last) {
		this.isLast = last;
		// Invalidating makes onDraw run again, so a change of position adds or removes the
		// divider.
		invalidate();
	}
	
}
