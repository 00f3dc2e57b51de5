/*
 * Lays out a checklist item's children in a relative layout and then draws a vertical dashed
 * divider over them, set a fixed offset left of the child with id text. All three constructors
 * build the divider paint from resource values through initDivider.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obnonor.notes.R;

public class CheckItemRelativeLayout extends RelativeLayout {
    private Paint dividerPaint;
    private Path dividerPath;

    int dashX = -1;

    public CheckItemRelativeLayout(Context context) {
        super(context);
        initDivider();
    }

    public CheckItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDivider();
    }

    public CheckItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDivider();
    }

    private void initDivider() {
        // Clears the will-not-draw flag that ViewGroups carry by default.
        setWillNotDraw(false);
        Resources res = getContext().getResources();
        float strokeWidth = res.getDimension(R.dimen.checklist_cell_divider_width);
        float dotWidth    = res.getDimension(R.dimen.checklist_cell_divider_dash_length);
        float dotGap      = res.getDimension(R.dimen.checklist_cell_divider_dash_gap);
        int color         = res.getColor(R.color.checklist_stroke);

        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setColor(color);
        dividerPaint.setStrokeWidth(strokeWidth);
        // Dashes alternate dotWidth drawn and dotGap blank, beginning at phase 0.
        dividerPaint.setPathEffect(new DashPathEffect(new float[]{dotWidth, dotGap}, 0));
        dividerPath = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the divider above them.
        super.dispatchDraw(canvas);
        View v = findViewById(R.id.text);
        // The position changes only when the text view has a width, so an earlier value survives
        // passes where it has none. Before any such pass, dashX is -1.
        if(v != null && v.getWidth() > 0)
            dashX = v.getLeft() - getContext().getResources().getDimensionPixelSize(R.dimen.checkitem_dash_offset);
        // A dashX of zero or less skips the divider, for example when the offset is at least the
        // text view's left edge.
        if(dashX > 0) {
            // reset clears the reused path before the line from top to bottom is added again.
            dividerPath.reset();
            dividerPath.moveTo(dashX, 0);
            dividerPath.lineTo(dashX, getHeight());
            canvas.drawPath(dividerPath, dividerPaint);
        }
    }
}
