/*
 * A LinearLayout that draws a horizontal bevel line along its top and bottom edges, in colors
 * given through setColors. The line thickness comes from a dimension resource, and no lines are
 * drawn until setColors has been called.
 */
package com.lorrebex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnonor.notes.R;

public class SpaceListCell extends LinearLayout {
    
    private Paint topPaint;
    private Paint bottomPaint;
    
    private int bevelWidth;
    private int halfBevelWidth;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SpaceListCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDimensions(context);
    }

    public SpaceListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDimensions(context);
    }

    public SpaceListCell(Context context) {
        super(context);
        loadDimensions(context);
    }

    /**
     * setWillNotDraw(false) is needed because a LinearLayout otherwise skips onDraw. Odd widths
     * above 1 are rounded down to even so the half-width is exact: 3 becomes 2, giving a half of
     * 1, while 1 stays 1 with a half of 0.
     */
    private void loadDimensions(Context context) {
        setWillNotDraw(false);
        
        Resources r = context.getResources();
        
        bevelWidth = r.getDimensionPixelSize(R.dimen.nova_space_list_cell_bevel_width);
        if (bevelWidth > 1 && bevelWidth % 2 == 1) bevelWidth--;
        halfBevelWidth = bevelWidth / 2;
    }
    
    /* Methods */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (topPaint != null) {
            // The stroke is centred on y = halfBevelWidth, so it covers the top bevelWidth rows.
            canvas.drawLine(0, halfBevelWidth, getWidth(), halfBevelWidth, topPaint);
        }

        if (bottomPaint != null) {
            // Example: height 100 and bevel width 2 give y = 100 - 1 - 1 = 98, which keeps the
            // stroke inside the bottom edge.
            int y = getHeight() - halfBevelWidth - 1;
            canvas.drawLine(0, y, getWidth(), y, bottomPaint);
        }

    }
    
    /**
     * Each call builds fresh Paints, and invalidate redraws the cell with the new colors.
     */
    public void setColors(int topBevelColor, int bottomBevelColor) {
        
        topPaint = new Paint();
        topPaint.setStrokeWidth(bevelWidth);
        topPaint.setAntiAlias(false);
        topPaint.setColor(topBevelColor);
        
        bottomPaint = new Paint();
        bottomPaint.setStrokeWidth(bevelWidth);
        topPaint.setAntiAlias(false);
        bottomPaint.setColor(bottomBevelColor);
        
        invalidate();
    }
    
    

}
