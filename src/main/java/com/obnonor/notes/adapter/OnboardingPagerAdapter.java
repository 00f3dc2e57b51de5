/*
 * Supplies a fixed set of four onboarding pages, each an inflated layout showing one slide image
 * and one line of text in a localized font. instantiateItem adds the page to the pager itself and
 * returns the view as the page key, which is why isViewFromObject compares by identity and
 * destroyItem casts the key back to a View to remove it. When the container is the JazzyViewPager
 * subclass, both methods also pass the page and its position to it.
 */
package com.obnonor.notes.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.obnonor.notes.R;
import com.obnonor.util.FontLoader;

public class OnboardingPagerAdapter extends PagerAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	
	public OnboardingPagerAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Must stay in step with the switch in instantiateItem, where positions 0 to 3 each have a
		// slide.
		return 4;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(R.layout.onboarding_pager_page, container, false);
		ImageView pageImage = (ImageView) page.findViewById(R.id.image);
		TextView pageText = (TextView) page.findViewById(R.id.text);
		
		FontLoader.applyLocalizedFont(pageText, "fonts/jr_hand.ttf",
		        FontLoader.SUPPORTED_LANGUAGES);
		
		switch (position) {
		case 0:
			pageImage.setImageResource(R.drawable.onboarding_slide1);
			pageText.setText(R.string.overlay_onboarding_slide_1);
			
			break;
		case 1:
			pageImage.setImageResource(R.drawable.onboarding_slide2);
			pageText.setText(R.string.overlay_onboarding_slide_2);
			
			break;
		case 2:
			pageImage.setImageResource(R.drawable.onboarding_slide3);
			pageText.setText(R.string.overlay_onboarding_slide_3);
			
			break;
		case 3:
			pageImage.setImageResource(R.drawable.onboarding_slide4);
			pageText.setText(R.string.overlay_onboarding_slide_4);
			
			break;
		default:
			pageImage.setImageDrawable(null);
			pageText.setText(null);
			
			break;
		}
		
		// The page is attached only when the container is a ViewPager; for any other container it
		// is returned without being added.
		if (container instanceof ViewPager) {
			((ViewPager) container).addView(page);
			
			if (container instanceof JazzyViewPager) {
				((JazzyViewPager) container).a(page, position);
			}
		}
		
		return page;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (container instanceof ViewPager) {
			((ViewPager) container).removeView((View) object);
			
			if (container instanceof JazzyViewPager) {
				((JazzyViewPager) container).b(object, position);
			}
		}
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Identity works because instantiateItem returns the page view itself as its key.
		return view == obj;
	}
}
