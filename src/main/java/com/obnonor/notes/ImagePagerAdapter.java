package com.obnonor.notes;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obnonor.notes.ViewImage.ImageDetailFragment;

/** Adapter class for the ViewPager implementation **/
class ImagePagerAdapter extends FragmentStatePagerAdapter {

	// the back-pointer to the containing activity
	final ViewImage image;

	// the currently displayed photo's ID
	long itemId = -1;

	// the current primary fragment, cached for efficiency
	ImageDetailFragment primaryFragment = null;
	
	// an array of cached fragment references
	ImageDetailFragment[] fragments = null;

	public ImagePagerAdapter(ViewImage image, FragmentManager fm) {
		super(fm);
		this.image = image;
	}

	/** Get the currently displayed photo ID (if any) **/
	public long getItemId() {
		return itemId;
	}
	
	/** Get the current primary fragment (if any) **/
	public ImageDetailFragment getPrimaryFragment() {
		return primaryFragment;
	}

	@Override
	public int getCount() {
		// While photoIds is null the pager reports a single page, and getItem then returns null
		// for it.
		return (image.photoIds != null) ? image.photoIds.length : 1;
	}

	@Override
	public Fragment getItem(int position) {
		// have we instantiated a fragment cache yet?
		if (image.photoIds != null && fragments == null) {
			// The cache is sized once, on first use, and never resized, so photoIds must keep the
			// same length afterwards.
			fragments = new ImageDetailFragment[image.photoIds.length];
		}
		
		// do we have a cached fragment?
		ImageDetailFragment fragment = (image.photoIds != null && fragments != null) ? fragments[position] : null;
		if (fragment == null) {
    		// we don't have a cached fragment
			fragment = (image.photoIds != null) ? ImageDetailFragment.newInstance(image.getImageUri(image.photoIds[position])) : null;

			// cache the newly-instantiated fragment
			if (image.photoIds != null && fragments != null && fragment != null) {
				// Fragments stay cached for the adapter's lifetime, so revisiting a position
				// reuses the same instance.
				fragments[position] = fragment;
			}
		}

		return fragment;
	}

    /** Invoked whenever a view or fragment is installed to the pager controller **/
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// keep a well-known reference to the primary fragment
		ImageDetailFragment fragment = (ImageDetailFragment)object;

		// and make sure to only use it if it's attached to an activity
		if (fragment.isAdded()) {
			primaryFragment = fragment;

			// and which ID is now in use
			itemId = image.photoIds[position];

			// also update the image detail fragments surrounding the current item
			image.updateAdjacentFragments(position);
		}
	}

	/**
	 * Returning null means no page state is restored after recreation; pages are rebuilt through
	 * getItem.
	 */
	@Override
	public Parcelable saveState() {
		// the adapter's state is not saved
	    return null;
	}

}
