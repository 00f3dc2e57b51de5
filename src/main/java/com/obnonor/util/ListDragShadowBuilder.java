/*
 * Builds the floating view shown while a list row is dragged. The library's float image is
 * enlarged by 10 percent, trimmed to the list width and wrapped in one frame that is inflated once
 * and reused. onCreateFloatView puts the image into that frame, and onDestroyFloatView hands the
 * image back to the library and empties the frame, so the two calls alternate for each drag.
 */
package com.obnonor.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.SimpleFloatViewManager;
import com.obnonor.notes.R;

public class ListDragShadowBuilder extends SimpleFloatViewManager
{
    public ListDragShadowBuilder(ListView l)
    {
        this(l, -1);
    }

    public ListDragShadowBuilder(ListView l, int mPosition)
    {
        super(l);
        
        listView = l;
        
        LayoutInflater inflater = LayoutInflater.from(l.getContext());
        // Inflated once per builder with no parent, so the same frame is reused for every drag.
        dragFrame = (FrameLayout) inflater.inflate(R.layout.nova_spaces_list_drag_item, null);
    }

    public void setDragView(View selectedView) {
        dragView = selectedView;
    }

    protected boolean shouldScale() {
        return true;
    }

    @Override
    public View onCreateFloatView(int mDragPointX, int mDragPointY) {
        View v = super.onCreateFloatView(mDragPointX, mDragPointY);
        // A null float view from the library is passed through, and the frame is left untouched.
        if(v==null)
            return null;

        ImageView iv = (ImageView)v;
        // The library's float view must be an ImageView holding a BitmapDrawable; any other type
        // fails these casts.
        Bitmap bm = ((BitmapDrawable)iv.getDrawable()).getBitmap();

        int w = bm.getWidth();
        int h = bm.getHeight();
        int newW = w;
        int newH = h;
        if(shouldScale())
        {
            // With a scale of 1.1, a 400x100 bitmap becomes 440x110; the int cast drops fractions.
            newW = (int)(w * scale);
            newH = (int)(h * scale);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, newW, newH, true);
            // The source bitmap is recycled only when the scaled copy is mutable.
            if(scaledBitmap.isMutable())
                bm.recycle();

            // the scaled view takes the list's width; wider images are cropped around their center
            int flvWidth = listView.getWidth();

            if(newW > flvWidth)
            {
                // Crops the same amount from each side: with newW 440 and a list width of 400, the
                // 400-wide window starts at x=20.
                Bitmap leftRightCroppedBitmap = Bitmap.createBitmap(scaledBitmap, (newW - flvWidth) / 2, 0, flvWidth, newH);

                if(leftRightCroppedBitmap.isMutable())
                    scaledBitmap.recycle();

                scaledBitmap = leftRightCroppedBitmap;
            }

            newW = flvWidth;

            iv.setLayoutParams(new ViewGroup.LayoutParams(newW, newH));
            iv.setImageBitmap(scaledBitmap);
        }

        //set the view we want to drag
        dragFrame.addView(iv);
        // The tag holds the unscaled bitmap height h, not the scaled newH.
        dragFrame.setTag(h);

        // When scaling is off, these are the bitmap's own width and height.
        dragFrame.setLayoutParams(new ViewGroup.LayoutParams(newW, newH));

        return dragFrame;
    }

    @Override
    public void onDestroyFloatView(View view) {
        // Accepts only the frame returned by onCreateFloatView.
        if(view!=dragFrame)
            throw new IllegalArgumentException("Invalid float view: " + view);

        // The library's cleanup receives the inner ImageView it created, not the wrapping frame.
        super.onDestroyFloatView(dragFrame.getChildAt(0));

        // Emptying the frame lets the next onCreateFloatView add a new image to it.
        dragFrame.removeAllViews();
    }

    /**
     * Growth factor for the float image: 1.1 means 10 percent larger in each dimension.
     */
    final float scale = 1.1f;
    ListView listView;
    View dragView;
    FrameLayout dragFrame;
}
