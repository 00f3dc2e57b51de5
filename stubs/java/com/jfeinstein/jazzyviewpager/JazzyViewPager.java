package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Replacement of JazzyViewPager (written from its callers, called members only): a ViewPager that
 * keeps its page objects by position (the adapter registers and drops them) and, with the
 * RotateDown effect, tilts the pages about their bottom edge while they scroll.
 */
public class JazzyViewPager extends ViewPager {

	/** The page transition effects; RotateDown tilts, Standard slides plainly. */
	public enum TransitionEffect {
		Standard, RotateDown
	}

	private static final float ROTATION_MAX = 15.0f;

	private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();
	private TransitionEffect mEffect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	/** Registers the page object at this position. */
	public void a(Object obj, int position) {
		mObjects.put(Integer.valueOf(position), obj);
	}

	/** Drops the page object at this position, if it is this one. */
	public void b(Object obj, int position) {
		if (mObjects.get(Integer.valueOf(position)) == obj) {
			mObjects.remove(Integer.valueOf(position));
		}
	}

	private View pageView(int position) {
		Object obj = mObjects.get(Integer.valueOf(position));
		return obj instanceof View ? (View) obj : null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mEffect == TransitionEffect.RotateDown) {
			rotate(pageView(position), offset, 0);
			rotate(pageView(position + 1), offset, -1);
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	/** Tilts a page: the left one by offset, the right one (shift -1) by offset - 1. */
	private void rotate(View page, float offset, int shift) {
		if (page == null) {
			return;
		}
		float rotation = ROTATION_MAX * (offset + shift);
		page.setPivotX(page.getMeasuredWidth() * 0.5f);
		page.setPivotY(page.getMeasuredHeight());
		page.setRotation(offset == 0f ? 0f : rotation);
	}
}
