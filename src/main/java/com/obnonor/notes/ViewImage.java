/*
 * Shows a set of images full screen in a swipeable pager, one ImageDetailFragment per page. The
 * image ids come from querying the intent's data URI, or from saved state after recreation. The
 * pager opens on the page whose id matches the requested or saved id. updateAdjacentFragments
 * keeps bitmaps only in a page and its neighbours, and zooming an image disables paging until it
 * returns to scale 1.
 */
package com.obnonor.notes;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.widget.CustomViewPager;
import com.lorrebex.widget.ImageViewTouch;
import com.lorrebex.widget.ZoomListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.util.BitmapUtils;

import java.io.File;

public class ViewImage
		extends FragmentActivity
		implements LoaderManager.LoaderCallbacks, ZoomListener
{
	/**
	 * Columns queried from the intent's URI; only _id is read here.
	 */
	protected static final String[] PROJECTION = new String[] {
			"_id",
			"media_owner_id",
			"media_type_synth",
			"media_pending_op",
	};

	static final int[]  IMAGE_SIZES = { 2048, 1600, 1280, 800, 640 };

	CustomViewPager pager;
	ImagePagerAdapter pagerAdapter;
	private MPWrapper metrics;

	/**
	 * Null until rows are loaded or restored; once it is set, the query is skipped and later
	 * loader results are ignored.
	 */
	long[] photoIds = null;
	/**
	 * Id of the image to open first: the intent's ID extra, or after recreation the saved page's
	 * id. A value of -1 leaves the pager on its first page.
	 */
	private long initialId = -1;
	/**
	 * Set by setupPager so that updateAdjacentFragments never touches an adapter that does not
	 * exist yet.
	 */
	boolean adapterReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		setContentView(R.layout.view_pager);
		pager = (CustomViewPager) this.findViewById(R.id.view_pager);
		pager.setOffscreenPageLimit(3);
		// The view does not save pager state; the activity saves the photo ids and the current id
		// itself and rebuilds the adapter from them.
		pager.setSaveEnabled(false);
		pager.setOnPageChangeListener(new PagerPageChangeListener(this));

		metrics = MPWrapper.getInstance(this);
		metrics.trackEvent("Photo Fullscreen Displayed", null);

		if (savedInstanceState != null) {
			this.initialId = savedInstanceState.getLong("ViewImage.initial_id");
			this.photoIds = savedInstanceState.getLongArray("ViewImage.photo_ids");
			setupPager();
		} else {
			this.initialId =
					getIntent().getLongExtra("com.obnonor.notes.ViewImage.extra.ID", -1);
		}

		if (this.photoIds == null) {
			// photos must be fetched
			this.getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	/**
	 * Example: with ids {10, 20, 30} and initialId 20 the pager opens on page 1; an id not in the
	 * array leaves it on page 0.
	 */
	void setupPager() {
		this.pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(this.pagerAdapter);
		adapterReady = true;

		if (this.initialId < 0 || photoIds == null) { return; }

		for (int i = 0; i < this.photoIds.length; ++i) {
			if (this.photoIds[i] == this.initialId) {
				this.pager.setCurrentItem(i, false);
				break;
			}
		}
	}

	/**
	 * Example: with pos 4, pages 3, 4 and 5 are activated and load their bitmaps if needed, while
	 * every other page releases its bitmap and cancels its load.
	 */
	void updateAdjacentFragments(int pos) {
		if (adapterReady) {
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				((ImageDetailFragment)pagerAdapter.getItem(i)).
						setActive(Math.abs(i - pos) <= 1);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		NotesApplication app = (NotesApplication)getApplication();
		app.markActive();

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metrics != null) {
			metrics.flush();
		}
	}

	/**
	 * The current item's id is saved as the next initial id when it is not negative; otherwise the
	 * old initialId is kept. The ids are saved too, so recreation rebuilds the pager without a new
	 * query.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		final long pos;
		if (this.pagerAdapter != null) {
			pos = this.pagerAdapter.getItemId();
		} else {
			pos = -1;
		}

		if (pos >= 0) {
			outState.putLong("ViewImage.initial_id", pos);
		} else {
			outState.putLong("ViewImage.initial_id", this.initialId);
		}
		outState.putLongArray("ViewImage.photo_ids", this.photoIds);

		super.onSaveInstanceState(outState);
	}

	/**
	 * The search key is consumed and does nothing, matching onSearchRequested returning false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Returns a file URI for the stored "imagezoom" media path, or null when there is no path or
	 * no file at that path.
	 */
	protected Uri getImageUri(long mediaId) {
		Uri uri = null;
		String path = BitmapUtils.getMediaPath(this,
					mediaId, "imagezoom");
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				uri = Uri.fromFile(f);
			}
		}
		return uri;
	}

	/**
	 * Cursor Loader
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		final Uri data = getIntent().getData();
		if (data != null) {
			return new CursorLoader(
					this, data, PROJECTION, null, null, null);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		onCursorLoaded(loader, (Cursor) result);
	}

	@Override
	public void onLoaderReset(Loader loader) {}

	/**
	 * A null, closed or empty cursor ends the activity, since there is nothing to page through.
	 */
	public void onCursorLoaded(Loader loader, Cursor cursor) {
		if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
			finish();
			return;
		}

		// Ids are copied in cursor order until the array, sized from getCount, is full. Example: 3
		// rows fill slots 0, 1 and 2, and then the pager is built. If the cursor runs out first,
		// the partial array is dropped, an error is logged and the activity finishes.
		if (photoIds == null) {
			photoIds = new long[cursor.getCount()];
			final int id_col = cursor.getColumnIndex("_id");
			int i = 0;
			do {
				photoIds[i++] = cursor.getLong(id_col);
				if (i == photoIds.length) { break; }
			} while (cursor.moveToNext());
			if (i == photoIds.length) { setupPager(); } else {
				Log.e(getString(R.string.app_name),
						"failed to load all image rows: " +
								getIntent().getData().toString());
				photoIds = null;
				finish();
			}
		}
	}

	/**
	 * Single Image Display
	 */
	public static class ImageDetailFragment extends Fragment {
		ImageViewTouch imageView;
		private View rootView;
		private ProgressBar progressBar;
		private Uri photoUri;
		private Bitmap bitmap;

		BitmapLoaderTask loadTask;


		/**
		 * Keeps the image URI in the arguments under "resId", so it survives fragment recreation.
		 */
		public static ImageDetailFragment newInstance(Uri uri) {
			ImageDetailFragment fragmentDemo = new ImageDetailFragment();

			Bundle args = new Bundle();
			args.putParcelable("resId", uri);
			fragmentDemo.setArguments(args);

			return fragmentDemo;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			photoUri = getArguments() != null ? (Uri)getArguments().getParcelable("resId") : null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The image stays hidden behind the progress bar until showBitmap runs; zoom changes
			// go to the host activity, which must be a ViewImage.
			rootView = getLayoutInflater(savedInstanceState).inflate(R.layout.view_image, (android.view.ViewGroup) null);
			imageView = (ImageViewTouch) rootView.findViewById(R.id.imageViewTouch);
			progressBar = (ProgressBar) rootView.findViewById(R.id.imageViewProgress);

			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			imageView.setZoomListener((ViewImage) getActivity());

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		public void showBitmap(Bitmap bm) {
			bitmap = bm;
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmapReset(bm, true);
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Activating starts at most one BitmapLoaderTask, and none while a bitmap is held.
		 * Deactivating recycles the bitmap, cancels any running load and returns the views to the
		 * loading state; the null checks let this run when views were never created.
		 */
		public void setActive(boolean active) {
			if (active) {
				if (bitmap == null && loadTask == null) {
					loadTask = new BitmapLoaderTask(this, getActivity());
					loadTask.execute(photoUri);
				}
			} else {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}
				if (imageView != null) {
					imageView.setVisibility(View.GONE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			setActive(false);
		}
	}

	/**
	 * Paging is allowed only at a scale of exactly 1, so a zoomed image can be panned without
	 * swiping to the next page.
	 */
	@Override
	public void onPositionChanged(float position, float scale) {
		if(scale == 1) {
			//Unzoomed so enable paging
			pager.setPagingEnabled(true);
		} else {
			//Zoomed so disable paging
			pager.setPagingEnabled(false);
		}
	}
}
