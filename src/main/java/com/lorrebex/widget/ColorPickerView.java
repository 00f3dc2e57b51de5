/*
 * Builds a horizontal row of six color swatches, each a clickable view inside a framed
 * RelativeLayout, and shows one of them as selected. Clicks are reported to the listener by name,
 * "base_0" to "base_5". The highlight changes only when setSelectedSwatch is called with such a
 * name. That call swaps the frame backgrounds and moves a single shared corner image into the
 * chosen frame. Frame heights start at zero and are filled in by global-layout listeners after the
 * first layout; the first frame's listener sets its height to its width.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnonor.notes.R;

/**
 * view allowing a user to select a color field.
 */
public class ColorPickerView extends LinearLayout implements View.OnClickListener {

    /**
     * six swatches that can be selected.
     */
    private View swatch0;
    private View swatch1;
    private View swatch2;
    private View swatch3;
    private View swatch4;
    private View swatch5;

    /**
     * frames that contain the base layout plus selection swatch.
     */
    RelativeLayout swatchFrame0;
    /**
     * Package-visible, unlike the swatches, because SquareLayoutListener reads and resizes
     * swatchFrame0 from outside this class.
     */
    RelativeLayout swatchFrame1;
    RelativeLayout swatchFrame2;
    RelativeLayout swatchFrame3;
    RelativeLayout swatchFrame4;
    RelativeLayout swatchFrame5;

    /**
     * the selection corner placed in the currently selected frame.
     */
    private ImageView selectionCorner;

    /**
     * the listener told about swatches selected by the user.
     */
    private OnSwatchSelectedListener listener;

    /**
     * whether the device is in landscape, which widens the margins.
     */
    private boolean landscape;

    /**
     * the horizontal margin of each frame, read on first use.
     */
    private int padding = -1;

    public ColorPickerView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        setOrientation(HORIZONTAL);
        // Must be set before any frame is built, since getSwatchFrameParams reads it to choose the
        // margins.
        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        swatchFrame0 = new RelativeLayout(context);
        swatchFrame0.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        // Each frame gets its own params object; if they shared one, a later height change made to
        // one frame would also change the others.
        swatchFrame0.setLayoutParams(getSwatchFrameParams());
        swatchFrame1 = new RelativeLayout(context);
        swatchFrame1.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        swatchFrame1.setLayoutParams(getSwatchFrameParams());
        swatchFrame2 = new RelativeLayout(context);
        swatchFrame2.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        swatchFrame2.setLayoutParams(getSwatchFrameParams());
        swatchFrame3 = new RelativeLayout(context);
        swatchFrame3.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        swatchFrame3.setLayoutParams(getSwatchFrameParams());
        swatchFrame4 = new RelativeLayout(context);
        swatchFrame4.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        swatchFrame4.setLayoutParams(getSwatchFrameParams());
        swatchFrame5 = new RelativeLayout(context);
        swatchFrame5.setBackgroundResource(R.drawable.color_picker_swatch_frame);
        swatchFrame5.setLayoutParams(getSwatchFrameParams());
        // The corner is created once and has no parent until setSelectedSwatch moves it into a
        // frame.
        selectionCorner = new ImageView(context);
        selectionCorner.setImageResource(R.drawable.color_picker_selection_corner);
        selectionCorner.setLayoutParams(getCornerParams());

        // Each swatch fills its whole frame and reports clicks to this view's onClick.
        swatch0 = new View(context);
        swatch0.setBackgroundResource(R.drawable.color_picker_swatch_base_0_selector);
        swatch0.setLayoutParams(getSwatchParams());
        swatch0.setOnClickListener(this);
        swatchFrame0.addView(swatch0);
        swatch1 = new View(context);
        swatch1.setBackgroundResource(R.drawable.color_picker_swatch_base_1_selector);
        swatch1.setLayoutParams(getSwatchParams());
        swatch1.setOnClickListener(this);
        swatchFrame1.addView(swatch1);
        swatch2 = new View(context);
        swatch2.setBackgroundResource(R.drawable.color_picker_swatch_base_2_selector);
        swatch2.setLayoutParams(getSwatchParams());
        swatch2.setOnClickListener(this);
        swatchFrame2.addView(swatch2);
        swatch3 = new View(context);
        swatch3.setBackgroundResource(R.drawable.color_picker_swatch_base_3_selector);
        swatch3.setLayoutParams(getSwatchParams());
        swatch3.setOnClickListener(this);
        swatchFrame3.addView(swatch3);
        swatch4 = new View(context);
        swatch4.setBackgroundResource(R.drawable.color_picker_swatch_base_4_selector);
        swatch4.setLayoutParams(getSwatchParams());
        swatch4.setOnClickListener(this);
        swatchFrame4.addView(swatch4);
        swatch5 = new View(context);
        swatch5.setBackgroundResource(R.drawable.color_picker_swatch_base_5_selector);
        swatch5.setLayoutParams(getSwatchParams());
        swatch5.setOnClickListener(this);
        swatchFrame5.addView(swatch5);

        // Frames are laid out in the order they are added, with swatchFrame0 first.
        addView(swatchFrame0);
        addView(swatchFrame1);
        addView(swatchFrame2);
        addView(swatchFrame3);
        addView(swatchFrame4);
        addView(swatchFrame5);

        // Frame heights stay 0 until these listeners run after layout. swatchFrame0's listener
        // copies its width into its height and then unregisters itself; the other five frames use
        // listener classes of their own.
        swatchFrame0.getViewTreeObserver().addOnGlobalLayoutListener(new SquareLayoutListener(this));
        swatchFrame1.getViewTreeObserver().addOnGlobalLayoutListener(new SquareHeightListenerB(this));
        swatchFrame2.getViewTreeObserver().addOnGlobalLayoutListener(new SquareHeightListenerC(this));
        swatchFrame3.getViewTreeObserver().addOnGlobalLayoutListener(new SquareHeightListenerD(this));
        swatchFrame4.getViewTreeObserver().addOnGlobalLayoutListener(new SquareHeightListenerE(this));
        swatchFrame5.getViewTreeObserver().addOnGlobalLayoutListener(new SquareHeightListenerF(this));
    }

    public void setListener(OnSwatchSelectedListener listener) {
        this.listener = listener;
    }

    private LinearLayout.LayoutParams getSwatchFrameParams() {
        // The margin is read from resources only on the first call, with -1 marking it as not yet
        // read; later frames reuse the value.
        if (padding < 0) {
            padding = getContext().getResources().getDimensionPixelSize(R.dimen.color_picker_palette_padding_left_right);
        }
        // With height 0 and weight 1, the six frames share the row's width and get their real
        // height later from the layout listeners.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        parms.weight = 1;
        // In landscape each side gets four times the margin; for example, a 6 px margin becomes 24
        // px on the left and 24 px on the right.
        parms.leftMargin = landscape ? padding * 4 : padding;
        parms.rightMargin = landscape ? padding * 4 : padding;
        return parms;
    }

    private RelativeLayout.LayoutParams getSwatchParams() {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private RelativeLayout.LayoutParams getCornerParams() {
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the corner image to the bottom-right of whichever frame holds it.
        parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return parms;
    }

    @Override
    public void onClick(View v) {
        // When no listener is set, clicks are ignored entirely.
        if (listener != null) {
            String swatchName = null;
            // Swatches are matched by identity; any other view leaves swatchName null, and nothing
            // is reported.
            if (v == swatch0) {
                swatchName = "base_0";
            } else if (v == swatch1) {
                swatchName = "base_1";
            } else if (v == swatch2) {
                swatchName = "base_2";
            } else if (v == swatch3) {
                swatchName = "base_3";
            } else if (v == swatch4) {
                swatchName = "base_4";
            } else if (v == swatch5) {
                swatchName = "base_5";
            }
            // The click does not change the highlight itself; the listener must call
            // setSelectedSwatch for the selection to show.
            if (swatchName != null) {
                listener.onSwatchSelected(swatchName);
            }
        }
    }

    /**
     * programmatically sets the selected swatch.
     *
     * @param swatchName the name of the swatch to select.
     */
    public void setSelectedSwatch(String swatchName) {

        // Each of these holds the background for the frame with the same digit: exactly one gets
        // the selected drawable, or none does when the name is unknown.
        int l0;
        int l1;
        int l2;
        int l3;
        int l4;
        int l5;

        // The comparison is null-safe because the constant is the receiver, so a null name falls
        // through to the last branch.
        if ("base_0".equals(swatchName)) {
            moveSelectionCorner(swatchFrame0);
            l0 = R.drawable.color_picker_swatch_frame_selected;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame;
        } else if ("base_1".equals(swatchName)) {
            moveSelectionCorner(swatchFrame1);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame_selected;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame;
        } else if ("base_2".equals(swatchName)) {
            moveSelectionCorner(swatchFrame2);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame_selected;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame;
        } else if ("base_3".equals(swatchName)) {
            moveSelectionCorner(swatchFrame3);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame_selected;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame;
        } else if ("base_4".equals(swatchName)) {
            moveSelectionCorner(swatchFrame4);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame_selected;
            l5 = R.drawable.color_picker_swatch_frame;
        } else if ("base_5".equals(swatchName)) {
            moveSelectionCorner(swatchFrame5);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame_selected;
        } else {
            // An unknown or null name takes the corner out of every frame and leaves all frames
            // unselected.
            moveSelectionCorner(null);
            l0 = R.drawable.color_picker_swatch_frame;
            l1 = R.drawable.color_picker_swatch_frame;
            l2 = R.drawable.color_picker_swatch_frame;
            l3 = R.drawable.color_picker_swatch_frame;
            l4 = R.drawable.color_picker_swatch_frame;
            l5 = R.drawable.color_picker_swatch_frame;
        }

        // All six backgrounds are set on every call, so the previous selection is cleared without
        // being tracked.
        swatchFrame0.setBackgroundResource(l0);
        swatchFrame1.setBackgroundResource(l1);
        swatchFrame2.setBackgroundResource(l2);
        swatchFrame3.setBackgroundResource(l3);
        swatchFrame4.setBackgroundResource(l4);
        swatchFrame5.setBackgroundResource(l5);
    }

    /**
     * moves the selection corner from the frame it is currently on
     * to this new one.
     *
     * @param newParent the new parent to contain the corner.
     */
    public void moveSelectionCorner(RelativeLayout newParent) {
        // The cast holds because the corner is only added through this method, whose parameter is
        // a RelativeLayout.
        RelativeLayout cornerParent = (RelativeLayout) selectionCorner.getParent();
        // Nothing happens when the parent is unchanged. Otherwise the corner is removed before it
        // is added, because addView throws IllegalStateException for a view that still has a
        // parent.
        if (cornerParent != newParent) {
            if (cornerParent != null) {
                cornerParent.removeView(selectionCorner);
            }
            // Passing null just detaches the corner.
            if (newParent != null) {
                newParent.addView(selectionCorner);
            }
        }
    }
}
