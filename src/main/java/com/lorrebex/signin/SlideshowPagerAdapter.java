/*
 * Builds the onboarding pages for a ViewPager: each page inflates one layout and fills its
 * background image, text, image and color from its position. Padding given to the constructor is
 * pushed onto every page's content. The get-image methods then report the size and screen position
 * of the first page's image, measuring the drawable instead of the view when the image fills its
 * parent.
 */
package com.lorrebex.signin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.obnonor.notes.R;

/**
 * Four fixed onboarding pages. Only the image view of the most recently built first page is kept,
 * so callers can measure where that image sits on screen.
 */
public class SlideshowPagerAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Right and bottom content padding; when both are 0 the layout's own padding is left alone,
	 * otherwise both are applied.
	 */
	private int paddingBottom = 0;
	private int paddingRight = 0;
	private ImageView slideImage;
	/**
	 * Reused buffer: getImageLocation returns this same array each call, so a caller's earlier
	 * result is overwritten.
	 */
	private int[] imageLocation = new int[2];
	
	public SlideshowPagerAdapter(Context context, int bottomPadding, int rightPadding) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.paddingBottom = bottomPadding;
		this.paddingRight = rightPadding;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys: instantiateItem returns the inflated view itself.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.slideshow_page, container, false);
		TextView pageText = (TextView) view.findViewById(R.id.text);
		ImageView pageImage = (ImageView) view.findViewById(R.id.image);
		ImageView pageBackground = (ImageView) view.findViewById(R.id.background);
		ViewGroup pageContent = (ViewGroup) view.findViewById(R.id.page_content);
		// Defaults for a position outside 0 to 3: transparent, no text and no images.
		int backgroundColor = Color.TRANSPARENT;
		int textResource = 0;
		int backgroundResource = 0;
		int imageResource = 0;

		switch (position) {
		case 0:
			backgroundColor = context.getResources().getColor(R.color.sign_in_fragment_bg);
			// The most recently built page 0 is kept, so slideImage points at the current view.
			slideImage = pageImage;
			imageResource = R.drawable.signin_slide1;
			backgroundResource = R.drawable.bg_signin_slide1;
			break;
		case 1:
			textResource = R.string.onboarding_slide_2;
			backgroundColor = context.getResources().getColor(R.color.nova_space_aqua);
			imageResource = R.drawable.signin_slide2;
			break;
		case 2:
			textResource = R.string.onboarding_slide_3;
			backgroundColor = context.getResources().getColor(R.color.nova_space_blue);
			imageResource = R.drawable.signin_slide3;
			break;
		case 3:
			textResource = R.string.onboarding_slide_4;
			backgroundColor = context.getResources().getColor(R.color.nova_space_purple);
			imageResource = R.drawable.signin_slide4;
			break;
		}
		
		// Decoding a large bitmap can throw OutOfMemoryError; the page then shows no background
		// instead of crashing.
		if (backgroundResource != 0) {
			try {
				pageBackground.setImageResource(backgroundResource);
			} catch (OutOfMemoryError e) {
				pageBackground.setImageDrawable(null);
			}
		} else {
			pageBackground.setImageDrawable(null);
		}
		
		// Page 0 sets no text, so its text view is collapsed to GONE and takes no space.
		if (textResource != 0) {
			pageText.setText(textResource);
			pageText.setVisibility(View.VISIBLE);
		} else {
			pageText.setText(null);
			pageText.setVisibility(View.GONE);
		}
		
		if (imageResource != 0) {
			try {
				pageImage.setImageResource(imageResource);
			} catch (OutOfMemoryError e) {
				pageImage.setImageDrawable(null);
			}
		} else {
			pageImage.setImageDrawable(null);
		}
		
		view.setBackgroundColor(backgroundColor);
		
		// E.g. bottom 120 and right 0 set right padding to 0 and bottom to 120, keeping left and
		// top.
		if (paddingBottom != 0 || paddingRight != 0) {
			pageContent.setPadding(pageContent.getPaddingLeft(), pageContent.getPaddingTop(), paddingRight, paddingBottom);
		}
		
		/* Now add it to the viewpager */
        if (container instanceof ViewPager) {
            ((ViewPager) container).addView(view);

            if (container instanceof JazzyViewPager)
                ((JazzyViewPager) container).a(view, position);
        }

        return view;
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (container instanceof ViewPager) {
			((ViewPager) container).removeView((View) object);
			if (container instanceof JazzyViewPager)
				((JazzyViewPager) container).b(object, position);
		}
	}
	
	/**
	 * Returns 0 before page 0 is built. A full-size image reports its drawable's bounds, since the
	 * view then fills its parent rather than matching the picture.
	 */
	public int getImageWidth() {
		if (slideImage == null) return 0;
		ViewGroup.LayoutParams params = slideImage.getLayoutParams();
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
			params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			return slideImage.getDrawable().getBounds().width();
		}
		return slideImage.getWidth();
	}
	
	/**
	 * Same rule as getImageWidth, applied to height.
	 */
	public int getImageHeight() {
		if (slideImage == null) return 0;
		ViewGroup.LayoutParams params = slideImage.getLayoutParams();
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
			params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			return slideImage.getDrawable().getBounds().height();
		}
		return slideImage.getHeight();
	}
	
	public int[] getImageLocation() {
		// Null before page 0 is built.
		if (slideImage == null) return null;
		ViewGroup.LayoutParams params = slideImage.getLayoutParams();
		// Screen coordinates of the view's top-left corner, written into the shared buffer.
		slideImage.getLocationOnScreen(imageLocation);
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
			params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			Rect bounds = slideImage.getDrawable().getBounds();
			// Offsets by half the spare space, e.g. view 400 wide and drawable 300 wide give x +
			// (400 - 300) / 2 = x + 50; no offset when the drawable is at least as wide.
			imageLocation[0] =  (slideImage.getWidth() > bounds.width() ? imageLocation[0] + ((slideImage.getWidth() - bounds.width()) / 2) : imageLocation[0]);
			imageLocation[1] =  (slideImage.getHeight() > bounds.height() ? imageLocation[1] + ((slideImage.getHeight() - bounds.height()) / 2) : imageLocation[1]);
		} 
		return imageLocation;
	}
}
