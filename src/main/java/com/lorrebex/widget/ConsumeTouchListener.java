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
     * Returning false lets the view's own onTouchEvent still receive every event during a
     * transition.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false; // the event is not consumed here
    }
}
