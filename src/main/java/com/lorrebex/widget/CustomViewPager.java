package com.lorrebex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * With paging disabled, touches are neither handled nor intercepted.
 */
public class CustomViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(pagingEnabled) {
			// IllegalArgumentException and ArrayIndexOutOfBoundsException thrown by ViewPager are
			// swallowed and reported as unhandled.
			try{
				return super.onTouchEvent(ev);
			} catch(IllegalArgumentException e) {
				//treat the event as not handled
				return false;
			} catch(ArrayIndexOutOfBoundsException e) {
				//treat the event as not handled
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(pagingEnabled) {
			try{
				return super.onInterceptTouchEvent(ev);
			} catch(IllegalArgumentException e) {
				//treat the event as not intercepted
				return false;
			} catch(ArrayIndexOutOfBoundsException e) {
				//treat the event as not intercepted
				return false;
			}
		}
		return false;
	}

	public void setPagingEnabled(boolean b) {
		pagingEnabled = b;
	}
}
