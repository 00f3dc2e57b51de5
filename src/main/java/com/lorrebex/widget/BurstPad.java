/*
 * Radial capture menu: a center button that, when pressed, expands a ring of wedge icons over a
 * dimmed shadow and reports open/close and the chosen wedge to registered BurstPadStateListener
 * objects. Device features are probed at construction and when packages change, and bindViews
 * builds the slice list from them, places the icons on an arc and then replays any open, badge or
 * alignment request made before the views were bound. Touch events from the center button, its
 * overlay, the shadow and the expanded pad all flow through onTouch, which maps positions to a
 * segment number via getSegmentAt and drives highlighting, opening, closing and launching. An
 * onboarding badge and a pulsing overlay are shown or hidden through updateBadge.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrebex.metrics.MPWrapper;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BurstPad extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Slice type constants; in touch handling 0 also stands for the center button.
	 */
	public static final int REMINDER_SEGMENT_INDEX = 0;
    public static final int CAMERA_SEGMENT_INDEX = 1;
	public static final int TEXT_SEGMENT_INDEX = 2;
    public static final int VOICE_SEGMENT_INDEX = 3;
	public static final int CHECKLIST_SEGMENT_INDEX = 4;
    public static final int SKETCH_SEGMENT_INDEX = 5;
	
	/**
	 * Total arc in degrees, shared equally by the wedges: six slices get 37.5 each, five get 45.
	 * Starting at ANGLE_ALPHA the arc runs from 157.5 to 382.5 degrees, and since screen y grows
	 * downward 270 points straight up, so the arc is centred above the button.
	 */
	private static final float SEGMENT_ANGLE = 225f;
	// angle at which the first slice starts
	private static final float ANGLE_ALPHA = 157.5f;

	
	/**
	 * Set at the start of open() and cleared at the start of closeAndSelect(), before any
	 * animation finishes.
	 */
	boolean open = false;
	
	/**
	 * Set when open() is called before bindViews() has found the center button; bindViews replays
	 * it as a non-animated open.
	 */
	private boolean pendingOpen;
	/**
	 * True only when the touch that went down on the center found the pad closed, so releasing
	 * that same touch does not close the pad it just opened.
	 */
	private boolean centerPressed = false;
	/**
	 * Segment currently highlighted in the expanded view, or -1 for none.
	 */
	private int highlightedSegment = -1;
	
	ImageButton centerButton;
	View centerOverlay;
	
	RelativeLayout outerRing;
    RelativeLayout icons;
	View contentShadow;
	BurstPadExpanded expanded;
    
    FrameLayout badgeContainer;
	View centerFrame;
	private View centerOverlayFrame;
	
    private ImageView sliceIconReminder;
    private ImageView sliceIconCamera;
	private ImageView sliceIconText;
	private ImageView sliceIconVoice;
    private ImageView sliceIconChecklist;
    private ImageView sliceIconSketch;

	
	
	com.nineoldandroids.animation.AnimatorSet pulsateAnimation;
	com.nineoldandroids.animation.ObjectAnimator badgeAnimation;
	/**
	 * Scratch buffer for getLocationOnScreen, shared by getSegmentAt and isPointOnView; each
	 * reader uses its values before the next call overwrites them.
	 */
	private int[] screenLocation = new int[2];
	/**
	 * Offset from the center button to the expanded pad in screen pixels; null until the first
	 * touch that needs it, then reused.
	 */
	private Integer centerOffsetX = null;
	private Integer centerOffsetY = null;
	
	/**
	 * Badge request made before binding, START or STOP, replayed by bindViews; NOPE means none is
	 * waiting.
	 */
	private BurstAction pendingAction = BurstAction.NOPE;
	private SharedPreferences preferences;
	
	/**
	 * Degrees per wedge: SEGMENT_ANGLE divided by the number of slices kept.
	 */
	float sliceAngle;
	/**
	 * BurstPadItem entries in on-screen order; wedge number n from the expanded view maps to entry
	 * n-1.
	 */
	List slices;
    MPWrapper metrics;
    private boolean hasCamera = true;
    private boolean hasMicrophone = true;
    private boolean hasHtcSketch = false;
	private boolean hasSamsungSketch = false;
	
	/**
	 * A HashSet, so adding the same listener twice still notifies it once.
	 */
	Set listeners = new HashSet();
	private View pendingBottomView;
	private View pendingTopView;
	/**
	 * Screen y of the center button's middle, or -1 until bindViews measures it; alignTop and
	 * alignBottom defer while it is -1.
	 */
	private int centerScreenY = -1;
	
	public BurstPad(Context context) {
		super(context);
		initialize();

	}

	public BurstPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BurstPad(Context context, AttributeSet attrs, int defStyles) {
		super(context, attrs, defStyles);
		initialize();
	}
	
	/**
	 * Features are probed before any binding so the slice list can be trimmed from them.
	 */
	private void initialize() {
        metrics = MPWrapper.getInstance(getContext());
		detectFeatures();
		getViewTreeObserver().addOnGlobalLayoutListener(new BurstPadLayoutListener(this));
	}

    /**
     * Reacts to a package add/remove broadcast, or to null for a full rescan: closes the pad
     * without animation, hides every icon, updates the sketch flags, then attaches a second layout
     * listener and requests a new layout pass.
     */
    public void onPackageIntent(Intent intent) {
        if (isOpen()) {
              close(false);
        }
        
        if (slices != null) {
            Iterator it = slices.iterator();
            while (it.hasNext()) {
                BurstPadItem each = (BurstPadItem) it.next();
                if (each.image != null) {
                    each.image.setVisibility(View.INVISIBLE);
                }
            }
          }
        
        if (intent == null) {
        	detectFeatures();
        } else {
        	final String action = intent.getAction();
        	// The intent data is a package URI whose scheme-specific part is the package name.
        	final String packageName = intent.getData().getSchemeSpecificPart();
        	if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
        		// An install sets the flag for that package and clears the other one, so at most
        		// one sketch flag is true.
        		if (!hasHtcSketch && "com.lorrebex.sketch.htc".equals(packageName)) {
        			hasHtcSketch = true;
                    hasSamsungSketch = false;
        		}
                if (!hasSamsungSketch && "com.lorrebex.sketch.samsung".equals(packageName)) {
                    hasHtcSketch = false;
                    hasSamsungSketch = true;
                }
        	} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
        		if (hasHtcSketch && "com.lorrebex.sketch.htc".equals(packageName)) {
        			hasHtcSketch = false;
        		}
                if (hasSamsungSketch && "com.lorrebex.sketch.samsung".equals(packageName)) {
                    hasSamsungSketch = false;
                }
        	}
        }
        
        // Force a layout after the intent
        getViewTreeObserver().addOnGlobalLayoutListener(new BurstPadSecondLayoutListener(this));
        requestLayout();
      }
    
    /**
     * Sets the feature flags from the package manager; a camera counts if either a back or a front
     * camera exists.
     */
    public void detectFeatures() {
        PackageManager pm = getContext().getPackageManager();
        boolean sdk8Compatible = android.os.Build.VERSION.SDK_INT >= 8;
        
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                       pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        // The microphone feature constant exists only from API 8, so older devices are assumed to
        // have a microphone.
        hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) || !sdk8Compatible;
        hasHtcSketch = false;
        hasSamsungSketch = false;
        // getPackageInfo throws when the package is not installed, so reaching the next line means
        // it is present; the exception is swallowed and the flag stays false.
        try {
        	pm.getPackageInfo("com.lorrebex.sketch.htc", 0);
        	hasHtcSketch = true;
        } catch (Exception e) {
        	;
        }
        // This lookup runs second and clears the other flag, so when both packages are installed
        // only this one is used.
        try {
        	pm.getPackageInfo("com.lorrebex.sketch.samsung", 0);
        	hasSamsungSketch = true;
        	hasHtcSketch = false;
        } catch (Exception e) {
        	;
        }
    }
	/**
	 * Looks up the child views, builds the slice list from the detected features, places each icon
	 * on the arc and puts the pad in its closed look; it needs the children to exist, and
	 * afterwards it applies any open, badge or alignment request that arrived earlier.
	 */
	public void bindViews() {
		centerButton = (ImageButton)findViewById(R.id.burstpad_center);
		centerButton.setOnTouchListener(this);
		
		centerOverlay = findViewById(R.id.burstpad_center_overlay);
		centerOverlay.setOnTouchListener(this);
		
		badgeContainer = (FrameLayout)findViewById(R.id.burstpad_onboarding_badge);
		
		centerFrame = findViewById(R.id.burstpad_center_frame);
		centerOverlayFrame = findViewById(R.id.burstpad_center_overlay_frame);
		centerOverlay = findViewById(R.id.burstpad_center_overlay);
		expanded = (BurstPadExpanded)findViewById(R.id.burstpad_expanded);
		outerRing = (RelativeLayout)findViewById(R.id.burstpad_outer_ring);
		icons = (RelativeLayout)findViewById(R.id.burstpad_icons);
		contentShadow = findViewById(R.id.content_shadow);
		
		sliceIconReminder = (ImageView)findViewById(R.id.slice_icon_reminder);
		sliceIconCamera = (ImageView)findViewById(R.id.slice_icon_camera);
		sliceIconText = (ImageView)findViewById(R.id.slice_icon_text);
		sliceIconVoice = (ImageView)findViewById(R.id.slice_icon_voice);
		sliceIconChecklist = (ImageView)findViewById(R.id.slice_icon_checklist);
        sliceIconSketch = (ImageView)findViewById(R.id.slice_icon_sketch);

		
		BurstPadItem itemReminder= new BurstPadItem(this, REMINDER_SEGMENT_INDEX, sliceIconReminder);
		BurstPadItem itemCamera = new BurstPadItem(this, CAMERA_SEGMENT_INDEX, sliceIconCamera);
		BurstPadItem itemText = new BurstPadItem(this, TEXT_SEGMENT_INDEX, sliceIconText);
		BurstPadItem itemVoice = new BurstPadItem(this, VOICE_SEGMENT_INDEX, sliceIconVoice);
		BurstPadItem itemChecklist = new BurstPadItem(this, CHECKLIST_SEGMENT_INDEX, sliceIconChecklist);
        BurstPadItem itemSketch = new BurstPadItem(this, SKETCH_SEGMENT_INDEX, sliceIconSketch);

		
		slices = new LinkedList();
		slices.add(itemReminder);
		slices.add(itemCamera);
		slices.add(itemText);
		slices.add(itemVoice);  
		slices.add(itemChecklist);
        slices.add(itemSketch);

		
		// Slices are removed before the angles are computed, so the remaining wedges share the
		// whole arc.
		if (!hasCamera) {
			slices.remove(itemCamera);
		}

        if (!hasMicrophone) {
            slices.remove(itemVoice);
        }
        
		 if (!hasSamsungSketch && !hasHtcSketch) {
	            slices.remove(itemSketch);
		  }

        
		// figure out the positions/offsets
		sliceAngle = SEGMENT_ANGLE / slices.size();
		// Icons sit three fifths of the way from the center disc to the outer edge: with radii 150
		// and 50 the margin is 60 and the icons lie 110 px from the center.
		int burstPadFullRadius = getResources().getDimensionPixelSize(R.dimen.burstpad_width) / 2;
		int burstPadAltRadius = getResources().getDimensionPixelSize(R.dimen.burstpad_center_width) / 2;
		int marginExpandedPx =  (burstPadFullRadius - burstPadAltRadius) * 3 / 5;
		int iconsRadius = burstPadAltRadius + marginExpandedPx;
		Point center = new Point(burstPadFullRadius, getResources().getDimensionPixelSize(R.dimen.burstpad_height)/2);
	
		for(int i = 0; i < slices.size(); i++){
			BurstPadItem item = (BurstPadItem) slices.get(i);
			// offsetX holds the wedge's start angle and offsetY its mid angle, both in degrees.
			item.offsetX = ANGLE_ALPHA + (i * sliceAngle);
			item.offsetY = item.offsetX + sliceAngle / 2;
			// push the first and last segments
			if (slices.size() > 5) {
				// With all six slices the end wedges are nudged 3 degrees inward: the first mid
				// angle of 176.25 becomes 179.25 and the last, 363.75, becomes 360.75.
				if (i == 0) {
					item.offsetY += 3;
				} else if (i == slices.size() - 1) {
					item.offsetY -= 3;
				}
			}

			Point point = new Point(center);
			// Degrees become radians; a positive sine moves the icon below the center because
			// screen y grows downward. Half the icon's size is then subtracted so the icon is
			// centred on the point.
			point.x += iconsRadius * Math.cos(item.offsetY * (Math.PI / 180));
			point.x -= item.image.getWidth() / 2; 
			
			point.y += iconsRadius * Math.sin(item.offsetY * (Math.PI / 180));
			point.y -= item.image.getHeight() / 2;
			
			((RelativeLayout.LayoutParams)item.image.getLayoutParams()).leftMargin = point.x;
			((RelativeLayout.LayoutParams)item.image.getLayoutParams()).topMargin = point.y;
			// Reassigning the same params object makes the parent apply the new margins.
			item.image.setLayoutParams(item.image.getLayoutParams());
			item.image.setVisibility(View.VISIBLE);
			item.image.requestLayout();
		}
		
		
		int[] pos = new int[2];
		centerButton.getLocationOnScreen(pos);
		// Records the button's vertical middle on screen, which alignTop and alignBottom measure
		// against.
		centerScreenY = pos[1] + centerButton.getHeight() / 2;

		if (pendingTopView != null) {
			alignTop(pendingTopView);
		}
		if (pendingBottomView != null) {
			alignBottom(pendingBottomView);
		}
		
		expanded.setPad(this);
	
		// Closed look: the ring is removed from layout and the icons are hidden but keep their
		// layout.
		outerRing.setVisibility(GONE);
        icons.setVisibility(INVISIBLE);
		
		// open if that was requested programmatically
		if (pendingOpen) {
			pendingOpen = false;
			open(false);
		}
		
		// show or hide the badge if that was requested programmatically
		if (pendingAction != BurstAction.NOPE) {
			boolean start = pendingAction == BurstAction.START;
			pendingAction = BurstAction.NOPE;
			
			updateBadge(start);
		}
	}
	
	
	public void addListener(BurstPadStateListener listener) {
		if (listener != null)
			listeners.add(listener);
	}
	
	public void removeListener(BurstPadStateListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}
	
	
	/**
	 * Closes with animation and returns true only if the pad was open.
	 */
	public boolean closeIfOpen() {
		if (open) {
			close(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Shared by the center button, its overlay, the shadow and, while open, the expanded pad;
	 * returning true for down, move and up keeps the rest of the gesture coming to the same view.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event == null) {
			return false;
		}
		
		// Masking with 0xff drops the pointer-index bits, so multi-touch actions compare equal to
		// the basic constants.
		int action = (event.getAction() & 0x0ff);
		
		// A tap on the dimmed shadow only closes an open pad; other shadow events are not
		// consumed.
		if (view == contentShadow) {
			if (action == MotionEvent.ACTION_DOWN && isOpen()) {
				close(true);
				return true;
			}
			return false;
		}
		
		
		// Overlay events are handled as if they came from the center button, which getSegmentAt
		// converts to pad coordinates.
		view = view == centerOverlay ? centerButton : view;
		int segment = getSegmentAt(view, event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Segment 0 is what getSegmentAt returns for the center button.
			centerPressed = segment == BurstPad.REMINDER_SEGMENT_INDEX && !open;
			handleSegmentTouch(segment);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging off the center clears the press, so a later release on the center closes
			// the pad.
			if (segment != BurstPad.REMINDER_SEGMENT_INDEX) {
				centerPressed = false;
			}
			if (segment != -1) {
				handleSegmentTouch(segment);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A release acts only on an open pad with a highlighted segment; with nothing
			// highlighted it does nothing.
			if (open && highlightedSegment != -1) {
				onSegmentReleased(highlightedSegment);
			}
			return true;
		}
		return false;
	}
	
	// display control
	
	public boolean isOpen() {
		return open;
	}
	
	/**
	 * Before binding the request is only remembered for bindViews. Listeners get
	 * onCheckChanged(true) right away, before any animation ends.
	 */
	public void open(boolean animated) {
		if (centerButton == null) {
			pendingOpen = true;
			return;
		}
		
		open = true;
		
		// Opening hides the onboarding badge and stops the pulse.
		updateBadge(false);
		centerButton.setBackgroundResource(R.drawable.btn_capture_on);
		
		if (animated) {
			// open with animation
			int duration = getResources().getInteger(R.integer.nova_capture_open_duration);
			
			// Ring and icons grow from zero to full size with an overshoot while the shadow fades
			// in to 30% opacity; BurstPadOpenAnimatorListener is attached to the whole set.
			com.nineoldandroids.animation.ObjectAnimator animScaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(outerRing, "scaleX", new float[]{0.0f, 1.0f});
			animScaleX.setDuration(duration);
			animScaleX.setInterpolator(new OvershootInterpolator());
			com.nineoldandroids.animation.ObjectAnimator animScaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(outerRing, "scaleY", new float[]{0.0f, 1.0f});
			animScaleY.setDuration(duration);
			animScaleY.setInterpolator(new OvershootInterpolator());

			com.nineoldandroids.animation.ObjectAnimator animScaleIconX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(icons, "scaleX", new float[]{0.0f, 1.0f});
			animScaleIconX.setDuration(duration);
			animScaleIconX.setInterpolator(new OvershootInterpolator());
			com.nineoldandroids.animation.ObjectAnimator animScaleIconY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(icons, "scaleY", new float[]{0.0f, 1.0f});
			animScaleIconY.setDuration(duration);
			animScaleIconY.setInterpolator(new OvershootInterpolator());
			
			com.nineoldandroids.animation.ObjectAnimator animAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(contentShadow, "alpha", new float[]{0.0f, 0.3f});
			animAlpha.setDuration(getResources().getInteger(R.integer.nova_capture_shadow_duration));
			animAlpha.setInterpolator(new LinearInterpolator());
			
			com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
			set.addListener(new BurstPadOpenAnimatorListener(this));
			set.playTogether(animScaleX, animScaleY, animScaleIconX, animScaleIconY, animAlpha);
			
			set.start();
		} else {
			// open without animation
			expanded.setOnTouchListener(this);
			// Without animation, touch handling is attached to the expanded pad and the shadow
			// here, so wedge drags and outside taps reach onTouch.
			contentShadow.setOnTouchListener(this);
			
			outerRing.setVisibility(View.VISIBLE);
            icons.setVisibility(VISIBLE);
			com.nineoldandroids.view.ViewHelper.setAlpha(contentShadow, 0.3f);
			contentShadow.setVisibility(VISIBLE);
            metrics.trackSampledEvent("Wheel Opened", null);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			BurstPadStateListener each = (BurstPadStateListener)iterator.next();
			each.onCheckChanged(open);
		}
	}
	
	public void close(boolean animated) {
		closeAndSelect(animated, -1);
	}
	
	/**
	 * Marks the pad closed and hides it with or without animation; when index is a slice type (0
	 * or more) it is reported through onIndexChanged, while -1 means a plain close.
	 */
	public void closeAndSelect(boolean animated, int index) {
		open = false;
		
		if (animated) {
			int duration = getResources().getInteger(R.integer.nova_capture_close_duration);
			
			// Mirrors open(): ring and icons scale down to zero and the shadow fades from 30% to
			// nothing.
			com.nineoldandroids.animation.ObjectAnimator animScaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(outerRing, "scaleX", new float[]{1.0f, 0.0f});
			animScaleX.setDuration(duration);
			animScaleX.setInterpolator(new OvershootInterpolator());
			com.nineoldandroids.animation.ObjectAnimator animScaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(outerRing, "scaleY", new float[]{1.0f, 0.0f});
			animScaleY.setDuration(duration);
			animScaleY.setInterpolator(new OvershootInterpolator());
            com.nineoldandroids.animation.ObjectAnimator animScaleIconX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(icons, "scaleX", new float[]{1.0f, 0.0f});
            animScaleIconX.setDuration(duration);
            animScaleIconX.setInterpolator(new OvershootInterpolator());
            com.nineoldandroids.animation.ObjectAnimator animScaleIconY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(icons, "scaleY", new float[]{1.0f, 0.0f});
            animScaleIconY.setDuration(duration);
            animScaleIconY.setInterpolator(new OvershootInterpolator());
			com.nineoldandroids.animation.ObjectAnimator animAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(contentShadow, "alpha", new float[]{0.3f, 0.0f});
			animAlpha.setDuration(getResources().getInteger(R.integer.nova_capture_shadow_duration));
			animAlpha.setInterpolator(new LinearInterpolator());
			
			
			com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
			set.addListener(new BurstPadCloseAnimatorListener(this));
            // A selection delays the start of the close animation by a resource-defined amount;
            // onIndexChanged below still fires at once, not after the delay.
            if (index > -1) {
                int delay = getResources().getInteger(R.integer.nova_capture_close_delay_duration);
                
                // The index is a slice type. An unset preference defaults to the always-ask value
                // and so also gets the short delay.
                if (index == CAMERA_SEGMENT_INDEX) {
                    // Camera
                    if (preferences == null) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    }
                    String prefCameraGallery = getContext().getString(R.string.pref_key_photo_capture);
                    String prefName = getContext().getString(R.string.noteprefs_camera_gallery_capture_always_ask_me);
                    String option = preferences.getString(prefCameraGallery, prefName);
                    if (option.equals(prefName)) {
                        // Shorten delay for Camera with an always ask me option
                        delay = getResources().getInteger(R.integer.nova_capture_close_short_delay_duration);
                    }
                }
                
                set.setStartDelay(delay);
            }
			set.playTogether(animScaleX, animScaleY, animScaleIconX, animScaleIconY, animAlpha);
			
			set.start();
		} else {
			// Without animation the closed look is applied at once and listeners get
			// onCheckChanged(false) here; the animated branch does not call it.
			centerButton.setBackgroundResource(R.drawable.btn_capture_off);
			expanded.setOnTouchListener(null);
			contentShadow.setOnTouchListener(null);
			outerRing.setVisibility(View.GONE);
            icons.setVisibility(INVISIBLE);
			contentShadow.setVisibility(View.GONE);
			
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				BurstPadStateListener each = (BurstPadStateListener)iterator.next();
				each.onCheckChanged(open);
			}
		}
		
		// propagate result if index > -1 which implies success
		if (index > -1) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				BurstPadStateListener each = (BurstPadStateListener)iterator.next();
				each.onIndexChanged(index);
			}
		}
	}
	

	// touch logic
	private int getSegmentAt(View view, MotionEvent event) {
		// Hit tests use raw screen coordinates, checked first against the center button (segment
		// 0) and then against the expanded pad; a point outside both gives -1.
		int x = Math.round(event.getRawX());
		int y = Math.round(event.getRawY());
		
		if (isPointOnView(centerButton, x, y)) {
			return REMINDER_SEGMENT_INDEX;
		}
		
		// not in the center button, we need to adjust for the burst pad offset
		if (!isPointOnView(expanded, x, y)) {
			return -1;
		}
			   
		// The pad's segmentAt needs coordinates local to the expanded view, so the event's
		// view-relative values are used from here on.
		x = Math.round(event.getX());
		y = Math.round(event.getY());
		
		// Events from the center button arrive in its own coordinates. The cached horizontal and
		// vertical offsets between pad and button are subtracted from them.
		if (centerButton == view) {
			// Example: a pad at screen (100,500) and a button at (200,600) give offsets
			// (-100,-100), so the button-local point (10,10) becomes (110,110) in pad coordinates.
			// The offsets are computed once and then cached.
			if (centerOffsetX == null) {
				// find the offset of the pad relative to the center button
				expanded.getLocationOnScreen(screenLocation);
				int padX = screenLocation[0];
				int padY = screenLocation[1];
				
				centerButton.getLocationOnScreen(screenLocation);
				int centerX = screenLocation[0];
				int centerY = screenLocation[1];
							
				centerOffsetX = padX - centerX;
				centerOffsetY = padY - centerY;
			}
			
			x -= centerOffsetX;
			y -= centerOffsetY;
		}
		
		return expanded.segmentAt(x, y);
	}
	
	/**
	 * Acts only when the segment changes, except that -1 is always handled, so a touch outside the
	 * pad closes it.
	 */
	private void handleSegmentTouch(int segment) {
		if (segment == -1 || highlightedSegment != segment) {
			switch (segment) {
			case -1:
				// Clicked outside center close
				highlightSegment(segment);
				if (open) {
					close(true);
				}
				break;
			case REMINDER_SEGMENT_INDEX:
				// This is the center to open/close
				highlightSegment(segment);
				
				if (!open) {
					// Pressing the center of a closed pad gives key-press haptic feedback and
					// opens the pad with animation.
					centerButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					open(true);
				}
				break;
            case CAMERA_SEGMENT_INDEX:
			case TEXT_SEGMENT_INDEX:
			case VOICE_SEGMENT_INDEX:
			case CHECKLIST_SEGMENT_INDEX:
            case SKETCH_SEGMENT_INDEX:
            case 6:
				// A segment
				if (open) {
					highlightSegment(segment);
				}
				break;
			default:
				break;
			}
		}
	}	
	
	/**
	 * The center button shows its off image only when a wedge or nothing is highlighted on a
	 * closed pad; otherwise it shows the on image.
	 */
	private void highlightSegment(int segment) {
		if (segment != highlightedSegment) {
			highlightedSegment = segment;
			expanded.setHighlightedSegment(segment);
			
			centerButton.setBackgroundResource(segment != 0 && !open ? R.drawable.btn_capture_off : R.drawable.btn_capture_on);
		}
	}
	
	/**
	 * Called on release. On the center it closes the pad unless this press is the one that opened
	 * it; on a wedge it clears the highlight and launches that wedge.
	 */
	private void onSegmentReleased(int segment) {
		switch (segment) {
		case REMINDER_SEGMENT_INDEX:
			// This is the center to open/close
			highlightSegment(-1);
			
			if (open && !centerPressed) {
				close(true);
			} 
			break;
        case CAMERA_SEGMENT_INDEX:
		case TEXT_SEGMENT_INDEX:
		case VOICE_SEGMENT_INDEX:
		case CHECKLIST_SEGMENT_INDEX:
        case SKETCH_SEGMENT_INDEX:
        case 6:
			// A segment
			highlightSegment(-1);
			launchSegment(segment);
			break;
		case -1:
			highlightSegment(segment);
			if (open) {
				close(true);
			}
			break;
		}
	}
	
	private void launchSegment(int index) {
		// Wedge numbers 1 to 6 count positions in slices, and what gets reported is that item's
		// own index: with no camera, wedge 2 is slices.get(1), the text item, which reports 2.
		// Numbers past the end of the list are ignored.
		if (index >= 1 && index <= 6) {
			if (index-1 < slices.size()) {
                int type = ((BurstPadItem)slices.get(index-1)).index;
                closeAndSelect(true, type);
			}
		}
	}
	
	private boolean isPointOnView(View view, int x, int y) {
		view.getLocationOnScreen(screenLocation);
		
		// Edges count as inside on both sides, so a point exactly at left + width still hits.
		return x >= screenLocation[0] && x <= screenLocation[0] + view.getWidth() && 
				y >= screenLocation[1] && y <= screenLocation[1] + view.getHeight();
	}
	
	
	
	// positioning

	public void alignTop(View view) {
		// Sets bottomMargin to the distance between the view's middle and the button's middle: a
		// view centred at y = 400 with the button at y = 700 gets a bottom margin of -300. Until
		// the button position is known, the view is stored and aligned by bindViews.
		if (centerScreenY > -1) {
			int[] pos = new int[2];
			view.getLocationOnScreen(pos);
			int y = pos[1] + view.getHeight() / 2;
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			params.bottomMargin = -(centerScreenY - y);
			view.setLayoutParams(params);
			pendingTopView = null;
		} else {
			pendingTopView = view;
		}
	}
	
	public void alignBottom(View view) {
		// Same calculation as alignTop, also on bottomMargin, but a deferred view is kept in
		// pendingBottomView.
		if (centerScreenY > -1) {
			int[] pos = new int[2];
			view.getLocationOnScreen(pos);
			int y = pos[1] + view.getHeight() / 2;
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			params.bottomMargin = -(centerScreenY - y);
			view.setLayoutParams(params);
			pendingBottomView = null;
		} else {
			pendingBottomView = view;
		}
	}
	
	// Onboarding
	
	
	final com.nineoldandroids.animation.AnimatorSet getPulsateAnimation() {
		// The pulse has two equal-length phases played in order: the overlay fades in to half
		// opacity while the center frame shrinks to 90%, then both return;
		// BurstPadPulsateAnimatorListener is attached to the whole sequence.
		com.nineoldandroids.animation.ObjectAnimator animAlphaIn = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerOverlay, "alpha", new float[]{0.0f, 0.5f});
		com.nineoldandroids.animation.ObjectAnimator animAlphaOut = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerOverlay, "alpha", new float[]{0.5f, 0.0f});
		com.nineoldandroids.animation.ObjectAnimator animScaleOutX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerFrame, "scaleX", new float[]{1.0f, 0.9f});
		com.nineoldandroids.animation.ObjectAnimator animScaleInX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerFrame, "scaleX", new float[]{0.9f, 1.0f});
		com.nineoldandroids.animation.ObjectAnimator animScaleOutY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerFrame, "scaleY", new float[]{1.0f, 0.9f});
		com.nineoldandroids.animation.ObjectAnimator animScaleInY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(centerFrame, "scaleY", new float[]{0.9f, 1.0f});
		int duration = getResources().getInteger(R.integer.burstpad_pulsate_duration);
	
		com.nineoldandroids.animation.AnimatorSet outAnimatorSet = new com.nineoldandroids.animation.AnimatorSet();
		outAnimatorSet.playTogether(animAlphaIn, animScaleOutX, animScaleOutY);
		outAnimatorSet.setDuration(duration);
		outAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		
		com.nineoldandroids.animation.AnimatorSet inAnimatorSet = new com.nineoldandroids.animation.AnimatorSet();
		inAnimatorSet.playTogether(animAlphaOut, animScaleInX, animScaleInY);
		inAnimatorSet.setDuration(duration);
		inAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		
		
		com.nineoldandroids.animation.AnimatorSet pulsateSet = new com.nineoldandroids.animation.AnimatorSet();
		pulsateSet.addListener(new BurstPadPulsateAnimatorListener(this));
		pulsateSet.playSequentially(outAnimatorSet, inAnimatorSet);		
		return pulsateSet;
	}
	
	
	
	/**
	 * Shows or hides the onboarding badge and the pulsing overlay; before binding it only records
	 * START or STOP for bindViews.
	 */
	public void updateBadge(boolean show) { 
		if (centerButton == null) {
			pendingAction = show ? BurstAction.START : BurstAction.STOP;
			return;
		}
		
		if (show) {
			if (centerOverlayFrame.getVisibility() != View.VISIBLE) {
				centerOverlayFrame.setVisibility(View.VISIBLE);
			}
			
			// Badge content is built only when the container is empty, so repeated show calls keep
			// the first content.
			if (badgeContainer.getChildCount() == 0) {
				BurstPadTouchListener touchListener = new BurstPadTouchListener(this);
				
				boolean isEnglish = true;
				try {
					// Compares the default locale's language with English; if that throws, the
					// image version is kept.
					isEnglish = Locale.ENGLISH.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage());
				} catch(Exception e) {
					Crittercism.a(e);
				}
				
				if (isEnglish) {
					// For English show the curved tooltip image
					ImageView view = new ImageView(getContext());
					
                    view.setImageResource(R.drawable.bg_curved_tooltip);
					
					view.setOnTouchListener(touchListener);
			
					// The image supplies its own tooltip shape, so the container background is
					// cleared; the text version uses the bg_tooltip background instead.
					badgeContainer.setBackgroundDrawable(null);
					badgeContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				} else {
					Resources resources = getResources();
					int textPaddingVertical = resources.getDimensionPixelSize(R.dimen.burstpad_badge_text_padding);
					int textPaddingHorizontal = resources.getDimensionPixelSize(R.dimen.burstpad_badge_text_padding_sides);

					TextView text = new TextView(getContext());
					text.setTextSize(20.0f);
					text.setTextColor(resources.getColor(R.color.nova_default_text));
					text.setText(R.string.capture_button_tooltip);
					text.setPadding(textPaddingHorizontal, textPaddingVertical, textPaddingHorizontal, textPaddingVertical);
					text.setOnTouchListener(touchListener);
					
					badgeContainer.setBackgroundResource(R.drawable.bg_tooltip);
					badgeContainer.addView(text, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
			}
			
			// Created once and then reused: it slides the badge up from 400 px below its place
			// with an overshoot, after a start delay.
			if (badgeAnimation == null) {
				int duration = getResources().getInteger(R.integer.burstpad_badge_pop_up_duration);
				int startDelay = getResources().getInteger(R.integer.burstpad_badge_pop_up_delay);
				
				badgeAnimation = com.nineoldandroids.animation.ObjectAnimator.ofFloat(badgeContainer, "translationY", new float[]{400.0f, 0.0f});
				badgeAnimation.setDuration(duration);
				badgeAnimation.setStartDelay(startDelay);
				badgeAnimation.setInterpolator(new OvershootInterpolator());
				badgeAnimation.addListener(new BurstPadShowAnimatorListener(this));
			}
			
			if (pulsateAnimation == null) {
				pulsateAnimation = getPulsateAnimation();
			}
					
			// Each animation starts only if it is not already started, so repeated show calls do
			// not restart it.
			if (!pulsateAnimation.isRunning() && !pulsateAnimation.isStarted()) {
				pulsateAnimation.start();
			}
			
			if (!badgeAnimation.isRunning() && !badgeAnimation.isStarted()) {
				badgeAnimation.start();
			}

		} else {
			// Stop pulsate and cancel badgeAnimation if needed
			if (pulsateAnimation != null && (pulsateAnimation.isRunning() || pulsateAnimation.isStarted())) {
				// The field is cleared before cancel, so the next show builds a fresh pulse set.
				com.nineoldandroids.animation.AnimatorSet otherPulsateAnimation = pulsateAnimation;
				pulsateAnimation = null;
				otherPulsateAnimation.cancel();
			}
									
			// A badge still animating is cancelled and faded out over the close duration, with
			// BurstPadResetAnimatorListener attached, and the field is cleared so the next show
			// creates a new pop-up animation. A badge already at rest takes the branch below.
			if (badgeAnimation != null && (badgeAnimation.isRunning() || badgeAnimation.isStarted())) {
				com.nineoldandroids.animation.ObjectAnimator otherBadgeAnimation = badgeAnimation;
				badgeAnimation = null;
				otherBadgeAnimation.cancel();
				
				int duration = getResources().getInteger(R.integer.nova_capture_close_duration);
					
				com.nineoldandroids.animation.ObjectAnimator animAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(badgeContainer, "alpha", new float[]{1.0f, 0.0f});
				animAlpha.setDuration(duration);
				animAlpha.setInterpolator(new LinearInterpolator());
				animAlpha.addListener(new BurstPadResetAnimatorListener(this));
				animAlpha.start();
			} else {
				// Immediate reset: the content is removed and alpha and translation are restored,
				// so the next show starts from an empty container in its normal position.
				badgeContainer.setVisibility(View.GONE);
				badgeContainer.removeAllViews();
				com.nineoldandroids.view.ViewHelper.setAlpha(badgeContainer, 1.0f);
				com.nineoldandroids.view.ViewHelper.setTranslationY(badgeContainer, 0.0f);
			}
						
			centerOverlayFrame.setVisibility(View.GONE);
		}
	}

		
}
