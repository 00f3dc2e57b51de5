/*
 * Draws an expanded radial pad, maps touch points to its segments, and highlights one segment with
 * a filled pie wedge. On top of the wedge it draws two layers of spokes from the centre. setPad
 * must be called before any hit test or highlight. It sizes the per-segment caches of paths,
 * bounds, regions and fill paints from the pad's slice list. Segment numbers are 1-based
 * everywhere, and each helper subtracts one to index its array. Geometry is built lazily on the
 * first draw or hit test and is cached after that.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.List;

public class BurstPadExpanded extends RelativeLayout {
    private BurstPad pad;

    private int segmentCount;

    /**
     * π/180, used to turn slice offsets in degrees into radians for Math.cos and Math.sin.
     */
    private float degreesToRadians = 0.017453292F;

    private int innerStrokeColor;
    private float innerStrokeWidth;

    private int outerStrokeColor;
    private float outerStrokeWidth;

    private int fillColor;

    private Path[] segmentPaths;
    private Region[] segmentRegions;
    private RectF[] segmentBounds;

    /**
     * 1-based segment that is currently highlighted, or -1 for none.
     */
    private int highlightedSegment = -1;
    private int previousHighlightedSegment = -1;

    private Paint innerStrokePaint;
    private Paint outerStrokePaint;
    /**
     * One fill Paint per segment, read at segment minus one; setPad replaces the empty list made
     * in initPaints.
     */
    private List fillPaints;

    private Path innerPath;
    private Path outerPath;

    private RectF bounds;
    private Point center;

    public BurstPadExpanded(Context context) {
        super(context);
        initPaints();
    }

    public BurstPadExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BurstPadExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Reads colours and stroke widths from resources once per instance. Both spoke paints stroke
     * with round caps and differ only in colour and width.
     */
    private void initPaints() {
        innerStrokeColor = getResources().getColor(R.color.burstpad_expanded_segment_stroke_inner);
        innerStrokeWidth = getResources().getDimension(R.dimen.burstpad_segment_stroke_width_inner);

        outerStrokeColor = getResources().getColor(R.color.burstpad_expanded_segment_stroke_outer);
        outerStrokeWidth = getResources().getDimension(R.dimen.burstpad_segment_stroke_width_outer);

        fillPaints = new ArrayList();
        fillColor  = getResources().getColor(R.color.burstpad_expanded_segment_fill);

        innerStrokePaint = new Paint();
        innerStrokePaint.setAntiAlias(true);
        innerStrokePaint.setStyle(Paint.Style.STROKE);
        innerStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        innerStrokePaint.setStrokeWidth(innerStrokeWidth);
        innerStrokePaint.setColor(innerStrokeColor);

        outerStrokePaint = new Paint();
        outerStrokePaint.setAntiAlias(true);
        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        outerStrokePaint.setStrokeWidth(outerStrokeWidth);
        outerStrokePaint.setColor(outerStrokeColor);
    }

    /**
     * Clears the spoke paths so onDraw rebuilds them for the new slices, and allocates fresh
     * per-segment caches. pad must not be null, since its slices are read at once.
     */
    public void setPad(BurstPad pad) {
        this.pad = pad;
        innerPath = null;
        outerPath = null;

        segmentCount = this.pad.slices.size();

        segmentPaths  = new Path[segmentCount];
        segmentBounds = new RectF[segmentCount];
        segmentRegions = new Region[segmentCount];
        fillPaints = new ArrayList(segmentCount);

        for(int p = 0; p < segmentCount; p++) {
            Paint fill = new Paint();
            // Every segment gets the same fill colour, drawn without anti-aliasing.
            fill.setAntiAlias(false);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(fillColor);
            fillPaints.add(fill);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Centre and bounds come from the view size at the first draw and are kept after that.
        // segmentPath fills them the same way if a hit test runs first.
        if(center == null)
            center = new Point(getWidth()/2, getHeight()/2);
        if(bounds == null)
            bounds = new RectF(0, 0, getWidth(), getHeight());

        int segmentIndex;

        if(highlightedSegment > -1)
            segmentIndex = highlightedSegment;
        else if(previousHighlightedSegment > -1)
            segmentIndex = previousHighlightedSegment;
        else
            segmentIndex = -1;

        if(segmentIndex > -1 && segmentPath(segmentIndex) != null) {
            Path p = segmentPath(segmentIndex);
            // segmentIndex is 1-based, so the paint is read at segmentIndex - 1. For example,
            // highlighted segment 2 uses fillPaints index 1.
            canvas.drawPath(p, (Paint) fillPaints.get(segmentIndex - 1));
        }

        float radius;

        // spokes between slices, skipping the slice at 157.5 degrees
        if(innerPath == null && pad != null) {
            innerPath = new Path();
            // Inner spokes stop innerStrokeWidth short of half the width. With a 200 px wide view
            // and a 4 px stroke, each spoke is 96 px long.
            radius = getWidth() / 2f - innerStrokeWidth;
            innerPath.moveTo(center.x, center.y);
            for (BurstPadItem s : (List<BurstPadItem>) pad.slices) {
                if(s.offsetX != 157.5F) {
                    innerPath.rLineTo((float) Math.cos(s.offsetX * degreesToRadians) * radius,
                            (float) Math.sin(s.offsetX * degreesToRadians) * radius);
                    // rLineTo is relative to the last point, so returning to the centre makes each
                    // spoke start there.
                    innerPath.moveTo(center.x, center.y);
                }
            }
        }

        if(outerPath == null && pad != null) {
            outerPath = new Path();
            radius = getWidth() / 2f - outerStrokeWidth;
            outerPath.moveTo(center.x, center.y);
            for (BurstPadItem s : (List<BurstPadItem>) pad.slices) {
                if(s.offsetX != 157.5F) {
                    outerPath.rLineTo((float) Math.cos(s.offsetX * degreesToRadians) * radius,
                            (float) Math.sin(s.offsetX * degreesToRadians) * radius);
                    outerPath.moveTo(center.x, center.y);
                }
            }
        }

        // Outer spokes are drawn first, so the inner layer lies on top of them.
        if(outerPath != null)
            canvas.drawPath(outerPath, outerStrokePaint);

        if(innerPath != null)
            canvas.drawPath(innerPath, innerStrokePaint);

        super.onDraw(canvas);
    }

    /**
     * Segment 1 starts one sliceAngle before its slice's offset, so it reaches back past the first
     * spoke. For example, offsetX 0 and sliceAngle 45 give a start of -45 degrees.
     */
    private float segmentStartAngle(int segment) {
        if(pad == null)
            return 0;
        else  {
            if(segment == 1 )
                return ((BurstPadItem) pad.slices.get(segment -1)).offsetX - pad.sliceAngle;
            else
                return ((BurstPadItem) pad.slices.get(segment   -1)).offsetX;
        }
    }

    /**
     * The first and last segments sweep twice sliceAngle and the rest sweep once. With sliceAngle
     * 45 and four slices, the sweeps are 90, 45, 45 and 90.
     */
    private float segmentSweepAngle(int segment) {
        float r;
        if(pad == null)
            r = 0;
        else {
            int stlice = segment - 1;
            if(stlice == 0 || stlice == pad.slices.size() - 1)
                r = pad.sliceAngle * 2;
            else
                r = pad.sliceAngle;
        }
        return r;
    }

    /**
     * Builds a pie wedge: an arc on the oval inscribed in bounds, a line back to the centre, then
     * a close. The result is cached per segment. segment must lie in 1..segmentCount, or the array
     * index is out of range.
     */
    private Path segmentPath(int segment) {
        int index = segment - 1;
        if(center == null)
            center = new Point(getWidth()/2, getHeight()/2);
        if(bounds == null)
            bounds = new RectF(0, 0, getWidth(), getHeight());

        if(pad == null)
            return null;
        else {
            if(segmentPaths[index] == null) {
                segmentPaths[index] = new Path();
                segmentPaths[index].addArc(bounds,
                        segmentStartAngle(segment), segmentSweepAngle(segment));
                segmentPaths[index].lineTo(center.x, center.y);
                segmentPaths[index].close();
            }
            return segmentPaths[index];
        }
    }

    /**
     * Exact bounding box of the wedge path, cached per segment. containsPoint uses it as the quick
     * first test, and segmentRegion uses it as the clip.
     */
    private RectF segmentRect(int segment) {
        int index = segment - 1;
        if(segmentBounds[index] == null) {
             Path p = segmentPath(segment);
             if(p == null) {
                 return null;
             }
             else {
                 segmentBounds[index] = new RectF();
                 p.computeBounds(segmentBounds[index], true);
             }
        }
        return segmentBounds[index];
    }

    /**
     * Returns null when no pad is set or segment is beyond segmentCount. The region is the wedge
     * path clipped to its bounds, with the bounds cast to int toward zero.
     */
    private Region segmentRegion(int segment) {
        int index = segment - 1;
        if(pad == null || index >= segmentCount)
            return null;
        else {
            if(segmentRegions[index] == null) {
                Path p = segmentPath(segment);
                RectF b = segmentRect(segment);
                if(p == null || b == null) {
                    return null;
                } else {
                    segmentRegions[index] = new Region();
                    segmentRegions[index].setPath(p,
                            new Region((int) b.left, (int) b.top, (int) b.right, (int) b.bottom));
                }
            }
            return segmentRegions[index];
        }
    }

    /**
     * Tests the rectangle before the region, so the costlier region is only built for points
     * inside the wedge's bounding box.
     */
    private boolean containsPoint(int segment, int x, int y) {
        RectF rect = segmentRect(segment);
        if(rect == null || !rect.contains(x, y)) {
            return false;
        }
        Region region = segmentRegion(segment);
        if(region == null || !region.contains(x, y)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the first segment whose wedge holds the point, or -1 for no hit. Segments 1 to 3 are
     * always tried, and 4 to 6 only when that many exist. Slices past six never match.
     */
    int segmentAt(int x, int y) {
        if(containsPoint(1, x, y))
            return 1;
        else if(containsPoint(2, x, y))
            return 2;
        else if(containsPoint(3, x, y))
            return 3;
        else if(segmentCount > 3 && containsPoint(4, x, y))
            return 4;
        else if(segmentCount > 4 && containsPoint(5, x, y))
            return 5;
        else if(segmentCount > 5 && containsPoint(6, x, y))
            return 6;
        else
            return -1;
    }

    /**
     * -1 and 0 clear both the current and the previous highlight. Any other value becomes current,
     * and the old current becomes previous. invalidate schedules onDraw to repaint the fill.
     */
    void setHighlightedSegment(int segment) {
        if(segment != -1 && segment != 0) {
            previousHighlightedSegment = highlightedSegment;
            highlightedSegment = segment;
        } else {
            highlightedSegment = -1;
            previousHighlightedSegment = -1;
        }
        invalidate();
    }
}
