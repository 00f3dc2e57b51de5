package com.lorrebex.widget;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final BounceScrollView scrollView;
    
    /**
     * Constructor
     * @param scrollView The scroll view that's managing the animation
     */
    ConsumeTouchListener(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    /**
     * Returning true consumes every event during a transition, so the view's own
     * onTouchEvent does not receive it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return true; // the event is consumed here
    }
}
