/*
 * Lays out a checklist item's children and then draws a vertical dashed divider over them, placed
 * a fixed offset to the left of the child with id text. Every constructor calls initDivider, which
 * builds the divider paint once from resource dimensions and colour.
 */
package com.lorrebex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obnonor.notes.R;

public class CheckItemLinearLayout extends LinearLayout {
    private Paint dividerPaint;
    private Path dividerPath;

    int dashX = -1;

    public CheckItemLinearLayout(Context context) {
        super(context);
        initDivider();
    }

    public CheckItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDivider();
    }

    @TargetApi(11)
    public CheckItemLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDivider();
    }

    private void initDivider() {
        // Clears the will-not-draw flag that ViewGroups set by default.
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
        // Dash pattern: dotWidth drawn, then dotGap skipped, starting at phase 0.
        dividerPaint.setPathEffect(new DashPathEffect(new float[]{dotWidth, dotGap}, 0));
        dividerPath = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the divider lies on top of them.
        super.dispatchDraw(canvas);
        View v = findViewById(R.id.text);
        // dashX is only updated once the text view has a width, so the last known position is kept
        // through passes where it has none. It stays -1 until then.
        if(v != null && v.getWidth() > 0)
            dashX = v.getLeft() - getContext().getResources().getDimensionPixelSize(R.dimen.checkitem_dash_offset);
        // No divider is drawn while dashX is zero or negative, which includes an offset that
        // reaches or passes the text view's left edge.
        if(dashX > 0) {
            // The path object is reused; reset drops the previous line before the new
            // top-to-bottom one is added.
            dividerPath.reset();
            dividerPath.moveTo(dashX, 0);
            dividerPath.lineTo(dashX, getHeight());
            canvas.drawPath(dividerPath, dividerPaint);
        }
    }
}
