/*
 * Switches a bottom bar between two button sets: search and view for list mode 0, and attach,
 * share, star and delete for note mode 1. Both sets are inflated up front, and setMode moves the
 * chosen set into container, either at once or by sliding the old set down and then the new set
 * up. A click becomes an index from 0 to 5 and is sent to each registered IndexChangedListener;
 * updateClickListeners wires this view only to the current mode's buttons. While container is
 * null, setMode only records the new mode.
 */
package com.lorrebex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obnonor.notes.R;

import java.util.HashSet;
import java.util.Set;

public class NovaBottombar extends RelativeLayout implements View.OnClickListener {
    private ImageButton searchButton;
    private ImageButton viewButton;
    private ImageButton attachButton;
    private ImageButton shareButton;
    private ImageButton starButton;
    private ImageButton deleteButton;
    private BurstPad burstPad;
    FrameLayout container;
    /**
     * 0 is list mode and 1 is note mode; it starts at 0, so an early setMode(0) returns without
     * placing any buttons.
     */
    int mode = 0;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order of notification
     * is not defined.
     */
    private Set listeners;
    View defaultBackground, coloredBackground, listButtons, noteButtons;

    public NovaBottombar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listeners = new HashSet();
        initViews(context);
    }

    public NovaBottombar(Context context, AttributeSet attrs) {
        super(context, attrs);
        listeners = new HashSet();
        initViews(context);
    }

    public NovaBottombar(Context context) {
        super(context);
        listeners = new HashSet();
        initViews(context);
    }

    /**
     * Inflate the note and list buttons, but don't show them until we know what view mode we're in.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // container is still null while the constructor runs, so both sets are inflated without a
        // parent and are left unattached.
        listButtons = inflater.inflate(R.layout.bottombar_list_buttons, container, false);
        searchButton = (ImageButton) listButtons.findViewById(R.id.bottombar_search);
        viewButton = (ImageButton) listButtons.findViewById(R.id.bottombar_view);
        noteButtons = inflater.inflate(R.layout.bottombar_note_buttons, container, false);
        attachButton = (ImageButton) noteButtons.findViewById(R.id.bottombar_attach);
        shareButton = (ImageButton) noteButtons.findViewById(R.id.bottombar_share);
        starButton = (ImageButton) noteButtons.findViewById(R.id.bottombar_star);
        deleteButton = (ImageButton) noteButtons.findViewById(R.id.bottombar_delete);
        getViewTreeObserver().addOnGlobalLayoutListener(new BottombarLayoutListener(this));
    }

    /**
     * Returns the result of burstPad.closeIfOpen(), or false when no pad has been set.
     */
    public boolean isBurstPadShown() {
        return burstPad != null && burstPad.closeIfOpen();
    }

    @Override
    public void onClick(View v) {
        // Indexes 0 to 5 follow the button order above. Any other view leaves the index at -1,
        // which is still sent to every listener.
        int index = -1;
        if(v == searchButton)
            index = 0;
        else if(v == viewButton)
            index = 1;
        else if(v == attachButton)
            index = 2;
        else if(v == shareButton)
            index = 3;
        else if(v == starButton)
            index = 4;
        else if(v == deleteButton)
            index = 5;
        for(IndexChangedListener l : (Set<IndexChangedListener>) listeners) {
            l.onBottombarIndexChanged(index);
        }
    }

    public void addListener(IndexChangedListener l) {
        if(l != null)
            listeners.add(l);
    }

    public void removeListener(IndexChangedListener l) {
        if(l != null)
            listeners.remove(l);
    }

    public void setBurstPadVisible(boolean shown) {
        // Acts only when a pad is set and open, passing shown on to close.
        if(burstPad != null && burstPad.isOpen())
            burstPad.close(shown);
    }

    public void setCatchButton(BurstPad catchButton) {
        burstPad = catchButton;
    }

    public void setStarred(boolean starred) {
        starButton.setImageResource(starred ? R.drawable.ic_star_on_selector : R.drawable.ic_star_off_selector);
    }

    /**
     * Switch the bottombar between list mode (0) and note edit mode (1).
     */
    public void setMode(int newMode, boolean animate) {
        // The new mode is stored before the container check. So a call made while container is
        // null records the mode, and a later call with that same mode returns early.
        if(newMode == mode)
            return;
        mode = newMode;
        // Any mode other than 1 is treated as list mode. For example, 0 to 1 hides listButtons and
        // shows noteButtons.
        View oldView = mode != 1 ? noteButtons : listButtons;
        View newView = mode != 1 ? listButtons : noteButtons;
        if(container == null || oldView == null || newView == null)
            return;
        if(animate) {
            // The new set is added invisible, and the hide and show animations run one after the
            // other, each taking a quarter of nova_irising_duration. For example, 400 gives 100 ms
            // each.
            newView.setVisibility(INVISIBLE);
            reparentView(container, newView);
            int duration = getResources().getInteger(R.integer.nova_irising_duration) / 4;
            com.nineoldandroids.animation.ValueAnimator hideAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(oldView, "translationY", new float[] {
                    0.0F, oldView.getHeight()
            });
            hideAnimator.setDuration(duration);
            hideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            hideAnimator.addListener(new HideBottombarListener(this, newMode));
            com.nineoldandroids.animation.ValueAnimator showAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(newView, "translationY", new float[] {
                    newView.getHeight(), 0.0F
            });
            showAnimator.setDuration(duration);
            showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            showAnimator.addListener(new ShowBottombarListener(this, newMode));
            com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
            set.playSequentially(hideAnimator, showAnimator);
            set.start();
        } else {
            // This path removes the old set, resets any translation a previous animation left on
            // the new set, shows it and rewires the click listeners.
            container.removeView(oldView);
            reparentView(container, newView);
            setTranslationYCompat(newView, 0.0F);
            newView.setVisibility(VISIBLE);
            updateClickListeners();
        }
    }

    @TargetApi(11)
    private void setTranslationYCompat(View view, float translationY) {
        // The com.nineoldandroids.view.animation.AnimatorProxy path is used when its flag a is set; otherwise View.setTranslationY is
        // used, which needs API 11.
        if(com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY)
            com.nineoldandroids.view.animation.AnimatorProxy.wrap(view).setTranslationY(translationY);
        else
            view.setTranslationY(translationY);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Hide the view entirely from the screen rather than just shifting it down below visible bounds.
     */
    public void setHidden(boolean isHidden) {
        // 8 is View.GONE and 0 is View.VISIBLE; the burst pad gets the same visibility as the bar.
        int visibility = isHidden ? 8 : 0;
        setVisibility(visibility);
        if(burstPad != null)
            burstPad.setVisibility(visibility);
    }

    /**
     * Set whether or not the attach/star/delete buttons are enabled.
     */
    public void setButtonsEnabled(boolean enabled, boolean allowDelete) {
        if(attachButton != null)
            attachButton.setEnabled(enabled);
        if(starButton != null)
            starButton.setEnabled(enabled);
        // Delete stays usable when allowDelete is true, even while the other buttons are disabled.
        if(deleteButton != null)
            deleteButton.setEnabled(enabled || allowDelete);
    }

    /**
     * The current mode's buttons get this view as their click listener and the other set gets
     * null. For any mode other than 0 or 1, nothing changes.
     */
    final void updateClickListeners() {
        if(mode == 0) {
            searchButton.setOnClickListener(this);
            viewButton.setOnClickListener(this);
            attachButton.setOnClickListener(null);
            shareButton.setOnClickListener(null);
            starButton.setOnClickListener(null);
            deleteButton.setOnClickListener(null);
        } else if(mode == 1) {
            searchButton.setOnClickListener(null);
            viewButton.setOnClickListener(null);
            attachButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            starButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }
    }

    /**
     * While the field is null, the view is looked up by id each time.
     */
    public View getDefaultBackground() {
        if(defaultBackground == null) {
            return findViewById(R.id.bottombar_default_background);
        } else {
            return defaultBackground;
        }
    }

    public View getColoredBackground() {
        if(coloredBackground == null) {
            return findViewById(R.id.bottombar_colored_background);
        } else {
            return coloredBackground;
        }
    }

    public void setSearchButtonResource(int resId) {
        if(searchButton != null)
            searchButton.setImageResource(resId);
    }

    /**
     * The child's current parent must be a FrameLayout or null, or the cast throws. A null
     * newParent only detaches the child, and a child already in newParent is left alone.
     */
    private void reparentView(FrameLayout newParent, View child) {
        FrameLayout oldParent = (FrameLayout) child.getParent();
        if(oldParent != newParent) {
            if(oldParent != null)
                oldParent.removeView(child);
            if(newParent != null)
                newParent.addView(child);
        }
    }
}
