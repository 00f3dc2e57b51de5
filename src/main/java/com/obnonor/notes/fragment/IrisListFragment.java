package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.obnonor.notes.R;
import com.obnonor.service.PlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class with implementation for all irising.
 */
public abstract class IrisListFragment extends SherlockListFragment 
		implements OnClickListener, OnScrollListener {
	
	/**
	 * Replaced by each irisIn or irisOut call.
	 */
	protected com.nineoldandroids.animation.AnimatorSet animatorSet;
	
	private OnScrollListener scrollListener;
	private IrisInterpolator animatorListener;
	
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	protected int firstVisiblePosition = -1;
	
	 // Irising
	private int irisDuration;
	protected Handler handler;
	
	/** Constructor. */
	public IrisListFragment() {
    	// Created in the constructor so the handler exists before any lifecycle callback can post
    	// iris messages.
    	handler = new IrisListHandler(this);
    	animatorListener = new IrisInterpolator(this);
	}

	/** Called from the handler. Subclasses must catch any states that are 
	 * not handled here.
	 * @return - true if the iris message was handled. false if it is expected that
	 *  	the subclass handle it.
	 */
	protected boolean handleIrisMessage(Message msg) {
		// 0 irises out and 1 irises in, each with arg1 as the list position and obj as the
		// callback; 2 refreshes the options menu.
		switch(msg.what) {
		case 0:
			// Iris out.
			irisOut(msg.arg1, (IrisOutListener)msg.obj);
			return true;
			
		case 1:
			// Iris in.
			irisIn(msg.arg1, (IrisCallback)msg.obj);
			return true;
			
		case 2:
			if (this.getSherlockActivity() != null) {
				this.getSherlockActivity().invalidateOptionsMenu();
			}	
			return true;
		}
		return false;
	}
	
	
	
	/*-------*
	 *  View *
	 *-------*/
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initialize.
		if (savedInstanceState != null) {
			scrollState = savedInstanceState.getInt("Iris.ScrollState", 
											AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Stays -1 when no position was saved, for example when the list view did not exist
			// yet.
			firstVisiblePosition = savedInstanceState.getInt(
					"Iris.FirstVisiblePosition", -1);
		}
		
		// Get the parent that wants to know about the scroll listener. 
		if (this.getActivity() instanceof OnScrollListener) {
			scrollListener = (OnScrollListener)this.getActivity();
		}
		
		// Register listeners.
		try {
			// getListView throws if the content view has not been created; the listeners are then
			// simply not registered.
			this.getListView().setOnScrollListener(this);
			if (getActivity() instanceof OnTouchListener) {
				getListView().setOnTouchListener((OnTouchListener)getActivity());
			}
		} catch(Exception e) {}
		
		// Add animation.
		irisDuration = getResources().getInteger(R.integer.nova_irising_duration);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Skipped when the list view is not available, so the restore falls back to -1.
			outState.putInt("Iris.FirstVisiblePosition", getListView().getFirstVisiblePosition());
		} catch (IllegalStateException e) {}
		outState.putInt("Iris.ScrollState", scrollState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		// Dropped here so the fragment keeps no reference to the activity after detaching.
		scrollListener = null;
		try {
			getListView().setOnTouchListener(null);
		} catch (IllegalStateException e) {}
		super.onDetach();
	}
	
	/**
	 * The information from onScrollStateChanged must be passed on to the 
	 * parent activity.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollListener != null ) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * The information from onScroll must be passed on to the parent activity.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null ) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	
	
	/*---------*
	 *  Iris   *
	 *---------*/
	
	/** Returns the View at the given position, null if not found (offscreen).
	*/
	protected View getViewAt(int position) {
		View v = null;
		try {
			// This local hides the saved field of the same name. Example: first visible 10 and
			// position 12 gives child index 2.
			int firstVisiblePosition = getListView().getFirstVisiblePosition();
			int position_translated = position - firstVisiblePosition;
			if (position_translated >= 0 
					&& position_translated < getListView().getChildCount()) {
				v = getListView().getChildAt(position_translated);
			} 
		} catch (IllegalStateException e) {}
		return v;
	}
	
	public boolean isIrising() {
		return false;
	}
	
	public boolean isIrisOpen() {
		boolean hidden = false;
		try {
			hidden = this.getView().getVisibility() != View.VISIBLE;
		} catch (Exception e) {}
		return hidden;
	}

	/** Override this to handle reveals.
	 * 
	 */
	public void onIrisFinished() {}
	
	/**
	 * Playback is stopped on both hiding and showing.
	 */
	public void hideWithPlayback() {
		if (this.getActivity() != null) {
			this.getActivity().stopService(new Intent(this.getActivity(), PlaybackService.class));
		}
		if (getView() != null) {
			getView().setVisibility(View.INVISIBLE);
		}
	}
	public void showWithPlayback() {
		if (this.getActivity() != null) {
			this.getActivity().stopService(new Intent(this.getActivity(), PlaybackService.class));
		}
		if (getView() != null) {
			getView().setVisibility(View.VISIBLE);
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void irisOut(int position, IrisOutListener callback) {
		View syncedView = null;
		try {
			int first = this.getListView().getFirstVisiblePosition();
			int last = this.getListView().getLastVisiblePosition();
			
			// If not currently showing, scroll then post the animation to those 
			// positions just at the end of the queue.
			if (position < first || position > last) {
				this.getListView().clearFocus();
				this.getListView().post(	
						new ScrollToPositionRunnable(this, position, callback));
			} else {
				syncedView = getViewAt(position);	
				
				if (syncedView == null) {
					// If the row is not laid out, nothing is animated and the callback is not
					// invoked.
					return;
				}
				
				// Set up a list of Animations and bind to the animator. 
				final List animators = new ArrayList();
				
				animatorSet = new com.nineoldandroids.animation.AnimatorSet();
				animatorSet.addListener(new ScrollAnimationListener(this, callback));
			
				View receiver;
				com.nineoldandroids.animation.ValueAnimator a2;
				
				View top = this.getView().findViewById(R.id.backdrop);
				com.nineoldandroids.animation.ValueAnimator a = com.nineoldandroids.animation.ObjectAnimator.ofFloat(top, "translationY", 
						new float[]{syncedView.getBottom(), this.getListView().getHeight()});
				a.setDuration(irisDuration);
				a.setInterpolator(animatorListener);
				animators.add(a);
				
				// Set up a positive wave.
				boolean flag = false;
				// Rows up to and including position get -top - height, which puts the row just
				// above the list; rows after it get listHeight - top, which puts it just below.
				// Example: list height 800, row top 200, height 100 gives -300 above and 600
				// below.
				while (first <= last) {
					receiver = getViewAt(first);
					
					if (receiver != null) {
						a2 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(receiver, "translationY", 
								new float[]{0F, flag ? this.getListView().getHeight() - receiver.getTop()
									: -receiver.getTop() - receiver.getHeight()});
							a2.setDuration(irisDuration);
							a2.setInterpolator(animatorListener);
							animators.add(a2);
					}
						
					if (first == position) {
						flag = true;
					}
					first++;
				}
				
				// Run all animations together.
				animatorSet.playTogether(animators);
				animatorSet.start();
			}
		} catch (IllegalStateException e) {}
	}

	/** Iris the list in, preceded by the view at the selected position.
	 * 
	 * @param position - the position from which to iris the others in.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void irisIn(int position, IrisCallback callback) {
		try {
			float syncedYPos = 0;
			ListView listView = this.getListView();
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
		
			// If not currently showing to the user, scroll to position and then 
			// iris back in.
			if (last > 0 && (position < first || position > last)) {
				listView.clearFocus();
				listView.post(	
						new ScrollToPositionMessageRunnable(this, position, callback));
			
			} else {
				// Get view to receive animation sync
				View syncedView = getViewAt(position);
				if (syncedView != null) {
					// If the row is not found, syncedYPos stays 0 and the backdrop ends at the top
					// of the list.
					syncedYPos = syncedView.getBottom();
				}
				
				// Set up a list of Animations and bind to the animator. 
				final List animators = new ArrayList();
				animatorSet = new com.nineoldandroids.animation.AnimatorSet();
				animatorSet.addListener(new IrisAnimatorListener(this, callback));
				
				// Set up the top rect.
				View top = this.getView().findViewById(R.id.backdrop);
				com.nineoldandroids.animation.ValueAnimator a = com.nineoldandroids.animation.ObjectAnimator.ofFloat(top, "translationY", 
										new float[]{listView.getHeight(), syncedYPos});
				animators.add(a);
				a.setDuration(irisDuration);
				a.setInterpolator(animatorListener);
				
				// Set up a positive wave without creating unnecessary objects.
				View receiver = null;
				boolean flag = false;
				com.nineoldandroids.animation.ValueAnimator a2;
				while (first <= last) {
					receiver = getViewAt(first);
					
					if (receiver != null) {
						// The same offsets as irisOut, in reverse order, so each row ends back at
						// translation 0.
						a2 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(receiver, "translationY", 
							new float[]{flag ? listView.getHeight() - receiver.getTop()
								: -receiver.getTop() - receiver.getHeight(),
								0F});
						a2.setDuration(irisDuration);
						a2.setInterpolator(animatorListener);
						animators.add(a2);
					}
					
					if (first == position) {
						flag = true;
					}
					first++;
				}
				
				// Run all animations together.
				animatorSet.playTogether(animators);
				animatorSet.start();
			}

		} catch (IllegalStateException e) {}
	}

}
