package com.lorrebex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.obnonor.notes.R;
import com.obnonor.util.ElapsedTimer;

/**
 * Wraps the single child in a vertical container laid out as header panel, content, spacer, then
 * footer panel. The valid scroll range runs from headerHeight to bottomScrollLimit. Scrolling
 * outside it reveals a panel, and letting go snaps back.
 */
public class BounceScrollView extends ScrollView {

    /**
     * Snap-back duration is distance past the edge times this factor plus BASE_DURATION. For
     * example, 100 px past the edge gives 120 + 700 = 820 ms.
     */
    static float SCROLL_SPEED_FACTOR = 1.2f;  	// increase to slow down overscroll snap back
    static int BASE_DURATION = 700;  			// base duration for snap back animation
    static int ARROW_DURATION = 200;  			// duration for arrow rotation and background fade

    Scroller overScroller;						// snap back scroller
    Scroller scroller;							// fling/scroll animation scroller
    Interpolator interpolator;					// snap back interpolator

    LinearLayout container;						// linearlayout container for the panels & content
    View contentView;							// main content view
    View contentSpacer;							// spacer view
    View transitionContent;						// content view for the active note-switch transition
    ItemVisibilityListener listener;			// listeners for item visibility notifications
    View headerView;							// header container view
    View footerView;							// footer container view

    View dummyView;								// placeholder content view
    com.nineoldandroids.animation.ObjectAnimator topArrowAnimator;
    com.nineoldandroids.animation.ObjectAnimator bottomArrowAnimator;
    com.nineoldandroids.animation.ObjectAnimator topBackgroundAnimator;
    com.nineoldandroids.animation.ObjectAnimator bottomBackgroundAnimator;
    View transitionSpacer;
    int headerResId = -1;
    int footerResId = -1;
    int headerHeight = 0;
    int footerHeight = 0;
    boolean touching = false;
    boolean flinging;
    boolean edgeNotified = false;
    boolean overScrollEnabled = true;
    int currentTransition = -1;  				// active transition: 1 = top, 2 = bottom, -1 = none
    boolean pendingInitialScroll = false;
    int transitionScrollY = 0;
    /**
     * Stays -1 until the first layoutPanels pass. The bottom edge checks in updateOverscrollState
     * require it to be at least 0, so the footer is never reported before layout.
     */
    int bottomScrollLimit = -1;
    /**
     * Starting at -1 makes the first layoutPanels pass always clamp the scroll position.
     */
    int lastContentHeight = -1;

    /*
     * Current arrow rotation parameters, if animating
     */
    float topArrowTarget = -1;
    /**
     * Each target is -1 whenever its animator is null, and holds the requested value while that
     * animator runs.
     */
    float bottomArrowTarget = -1;
    float topBackgroundTarget = -1;
    float bottomBackgroundTarget = -1;
    ElapsedTimer flingState = new ElapsedTimer();

    public BounceScrollView(Context context) {
        super(context);
    }

    /**
     * The header and footer layout attributes are required; readAttributes throws if either is
     * missing.
     */
    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BounceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Returns the current content view
     */
    public View getContent() {
        return contentView;
    }

    /**
     * Returns what transition is currently animating, or -1 if none.
     */
    public int getCurrentTransition() {
        return currentTransition;
    }

    /**
     * Returns true if this view is currently animating a transition.
     */
    public boolean isInTransition() {
        // Only -1 means no transition; any value of 0 or more counts as active.
        return currentTransition >= 0;
    }

    /**
     * Returns the current transition content view
     */
    public View getTransitionContent() {
        return transitionContent;
    }

    /**
     * Lazi-loads a compatible dummy view
     */
    private View getDummyView() {
        // Created once and reused, so setContentView can remove and re-add the same instance. Its
        // params are LinearLayout ones because it lives in the container.
        if (dummyView == null) {
            dummyView = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dummyView.setLayoutParams(params);
        }
        return dummyView;
    }

    /**
     * Returns true if the given view is visible within this scroll view.
     */
    public boolean isViewVisible(View view, int offset) {
        // A view that has not been laid out yet counts as visible.
        if (view.getHeight() == 0) {
            // not laid out yet; treated as visible
            return true;
        }
        int top = 0;
        // Sums the tops of each parent up to this view, giving a y in this view's content
        // coordinates. If the chain never reaches this view, the result is false.
        ViewGroup scan = (ViewGroup) view.getParent();
        int y = view.getTop();
        while (scan != null && scan != this) {
            y += scan.getTop();
            scan = (ViewGroup) scan.getParent();
        }
        if (scan == null) {
            return false;
        }
        int scrollY = this.getScrollY();
        top = y;
        int bottom = top + view.getHeight();
        int height = this.getHeight();
        // offset widens the window at both ends. With scrollY 500, height 800 and offset 100, the
        // view is visible if top < 1400 and bottom > 400.
        return (top < scrollY + height + offset) && (bottom > scrollY - offset);
    }

    /**
     * Registers an overscroller listener which can be used to be notified of overscroll visibility events
     */
    public void setOverScrollerListener(ItemVisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Enables or disables overscrolling
     */
    public void setOverScrollEnabled(boolean enabled) {
        // Disabling while a panel is showing jumps straight back into range, with no animation.
        overScrollEnabled = enabled;
        if (!enabled && edgeNotified) {
            edgeNotified = false;
            if (getScrollY() < headerHeight) {
                scrollTo(0, headerHeight);
            } else if (getScrollY() > bottomScrollLimit) {
                scrollTo(0, bottomScrollLimit);
            }
        }
    }

    /**
     * Sets the current content view.  If a transition is in progress, it is finished
     * first.  A null view is replaced by a placeholder.
     */
    public void setContentView(View view) {
        // Passing the current view does nothing. A null view is replaced by the shared
        // placeholder.
        if (view != contentView) {
            // Moves to the top of the content, with the header scrolled out of sight.
            scrollTo(0, headerHeight);
            if (currentTransition >= 0) {
                // The transition is finished first because resetTransition swaps contentView
                // itself.
                resetTransition(); // force a reset
            }
            container.removeView(contentView);
            contentView = view != null ? view : getDummyView();
            // Index 1 is the slot right after the header panel.
            container.addView(contentView, 1);
            container.requestLayout();
        }
    }

    /**
     * Starts a transition that brings in the given view, either from the top (1)
     * or from the bottom (any other value).
     */
    public void startTransition(View newView, int transition) {
        // Only one transition may run at a time.
        if (currentTransition >= 0) {
            throw new IllegalStateException("Attempted new transition while already in a transition.");
        }
        if (edgeNotified) {
            edgeNotified = false;
        }
        currentTransition = transition == 1 ? 1 : 2;
        transitionContent = newView;
        // Measured unconstrained, before it is attached, to get its natural height.
        transitionContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = getHeight();
        int contentHeight = transitionContent.getMeasuredHeight();
        // The incoming block is at least one screen tall, matching layoutPanels.
        int newHeight = Math.max(contentHeight, height);
        if (transition == 1) {
            container.addView(newView, 0);
            container.addView(transitionSpacer, 1);
            // Inserting above the header pushes everything down by newHeight, so scrollY shifts by
            // the same amount and the view stays put. For example, scrollY 800, content 500 and
            // view height 1200 give 2000.
            transitionScrollY = getScrollY() + newHeight;
        } else {
            // Any value other than 1 appends the new view after the footer.
            container.addView(newView);
            container.addView(transitionSpacer);
        }
        stopScroll();
        // The scroll animation starts in onLayout, once the new children have positions.
        pendingInitialScroll = true;
        container.requestLayout();
        // Installed for the transition only; resetTransition removes it.
        setOnTouchListener(new ConsumeTouchListener(this));
    }

    /**
     * Animates the rotation of the header or footer arrow if required.  Animations may be
     * overridden as required.
     */
    @TargetApi(11)
    public void animateArrowRotation(View view, float rotation) {
        // Only the arrows inside the header or footer are handled; any other view is ignored.
        if (view == headerView.findViewById(R.id.overscroll_arrow)) {
            // A running animator toward the same rotation is left alone. One with a different
            // target is dropped so a new one can start.
            if (topArrowAnimator != null && topArrowTarget != rotation) {
                topArrowAnimator.end();
                topArrowAnimator = null;
                topArrowTarget = -1f;
            }
            float currentRotation = (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) ?
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(view).getRotation() : view.getRotation();
            // No animator is created when the arrow is already at the requested rotation.
            if (topArrowAnimator == null && currentRotation != rotation) {
                topArrowAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "rotation", new float[]{rotation});
                topArrowAnimator.setDuration(ARROW_DURATION);
                topArrowAnimator.setInterpolator(new LinearInterpolator());
                topArrowAnimator.addListener(new TopArrowAnimatorListener(this));
                topArrowAnimator.start();
                topArrowTarget = rotation;
            }
        } else if (view == footerView.findViewById(R.id.overscroll_arrow)) {
            if (bottomArrowAnimator != null && bottomArrowTarget != rotation) {
                bottomArrowAnimator.end();
                bottomArrowAnimator = null;
                bottomArrowTarget = -1f;
            }
            float currentRotation = (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) ?
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(view).getRotation() : view.getRotation();
            if (bottomArrowAnimator == null && currentRotation != rotation) {
                bottomArrowAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "rotation", new float[]{rotation});
                bottomArrowAnimator.setDuration(ARROW_DURATION);
                bottomArrowAnimator.setInterpolator(new LinearInterpolator());
                bottomArrowAnimator.addListener(new BottomArrowAnimatorListener(this));
                bottomArrowAnimator.start();
                bottomArrowTarget = rotation;
            }
        }
    }

    /**
     * Animates the alpha state of the panel background in the given direction.
     * Alpha animation is used instead of setting visibility so that positioning
     * does not jump around while in transition.
     */
    @TargetApi(11)
    public void animateBackgroundAlpha(View view, float alpha) {
        // Same rules as animateArrowRotation, applied to the background alpha.
        if (view == headerView.findViewById(R.id.overscroll_background)) {
            if (topBackgroundAnimator != null && topBackgroundTarget != alpha) {
                topBackgroundAnimator.end();
                topBackgroundAnimator = null;
                topBackgroundTarget = -1;
            }
            float currentAlpha = (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) ?
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(view).getAlpha() : view.getAlpha();
            if (topBackgroundAnimator == null && currentAlpha != alpha) {
                topBackgroundAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "alpha", new float[]{alpha});
                topBackgroundAnimator.setDuration(ARROW_DURATION);
                topBackgroundAnimator.setInterpolator(new LinearInterpolator());
                topBackgroundAnimator.addListener(new TopBackgroundAnimatorListener(this));
                topBackgroundAnimator.start();
                topBackgroundTarget = alpha;
            }
        } else if (view == footerView.findViewById(R.id.overscroll_background)) {
            if (bottomBackgroundAnimator != null && bottomBackgroundTarget != alpha) {
                bottomBackgroundAnimator.end();
                bottomBackgroundAnimator = null;
                bottomBackgroundTarget = -1;
            }
            float currentAlpha = (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) ?
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(view).getAlpha() : view.getAlpha();
            if (bottomBackgroundAnimator == null && currentAlpha != alpha) {
                bottomBackgroundAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "alpha", new float[]{alpha});
                bottomBackgroundAnimator.setDuration(ARROW_DURATION);
                bottomBackgroundAnimator.setInterpolator(new LinearInterpolator());
                bottomBackgroundAnimator.addListener(new BottomBackgroundAnimatorListener(this));
                bottomBackgroundAnimator.start();
                bottomBackgroundTarget = alpha;
            }
        }
    }

    /**
     * Called when a scroll operation settles
     */
    void onScrollSettled() {
        // Posted because resetTransition changes children and scroll position, and this runs from
        // inside computeScroll.
        if (currentTransition >= 0) {
            post(new EndTransitionTask(this));
        }
    }

    /**
     * Clears any outstanding transition animation and resets state to normal.
     */
    @TargetApi(11)
    void resetTransition() {
        // Removes the listener installed by startTransition.
        setOnTouchListener(null);
        // The transition view, spacer and old content are all removed before the new content takes
        // index 1. Otherwise the index would be wrong while the transition views still sit at the
        // front.
        if (currentTransition == 1) {
            container.removeView(transitionContent);
            container.removeView(transitionSpacer);
            container.removeView(contentView);
            View oldContent = contentView;
            contentView = transitionContent;
            container.addView(contentView, 1);
            // The top transition ends its animation at scrollY 0. Adding headerHeight keeps the
            // same content offset now that the header sits above the content again.
            scrollTo(0, headerHeight + getScrollY());
            currentTransition = -1;
            transitionContent = null;
            if (listener != null) {
                // The listener gets the replaced view only after the swap is complete.
                listener.hideItem(1, oldContent);
            }
        } else if (currentTransition == 2){
            container.removeView(transitionContent);
            container.removeView(transitionSpacer);
            container.removeView(contentView);
            View oldContent = contentView;
            contentView = transitionContent;
            container.addView(contentView, 1);
            // A bottom transition always lands at the top of the new content.
            scrollTo(0, headerHeight);
            currentTransition = -1;
            transitionContent = null;
            if (listener != null) {
                listener.hideItem(2, oldContent);
            }
        }

        // resets the panel views to their initial state

        if (headerView != null) {
            // Panel reset runs even when no transition was active.
            if (topBackgroundAnimator != null) {
                topBackgroundAnimator.end();
                topBackgroundAnimator = null;
                topBackgroundTarget = -1;
            }
            View background = headerView.findViewById(R.id.overscroll_background);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(background).setAlpha(0f);
            } else {
                background.setAlpha(0f);
            }
            if (topArrowAnimator != null) {
                topArrowAnimator.end();
                topArrowAnimator = null;
                topArrowTarget = -1;
            }
            ImageView arrow = (ImageView) headerView.findViewById(R.id.overscroll_arrow);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(arrow).setRotation(0f);
            } else {
                arrow.setRotation(0f);
            }
        }
        if (footerView != null) {
            if (bottomBackgroundAnimator != null) {
                bottomBackgroundAnimator.end();
                bottomBackgroundAnimator = null;
                bottomBackgroundTarget = -1;
            }
            View background = footerView.findViewById(R.id.overscroll_background);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(background).setAlpha(0f);
            } else {
                background.setAlpha(0f);
            }
            if (bottomArrowAnimator != null) {
                bottomArrowAnimator.end();
                bottomArrowAnimator = null;
                bottomArrowTarget = -1;
            }
            ImageView arrow = (ImageView) footerView.findViewById(R.id.overscroll_arrow);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                // The footer arrow rests at 180 degrees, the same as in fitPanelsToHeight.
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(arrow).setRotation(180f);
            } else {
                arrow.setRotation(180f);
            }
        }
    }

    /**
     * Animates the scroll to the given location
     */
    public void smoothScrollTo(int x, int y, int duration, int type) {
        // Outside callers cannot scroll during a transition; the request is only logged. The
        // transition itself uses smoothScrollRelative.
        if (currentTransition >= 0) {
            Log.e(getContext().getString(R.string.app_name), "attempted animated scroll while transition still active");
        } else {
            // Turns the absolute target into a distance from the current position.
            startScrollAnimation(x - getScrollX(), y - getScrollY(), duration, type);
        }
    }

    /**
     * Animates the scroll to the given location, also while a transition is active
     */
    private void smoothScrollRelative(int x, int y, int duration, int type) {
        startScrollAnimation(x - getScrollX(), y - getScrollY(), duration, type);
    }

    /**
     * Starts an animated scroll by the given distance
     */
    private void startScrollAnimation(int x, int y, int duration, int type) {
        // Only one scroller runs at a time. computeScroll always checks the plain scroller first.
        stopScroll();
        // Type 2 uses the overshoot interpolator, so the snap back passes the edge slightly before
        // settling. Any other type throws.
        switch (type) {
        case 1: // plain scroll
            scroller.startScroll(getScrollX(), getScrollY(), x, y, duration);
            break;
        case 2: // overshooting snap back
            overScroller.startScroll(getScrollX(), getScrollY(), x, y, duration);
            break;
        default:
            throw new IllegalArgumentException("Invalid scroll type: " + type);
        }
        // Invalidation drives computeScroll, which advances the animation.
        invalidate();
    }

    /**
     * Stops any currently running scroll animation
     */
    public void stopScroll() {
        scroller.abortAnimation();
        scroller.forceFinished(true);
        overScroller.abortAnimation();
        // Cleared so the fling edge clamp in computeScroll never applies to a later plain scroll.
        flinging = false;
    }

    void readAttributes(Context context, AttributeSet attrs) {
        // Both ids come from the app's own attribute namespace. A value of -1 means the attribute
        // is absent.
        headerResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/com.obnonor.notes", "header", -1);
        if (headerResId < 0) {
            throw new IllegalArgumentException("Header resource not found: " +
                    context.getResources().getResourceEntryName(getId()));
        }
        footerResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/com.obnonor.notes", "footer", -1);
        if (footerResId < 0) {
            throw new IllegalArgumentException("Footer resource not found: " +
                    context.getResources().getResourceEntryName(getId()));
        }
    }

    /**
     * Builds the container in the order header (0), content (1), contentSpacer (2), footer (3).
     * setContentView and resetTransition rely on content being at index 1.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        container = new ContentLayout(this, context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(headerResId, container);
        // inflate with a root attaches the result to that root, so the new panel is the
        // container's last child.
        headerView = container.getChildAt(container.getChildCount() - 1);

        /*
         * Grab the single child from the scroll view (if any), add it to the container.
         * If empty, create a placeholder for it.
         */
        contentView = getChildAt(0);
        if (contentView != null) {
            // Detached so the container can become this ScrollView's only child.
            removeViewAt(0);
        } else {
            contentView = getDummyView();
        }
        container.addView(contentView);

        /*
         * Another spacer view, ensures the footer sticks to the bottom of the screen at all times
         */
        contentSpacer = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        contentSpacer.setLayoutParams(params);
        container.addView(contentSpacer);

        /*
         * Setup an empty spacer that pads the transition content to the screen height
         * while a transition is running
         */
        transitionSpacer = new View(context);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // Added to the container only while a transition runs; layoutPanels sizes it.
        transitionSpacer.setLayoutParams(spacerParams);

        inflater.inflate(footerResId, container);
        footerView = container.getChildAt(container.getChildCount() - 1);
        addView(container);

        setVerticalFadingEdgeEnabled(false);

        // These come from the panel layouts' own heights until fitPanelsToHeight replaces them.
        headerHeight = headerView.getLayoutParams().height;
        footerHeight = footerView.getLayoutParams().height;
        scroller = new Scroller(context);
        interpolator = new OvershootInterpolator();
        // Only the snap-back scroller overshoots; flings and plain scrolls do not.
        overScroller = new Scroller(context, interpolator);
    }

    /**
     * Sizes the header and footer panels to the height of this view and resets
     * their backgrounds and arrows
     */
    @TargetApi(11)
    public void fitPanelsToHeight() {
        // Only applies after this view has a height. Each panel becomes exactly one view-height
        // tall, so pulling a full screen gives a ratio of 1.
        if (getHeight() > 0) {
            if (headerView != null && footerView != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
                params.height = getHeight();
                headerView.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) footerView.getLayoutParams();
                params.height = getHeight();
                footerView.setLayoutParams(params);
                headerHeight = headerView.getLayoutParams().height;
                footerHeight = footerView.getLayoutParams().height;
                // Keeps the bottom limit from ever sitting above the top limit, and makes it
                // non-negative before the first layoutPanels.
                bottomScrollLimit = Math.max(headerHeight, bottomScrollLimit);
                container.requestLayout();
            }
        }
        if (headerView != null) {
            View background = headerView.findViewById(R.id.overscroll_background);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(background).setAlpha(0f);
            } else {
                background.setAlpha(0f);
            }
            // Made visible but kept at alpha 0, so it takes space without showing.
            background.setVisibility(VISIBLE);
        }
        if (footerView != null) {
            View background = footerView.findViewById(R.id.overscroll_background);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(background).setAlpha(0f);
            } else {
                background.setAlpha(0f);
            }
            background.setVisibility(VISIBLE);
            ImageView arrow = (ImageView) footerView.findViewById(R.id.overscroll_arrow);
            if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                com.nineoldandroids.view.animation.AnimatorProxy.wrap(arrow).setRotation(180f);
            } else {
                arrow.setRotation(180f);
            }
        }
    }

    /**
     * Sizes the container; layoutPanels places the children. It also starts the pending transition
     * scroll.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top - 0;
        int heightMinusHeader = height;
        int heightMinusFooter = height;
        int contentHeight = Math.max(contentView.getMeasuredHeight(), heightMinusHeader);
        int transitionHeight = currentTransition >= 0 ? Math.max(
                transitionContent == null ? 0 : transitionContent.getMeasuredHeight(),
                heightMinusFooter) : 0;
        int bottomPadding = headerHeight + footerHeight;
        // For example, height 800, content 500, panels of 800 each and no transition give 800 +
        // 1600 = 2400.
        int totalHeight = contentHeight + bottomPadding + transitionHeight;

        container.layout(0, 0, right, totalHeight);
        // Runs once per startTransition, after the new children have been measured into the total
        // height.
        if (pendingInitialScroll) {
            stopScroll();
            if (currentTransition == 1) {
                scrollTo(0, transitionScrollY);
                // Jumps to the shifted position first, then animates to 0, the top of the new
                // content. Duration is half the distance, clamped to 100..400 ms: 2000 px gives
                // 400, 300 gives 150, 100 gives 100.
                smoothScrollRelative(0, 0, Math.max(Math.min(getScrollY() / 2, 400), 100), 1);
            } else {
                int start = transitionContent == null ? 0 : transitionContent.getTop();
                smoothScrollRelative(0, start, Math.max(Math.min((start - getScrollY()) / 2, 400), 100), 1);
            }
            pendingInitialScroll = false;
        }
    }

    /**
     * Called from ContentLayout.onLayout in place of LinearLayout positioning. Children are
     * stacked top to bottom: optional top transition, header, content, spacer, footer, optional
     * bottom transition.
     */
    void layoutPanels(boolean changed, int left, int top, int right, int bottom) {
        int height = getHeight() - 0;
        int contentHeight = contentView.getMeasuredHeight();
        // Pads short content so the footer always starts at least one screen below the header's
        // bottom edge.
        int spaceHeight = Math.max(height - contentHeight, 0);
        int offset = 0;

        //
        // top transition -- the new content goes above the header
        //
        if (currentTransition == 1) {
            int transitionHeight = transitionContent.getMeasuredHeight();
            // Equals max(transitionHeight, height), the same amount startTransition added to the
            // scroll position.
            offset = transitionHeight + Math.max(height - transitionHeight, 0);
            transitionContent.layout(0, 0, right, transitionHeight);
            transitionSpacer.layout(0, transitionHeight, right, offset);
        }

        //
        // header
        //
        int headerTop = offset;
        int headerBottom = headerTop + headerHeight;

        //
        // content and spacer
        //
        int contentTop = headerBottom;
        int contentBottom = contentTop + contentHeight;
        int spaceTop = contentBottom;
        int spaceBottom = spaceTop + spaceHeight;

        //
        // footer
        //
        int footerTop = spaceBottom;
        int footerBottom = footerTop + footerHeight;

        //
        // run layout
        //
        layoutWithMargins(headerView, 0, headerTop, right, headerBottom);
        contentView.layout(0, contentTop, right, contentBottom);
        contentSpacer.layout(0, spaceTop, right, spaceBottom);
        layoutWithMargins(footerView, 0, footerTop, right, footerBottom);
        // The last scroll position at which the view's bottom edge has not passed the footer top.
        // With header 800, content 500 and height 800, footerTop is 1600, so the limit is 800 and
        // equals headerHeight.
        bottomScrollLimit = footerTop - height;

        //
        // bottom transition
        //
        if (currentTransition == 2) {
            int transitionHeight = transitionContent.getMeasuredHeight();
            int transitionSpaceHeight = Math.max(height - transitionHeight, 0);
            int transitionTop = footerBottom;
            int transitionBottom = transitionTop + transitionHeight;
            int transitionSpaceTop = transitionBottom;
            int transitionSpaceBottom = transitionSpaceTop + transitionSpaceHeight;
            transitionContent.layout(0, transitionTop, right, transitionBottom);
            transitionSpacer.layout(0, transitionSpaceTop, right, transitionSpaceBottom);
        }

        //
        // clamp the scroll position when the content height has changed
        //
        if (lastContentHeight != contentHeight) {
            if (getScrollY() < headerHeight) {
                scrollTo(0, headerHeight); //if we're above the header, return to it
            } else if (getScrollY() > bottomScrollLimit) {
                //if we're below the footer, return to it
                scrollTo(0, bottomScrollLimit);
            }
            lastContentHeight = contentHeight;
        }
    }

    /**
     * Lays out the child within the given bounds, honoring its margins
     */
    protected void layoutWithMargins(View child, int left, int top, int right, int bottom) {
        // Assumes LinearLayout params, which the panels get from being inflated into the
        // container.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        child.layout(left + params.leftMargin, top + params.topMargin,
                right - params.rightMargin, bottom - params.bottomMargin);
    }

    /**
     * Flings with the internal scroller, bounded by the header and footer.  Ignored
     * while a snap back is running.
     */
    @Override
    public void fling(int velocityY) {
        // Flings are ignored while a snap back is running.
        if (overScroller.isFinished()) {
            // The scroller's upper bound, container height minus footerHeight, lies past
            // bottomScrollLimit. computeScroll does the real clamping.
            scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, headerHeight, container.getHeight() - footerHeight);
            invalidate();
            flinging = true;
            flingState.reset();
        }
    }

    @Override
    public void computeScroll() {
        // if we're not doing a scroller animation, we're pulling back (overscroll)
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                // The edge clamp applies only to flings, so transition scrolls can move past the
                // panels.
                if (flinging) {
                    if (y < headerHeight) {
                        y = headerHeight;
                        flinging = false;
                        scroller.forceFinished(true);
                    } else if (y > bottomScrollLimit) {
                        y = bottomScrollLimit;
                        flinging = false;
                        scroller.forceFinished(true);
                    }
                }
                scrollTo(x, y);
                invalidate();
            }
            // Either scroller finishing ends an active transition through onScrollSettled.
            if (scroller.isFinished()) {
                onScrollSettled();
            }
        } else if (!overScroller.isFinished()) {
            if (overScroller.computeScrollOffset()) {
                scrollTo(overScroller.getCurrX(), overScroller.getCurrY());
                invalidate();
            }
            if (overScroller.isFinished()) {
                onScrollSettled();
            }
        }
    }

    /**
     * Adjusts scroll view range to include only the content size.
     */
    @Override
    protected int computeVerticalScrollRange() {
        // Panels are excluded so the scrollbar reflects only the content; the result never goes
        // below 0.
        int range = super.computeVerticalScrollRange();
        return Math.max(range - (headerHeight + footerHeight), 0);
    }

    /**
     * Adjusts scroll view offset to include only the content size.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        // Measured from the bottom of the header, never below 0.
        int offset = super.computeVerticalScrollOffset();
        return Math.max(offset - headerHeight, 0);
    }

    /**
     * Part of the ScrollView's overscroll calculation; the extent is the visible height,
     * measured against the content-only range
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    /**
     * When the view size changes, it means the scrollable region is probably
     * different.  We should post another scroll clamping task to account for
     * the change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bottomScrollLimit changes only in layout, so the clamp runs later from the message
        // queue.
        post(new ClampScrollTask(this));
    }

    /**
     * Called when a scroll position change occurs.  Clamps the position while
     * overscrolling is disabled and updates the overscroll state.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // A clamping scrollTo calls this again with an in-range y, so no further clamp follows.
        if (y != oldy) {
            if (!overScrollEnabled) {
                if (getScrollY() < headerHeight) {
                    scrollTo(0, headerHeight); //if we're above the header, return to it
                } else if (getScrollY() > bottomScrollLimit) {
                    //if we're below the footer, return to it
                    scrollTo(0, bottomScrollLimit);
                }
            }
            updateOverscrollState();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a transition the down event is intercepted, so children receive no touches.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && currentTransition >= 0) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action other than down or move, including up and cancel, counts as released.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
            event.getAction() == MotionEvent.ACTION_MOVE) {
            touching = true;
            // A transition's own scroll animation is never stopped by touch.
            if (currentTransition < 0) {
                stopScroll(); //cancel any outstanding scroller animations
            }
        } else {
            touching = false;
        }
        updateOverscrollState();
        return super.onTouchEvent(event);
    }

    /**
     * This function checks the current scroll state for edge events and notifies the
     * overscroller listener as appropriate
     */
    void updateOverscrollState() {
        // While touching, the first scroll past an edge calls showItem and later ones report the
        // ratio. On release after an edge report, a snap back starts. edgeNotified is cleared on
        // every release.
        if (currentTransition < 0 && overScrollEnabled) {
            int currentScroll = getScrollY();
            if (touching) {
                //
                // user is currently touching the screen, update showing/hiding state
                //
                if (currentScroll < headerHeight) {
                    // user is grabbing the top overscroll slider
                    if (!edgeNotified) {
                        if (listener != null) {
                            listener.showItem(1, headerView);
                        }
                        edgeNotified = true;
                    } else {
                        // still pulling, report transition percent
                        if (listener != null) {
                            listener.showItemAnimated(1,
                                    headerView, getRatio());
                        }
                    }
                } else if (currentScroll > bottomScrollLimit && bottomScrollLimit >= 0) {
                    // user is grabbing the bottom overscroll slider
                    if (!edgeNotified) {
                        if (listener != null) {
                            listener.showItem(2, footerView);
                        }
                        edgeNotified = true;
                    } else {
                        // still pulling, report transition percent
                        if (listener != null) {
                            listener.showItemAnimated(2,
                                    footerView, getRatio());
                        }
                    }
                }
            } else {
                //
                // user has let the screen go, update hiding state
                //
                if (currentScroll <= headerHeight) {
                    // user has let go over the top overscroll slider
                    if (edgeNotified) {
                        // With header 800 and scrollY 600, this is 200 × 1.2 = 240, giving a 940
                        // ms snap back.
                        int difference = (int)((headerHeight - currentScroll) *
                                SCROLL_SPEED_FACTOR);
                        smoothScrollTo(0, headerHeight, difference + BASE_DURATION, 2);
                        if (listener != null) {
                            listener.hideItemAnimated(1,
                                    headerView, getRatio());
                        }
                    }
                } else if (currentScroll >= bottomScrollLimit && bottomScrollLimit >= 0) {
                    // user has let go over the bottom overscroll slider
                    if (edgeNotified) {
                        int difference = (int)((currentScroll - bottomScrollLimit) *
                                SCROLL_SPEED_FACTOR);
                        smoothScrollTo(0, bottomScrollLimit, difference + BASE_DURATION, 2);
                        if (listener != null) {
                            listener.hideItemAnimated(2,
                                    footerView, getRatio());
                        }
                    }
                }
                edgeNotified = false;
            }
        }
    }

    /**
     * Returns the current transition ratio
     */
    float getRatio() {
        // Fraction of the header or footer panel currently revealed, from 0 to 1.
        int top = getScrollY();
        int bottom = getScrollY() + getHeight();
        int height = container.getHeight();
        if (top < headerHeight) {
            // Header 800 and scrollY 200 give 0.75.
            return 1f - (float)top / (float)headerHeight;
        } else if (bottom > (height - footerHeight)) {
            // Container 2400, footer 800, scrollY 1000 and height 800 give bottom 1800 and a ratio
            // of 0.25.
            return 1f - (float)(height - bottom) / (float)footerHeight;
        } else {
            return 0f; // user isn't grabbing the overscrolling panels
        }
    }

    /**
     * Provides a way to update the overscroll colors
     */
    public void setHeaderColors(int topBarColor, int bevelColor, int backgroundColor) {
        // Ignored before the panels exist. The header layout must contain all three ids.
        if (headerView != null) {
            headerView.findViewById(R.id.overscroll_header).setBackgroundColor(topBarColor);
            headerView.findViewById(R.id.overscroll_bevel).setBackgroundColor(bevelColor);
            headerView.findViewById(R.id.overscroll_background).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Provides a way to update the overscroll colors
     */
    public void setFooterColors(int bottomBarColor, int bevelColor, int backgroundColor) {
        if (footerView != null) {
            footerView.findViewById(R.id.overscroll_footer).setBackgroundColor(bottomBarColor);
            footerView.findViewById(R.id.overscroll_bevel).setBackgroundColor(bevelColor);
            footerView.findViewById(R.id.overscroll_background).setBackgroundColor(backgroundColor);
        }
    }
}
