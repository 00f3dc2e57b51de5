/*
 * Shows checklist items in a drag-sort list that the user can reorder by dragging and remove by
 * swiping, and reports changes to the attached Note. Items are held in an ItemAdapter wrapped by a
 * SpaceListAdapter, and list positions are turned into item indices with getItemIndex and
 * getPositionForIndex. A swipe removal hides the row at once and records a (position, index) pair
 * in deletedItems behind an undo popup. undoPendingDeletes puts those rows back in reverse order,
 * and commitPendingDeletes deletes them from the database. Edit-mode changes and releaseEditing
 * run the commit. onMeasure sets the list's own layout height to the summed height of all its
 * rows.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.SpaceListAdapter;
import com.obnonor.notes.fragment.Note;
import com.obnonor.util.CheckItemSwipeListener;
import com.obnonor.util.ListMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for Dragsortlistview encapsulating helper behavior like undo and saving changes to
 * the database.
 */
public class CheckList extends DragSortListView implements DragSortListView.DropListener, DragSortListView.DragListener, DragSortListView.RemoveListener,
        EditModeListener {
    public static final int[] DEFAULT_PRESETS = new int[]{1, 3, 10};
    ItemAdapter checkItems;
    View headerView = null;
    Note note = null;
    /**
     * The amount of time before the undo notification hides itself.
     */
    int longPressDelay = 1000;
    /**
     * Set in initialize when the default shared preferences lack the reordering key. The first
     * drop that really moves an item clears it and starts a CheckListReorderRunnable on a new
     * thread.
     */
    boolean firstReorder = false;
    /**
     * Each pending swipe removal as (list position, item index), kept in the order of removal
     * because undo walks it backwards.
     */
    final ArrayList<IntPair> deletedItems = new ArrayList<IntPair>(4);
    /**
     * On every down or move touch it is removed and posted again, so it runs longPressDelay
     * milliseconds after the latest touch. showUndoBar, commit and undo cancel it.
     */
    final Runnable hideUndoRunnable = new CheckListDismissRunnable(this);
    SpaceListAdapter adapter;
    /**
     * The undo panel
     */
    PopupWindow undoPopup;
    Button undoButton;
    TextView undoText;
    /**
     * Pixel distance of the undo popup from the bottom of the window: the swipe_undo_margin
     * dimension plus the theme's action bar height when that resolves.
     */
    int undoOffset;
    /**
     * The last focused descendant, recorded by requestChildFocus so that layoutChildren can keep
     * it focused.
     */
    View focusedView;
    /**
     * An object to handle sorting and swipe removals.
     */
    DragSortController sortController;
    CheckItemSwipeListener floatViewManager;
    /**
     * needsMeasure is set whenever an adapter is installed and cleared at the end of
     * computeListHeight; measuredHeight keeps that method's last result.
     */
    private int measuredHeight;
    private boolean needsMeasure = false;

    /**
     * initialize runs before any adapter exists, so its setHeaderView call adds the header without
     * detaching an adapter. The SpaceListAdapter is installed afterwards.
     */
    public CheckList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        checkItems = new ItemAdapter();
        adapter = new SpaceListAdapter(checkItems);
        setAdapter(adapter);
    }

    /**
     * Initialize both the list and the undo dialog. Called from the constructor.
     */

    private void initialize() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        //add a header view so it won't look weird when the rows try to scroll under the nova header
        setHeaderView(new View(getContext()));

        // The drag handle is the row's check_item_frame, and the same controller object acts as
        // both the sort and the swipe-remove handler.
        sortController = new DragSortController(this);
        sortController.setDragHandleId(R.id.check_item_frame);
        floatViewManager = new CheckItemSwipeListener(this);
        sortController.setSortEnabled(true);
        sortController.setRemoveEnabled(true);
        sortController.setDragInitMode(4);
        sortController.setRemoveMode(3);
        setFloatViewManager(floatViewManager);
        setRemoveListener(this);
        // A View.OnTouchListener receives each touch before onTouchEvent, so the controller sees
        // every gesture first.
        setOnTouchListener(sortController);
        setDragListener(this);
        setDropListener(this);
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.undo_popup, null);
        float density = getResources().getDisplayMetrics().density;
        //Set up the undo panel here.
        undoPopup = new PopupWindow(popupView);
        undoPopup.setAnimationStyle(R.style.fade_animation);
        undoPopup.setWidth(getResources().getDisplayMetrics().widthPixels); // full screen
        // 78 dp converted to pixels; for example, density 2.0 gives a height of 156 px.
        undoPopup.setHeight(((int) (78f * density)));
        undoButton = (Button) popupView.findViewById(R.id.undo);
        undoText = (TextView) popupView.findViewById(R.id.text);
        undoButton.setOnClickListener(new CheckListClickListener(this));

        popupView.setOnTouchListener(new CheckListTouchListener(this));

        TypedValue tv = new TypedValue();
        //base margin of the undo panel
        undoOffset = getResources().getDimensionPixelSize(R.dimen.swipe_undo_margin);
        //this resolves the actionbar height and computes an offset so it gets shown above the action bar
        if (Build.VERSION.SDK_INT >= 11) {
            if (getContext().getTheme()
                    .resolveAttribute(android.R.attr.actionBarSize, tv, true))
                undoOffset += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            // Below API 11 the app's own actionBarSize attribute is resolved instead. If neither
            // resolves, undoOffset stays at the base margin.
            if (getContext().getTheme()
                    .resolveAttribute(R.attr.actionBarSize, tv, true))
                undoOffset += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (!PreferenceManager.getDefaultSharedPreferences(getContext())
                .contains("preferences_checkitem_reordering_performed"))
            firstReorder = true;
    }

    /**
     * Set the note that this list is being displayed for.
     */
    public void setNote(Note note) {
        // Registers this list with TouchToEditText's global edit-mode listeners, so an edit-mode
        // change in any such field commits pending deletes. releaseEditing undoes the
        // registration.
        this.note = note;
        TouchToEditText.addGlobalEditModeListener(this);
    }

    public void setFloatViewContainer(View container) {
        floatViewManager.setDragView(container);
    }

    /**
     * The capture layout is returned without listeners. Otherwise the title field reports
     * edit-mode changes to the note and editor actions to a CheckListEditorActionListener. Passing
     * this list with attachToRoot false gives the header layout params without attaching it.
     */
    public View createHeaderView(boolean isCapture, Note note) {
        View view = LayoutInflater.from(getContext())
                .inflate(isCapture ? R.layout.nova_checklist_header_capture : R.layout.nova_checklist_header,
                        this, false);

        if (!isCapture) {
            TouchToEditText tete = (TouchToEditText) view.findViewById(R.id.checklist_title);
            tete.addEditModeListener(note);
            tete.getEditText()
                    .setOnEditorActionListener(new CheckListEditorActionListener(this, note));
        }
        return view;
    }

    /**
     * Any previous header is removed first. addHeaderView can throw IllegalStateException on older
     * platforms while an adapter is set, so the adapter is taken off and put back afterwards. If
     * adding still fails, headerView is left null, and putting the adapter back flags a
     * re-measure.
     */
    public void setHeaderView(View header) {
        if (headerView != null)
            removeHeaderView(headerView);

        //detach the current adapter while the header is added
        ListAdapter adapter = getAdapter();
        if (adapter != null)
            setAdapter(null);
        try {
            addHeaderView(header);
            headerView = header;
        } catch (IllegalStateException e) {
            headerView = null;
        }
        if (adapter != null)
            setAdapter(adapter);
    }

    /**
     * Get the title field of the header.
     */
    public TouchToEditText getTitle() {
        // findViewById searches the whole list hierarchy, so this returns the header's title field
        // only while a header containing that id is attached; otherwise it returns null.
        return (TouchToEditText) findViewById(R.id.checklist_title);
    }

    /**
     * For example, mode 4 gives 4 & 0xc = 4 and so SORT, while mode 3 gives 3 & 0xc = 0 and so
     * FLING_REMOVE.
     */
    @Override
    protected View createFloatView(final int position, int mode) {
        //sorting for bits 0x4 and 0x8 of the drag mode, swipe removal otherwise
        ListMode com_mode = (mode & 0xc) != 0 ? ListMode.SORT : ListMode.FLING_REMOVE;

        floatViewManager.setMode(com_mode);
        return super.createFloatView(position, mode);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mFloatView != null) {
            FrameLayout v = (FrameLayout) mFloatView.findViewById(R.id.float_view_frame);
            if (v != null && v.getChildCount() > 0) {
                ImageView drawingCacheView = (ImageView) v.getChildAt(0);
                if (mFloatLoc.x > 0) {
                    // Fades as mFloatLoc.x grows: at half the list width alpha is 127, at the full width
                    // 0.
                    int alpha = (int) ((1.0f - ((float) mFloatLoc.x / (float) getWidth())) * 255);
                    // The cached image's background is cleared to a fully transparent colour
                    // before its alpha is set.
                    drawingCacheView.setBackgroundColor(0x00FFFFFF);
                    drawingCacheView.setAlpha(alpha);
                } else {
                    // At or left of x = 0 the image is drawn fully opaque, so dragging left never
                    // fades it.
                    drawingCacheView.setAlpha(255);
                }
            }
        }

        // The children are drawn first so that the shadows painted below land on top of them.
        // Shadows are skipped during a swipe-remove drag.
        super.dispatchDraw(canvas);

        //draw shadows above and below the floating view
        if (mFloatView != null && !isRemoveDrag()) {

            int shadowH =
                    getContext().getResources().getDimensionPixelSize(R.dimen.nova_spaces_list_drag_top_shadow_height);
            int w = mFloatView.getWidth();
            float h = mFloatView.getHeight();

            canvas.save();
            // The top shadow fills a strip shadowH pixels tall directly above the float view; the
            // clip keeps drawing inside that w by shadowH strip.
            canvas.translate(mFloatLoc.x, mFloatLoc.y - shadowH);
            canvas.clipRect(0, 0, w, shadowH);
            GradientDrawable topShadow =
                    (GradientDrawable) getContext().getResources().getDrawable(R.drawable.nova_spaces_list_drag_top_shadow);
            topShadow.setBounds(0, 0, w, shadowH);
            topShadow.setSize(w, shadowH);
            topShadow.draw(canvas);
            canvas.restore();

            canvas.save();
            // The bottom shadow starts at the float view's lower edge, at its y plus its height.
            canvas.translate(mFloatLoc.x, h + mFloatLoc.y);
            canvas.clipRect(0, 0, w, shadowH);
            GradientDrawable dropShadow = (GradientDrawable) getContext().getResources()
                    .getDrawable(R.drawable.nova_spaces_list_drag_drop_shadow);
            dropShadow.setBounds(0, 0, w, shadowH);
            dropShadow.setSize(w, shadowH);
            dropShadow.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first, so the mDragState tested below already reflects this
        // event. Its result is what this method returns.
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            removeCallbacks(hideUndoRunnable);
            postDelayed(hideUndoRunnable, longPressDelay);
        }
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Only an ACTION_UP with mDragState equal to 0 reaches handleTapOnText, and that method
                // checks mDragState again because it is public.
                if (mDragState == 0)
                    handleTapOnText((int) event.getX(), (int) event.getY());
                break;
        }
        return handled;
    }

    /**
     * Positions under headers or footers are ignored. For example, with one header, no footer and
     * a count of 5, only positions 1 to 4 are handled. The row view is found at position minus the
     * first visible position, because only visible rows are children.
     */
    public void handleTapOnText(int x, int y) {
        //if the user tapped on a list item, find out if they hit the textview, and resume editing if so
        if (mDragState == 0) {
            // pointToPosition returns -1 when the point is not over any row.
            int position = pointToPosition(x, y);
            int headerViews = getHeaderViewsCount();
            int footerViews = getFooterViewsCount();
            int count = getCount();
            if (position != -1 && position >= headerViews && position < count - footerViews) {
                int child = position - this.getFirstVisiblePosition();
                View checkItemView = this.getChildAt(child);
                if (checkItemView != null) {
                    View touchTextView = checkItemView.findViewById(R.id.text);
                    if (touchTextView != null && touchTextView instanceof TouchToEditText) {
                        TouchToEditText touchText = (TouchToEditText) touchTextView;

                        //find the position of the text view relative to this list
                        int[] thisLoc = new int[2];
                        int[] textLoc = new int[2];
                        getLocationOnScreen(thisLoc);
                        touchText.getLocationOnScreen(textLoc);
                        // Screen positions are subtracted to get list coordinates. For example, a
                        // list at (0, 200) and a text at (48, 260) give an offset of (48, 60).
                        int leftOffset = textLoc[0] - thisLoc[0];
                        int topOffset = textLoc[1] - thisLoc[1];

                        Rect textRect = new Rect();
                        touchText.getHitRect(textRect);
                        // getHitRect gives the size relative to the text's own parent; offsetTo
                        // moves it into list coordinates so it can be compared with x and y.
                        textRect.offsetTo(leftOffset, topOffset);
                        if (!textRect.contains(x, y)) //the tap was not on the text
                            return;
                        touchText.resumeEditing();
                    }
                }
            }
        }
    }

    /**
     * The list fixes its own layout height to the total row height plus vertical padding before
     * the default measure runs, so it is as tall as all of its rows together.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int computedHeight = computeListHeight(widthMeasureSpec) + getPaddingTop() + getPaddingBottom();
        ViewGroup.LayoutParams p = getLayoutParams();
        p.height = computedHeight;
        setLayoutParams(p);

        computedHeight += (int) (10 * getContext().getResources().getDisplayMetrics().density);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Return the height required for everything in the note.
     */
    int computeListHeight(int widthMeasureSpec) {
        if (!needsMeasure) {
        }

        // The width spec is passed on unchanged, and an UNSPECIFIED height lets each row report
        // its natural height.
        int width = widthMeasureSpec;
        int height = 0;
        View view;
        ListAdapter checkAdapter = getAdapter();

        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int count = checkAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Every row is built fresh with no recycled view, once per measure pass.
            view = checkAdapter.getView(i, null, this);
            view.measure(width, heightMeasureSpec);
            height += view.getMeasuredHeight();
        }
        //since the listview doesn't put a divider on the final item, just
        //subtract one from this
        int headers = getHeaderViewsCount();
        // The count includes header rows. For example, with 1 header and a count of 5 there are 4
        // item rows, which need 3 dividers.
        if (count - headers > 1)
            height += (count - headers - 1) * getDividerHeight();
        measuredHeight = height;
        needsMeasure = false;
        return height;
    }

    /**
     * A drop at the same position only saves the note. Otherwise the item is moved and an
     * UpdatePositionsTask gets the moved item's id with one neighbour. For to = 0 that is the next
     * item (previousId is -1); for to = 3 it is the item at 2 (nextId is -1).
     */
    @Override
    public void drop(int from, int to) {
        if (from == to) {
            if (note != null)
                note.save();
            return;
        }
        if (firstReorder) {
            firstReorder = false;
            //only done for the first reordering
            Thread thread = new Thread(new CheckListReorderRunnable(this));
            thread.start();
        }
        // The neighbour lookups below run after this move and so use the new order; list positions
        // go through getItemIndex to become item indices.
        adapter.moveItem(from, to);
        if (note != null) {
            List<CheckListItem> items = checkItems.getItems();
            long noteId = note.getNoteId();
            long itemId = items.get(adapter.getItemIndex(to))
                    .getId();
            long previousId = -1;
            long nextId = -1;
            if (to > 0)
                previousId = items.get(adapter.getItemIndex(to - 1))
                        .getId();
            else
                nextId = items.get(adapter.getItemIndex(to + 1))
                        .getId();
            new UpdatePositionsTask(this, noteId, itemId, previousId, nextId).execute();
        }
    }

    /**
     * Intermediate moves during a drag need no work; only drop applies the change.
     */
    @Override
    public void drag(int from, int to) {
    }

    /**
     * Maps the list position to its item index and lets that CheckListItem decide whether it can
     * be swiped away.
     */
    @Override
    protected boolean canRemove(int which) {
        int position = adapter.getItemIndex(which);
        return ((CheckListItem) checkItems.getItems()
                .get(position)).canRemove();
    }

    @Override
    public void remove(int which) {
        if (note != null) {
            note.save();
        }
        // The item index is read before removeItem, while the position still maps to the removed
        // row. The item stays in checkItems until commitPendingDeletes deletes it from the
        // database.
        int position = adapter.getItemIndex(which);
        adapter.removeItem(which);
        showUndoBar(which, position);
    }

    /**
     * Removes the row straight away, with no undo bar and no database delete; when the item is not
     * found it only logs an error.
     */
    public void removeCheckItem(CheckListItem item) {
        int index = checkItems.getItems()
                .indexOf(item);
        if (index < 0)
            Log.e("Catch", "Couldn't find item to remove: " + item.getId());
        else {
            int which = adapter.getPositionForIndex(index);
            adapter.removeItem(which);
        }
    }

    /**
     * Show the undo bar.
     *
     * @param which    the index of the inserted item in the adapter.
     * @param position the index of the item in the checkitems itemadapter.
     */
    void showUndoBar(int which, int position) {
        // Pairs build up while the bar stays open, and the popup is shown only once. The timer is
        // cancelled here and starts again on the next touch.
        deletedItems.add(new IntPair(which, position));
        if (!undoPopup.isShowing())
            undoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, undoOffset);
        removeCallbacks(hideUndoRunnable);
        String text;
        // For example, three pending removals use the multiple-deleted text with the count 3 and
        // the undo-all label.
        if (deletedItems.size() > 1)
            text = getResources().getString(R.string.checklist_item_deleted_multiple, deletedItems.size());
        else
            text = getResources().getString(R.string.checklist_item_deleted);
        undoText.setText(text);
        Resources r = getResources();
        if (deletedItems.size() > 1)
            text = r.getString(R.string.undoall);
        else
            text = getResources().getString(R.string.undo);
        undoButton.setText(text);
    }

    /**
     * Stop the timer and commit any pending deletes that are in the undo box.
     */
    public void commitPendingDeletes() {
        // Does nothing unless the popup is showing. Each pair's index is looked up again in the
        // current checkItems before that item is deleted from the database.
        removeCallbacks(hideUndoRunnable);
        if (undoPopup.isShowing()) {
            undoPopup.dismiss();
            for (IntPair pair : deletedItems) {
                CheckListItem item = (CheckListItem) checkItems.getItems()
                        .get(pair.second);
                item.deleteFromDb();
            }
            deletedItems.clear();
        }
    }

    /**
     * Stop the timer and undo any pending deletes that are in the undo box.
     */
    public void undoPendingDeletes() {
        removeCallbacks(hideUndoRunnable);
        if (undoPopup.isShowing()) {
            undoPopup.dismiss();
            // The newest removal is restored first so earlier pairs' positions are valid again.
            // For example, if two rows are removed at position 2 in turn, restoring the second at
            // 2 and then the first at 2 gives back the original order.
            for (int i = deletedItems.size() - 1; i >= 0; i--) {
                IntPair pair = deletedItems.get(i);
                adapter.restoreItem(pair.first, pair.second);
            }
            deletedItems.clear();
        }
    }

    public void closeIfOpen() {
        // Pending deletes are committed only when isDragEnabled() is true; the note is closed either way.
        if (isDragEnabled())
            commitPendingDeletes();
        if (note != null)
            note.onClose();
    }

    public void saveNote() {
        if (note != null)
            note.save();
    }

    /**
     * Every adapter swap, including the one in setHeaderView, flags that the height must be
     * computed again.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        needsMeasure = true;
    }

    /**
     * Update the items in this view
     */
    public void setCheckItems(List<CheckListItem> items) {
        // cancelDrag() runs before the adapters are replaced.
        cancelDrag();
        // Fresh ItemAdapter and SpaceListAdapter objects replace the old ones rather than being
        // refilled.
        checkItems = new ItemAdapter();
        checkItems.setItems(items);
        adapter = new SpaceListAdapter(checkItems);
        setAdapter(adapter);
        needsMeasure = true;
    }

    /**
     * Wraps the current items list in a new ItemAdapter and SpaceListAdapter and installs them.
     */
    public void rebuildAdapter() {
        List<CheckListItem> items = checkItems.getItems();
        checkItems = new ItemAdapter();
        checkItems.setItems(items);
        adapter = new SpaceListAdapter(checkItems);
        setAdapter(adapter);
        needsMeasure = true;
    }

    /**
     * A single switch turns both drag-sorting and swipe removal on or off.
     */
    public void setSortingEnabled(boolean enabled) {
        sortController.setSortEnabled(enabled);
        sortController.setRemoveEnabled(enabled);
    }

    @Override
    public boolean startDrag(int position, View item, int x, int y, int numOverlays) {
        // The shadow strip height in pixels is added to numOverlays before the default startDrag
        // receives it.
        numOverlays += getContext().getResources()
                .getDimensionPixelSize(R.dimen.nova_spaces_list_drag_top_shadow_height);
        return super.startDrag(position, item, x, y, numOverlays);
    }

    @Override
    protected void measureFloatView() {
        super.measureFloatView();
        //the float view's tag holds the height it needs
        View imageView = getFloatView();
        if (imageView != null) {
            // The float view's tag must hold an Integer height; its value becomes the float view
            // height.
            Integer height = (Integer) imageView.getTag();
            setFloatViewHeight(height);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        //save a reference to the focused view
        focusedView = focused;
    }

    /**
     * When the last item is a new item, the lowest drop position is one less; for example, 5
     * becomes 4, so nothing can be dropped below that row.
     */
    @Override
    protected int getMaxDragPos() {
        int maxPos = super.getMaxDragPos();
        List<CheckListItem> items = checkItems.getItems();
        if (items.size() > 0) {
            CheckListItem item = items.get(items.size() - 1);
            if (item.isNewItem())
                maxPos--;
        }
        return maxPos;
    }

    @Override
    protected void layoutChildren() {
        // During layout the focused view is marked as temporarily detached and the list takes
        // focus. Afterwards, if that view is still in a window and the list holds focus, focus
        // goes back to it.
        final View focused = focusedView;
        if (focused != null) {
            focused.onStartTemporaryDetach();
            requestFocus();
        }
        super.layoutChildren();
        if (focused != null && focused.getWindowToken() != null) {
            if (hasFocus())
                focused.requestFocus();
            focused.onFinishTemporaryDetach();
        }
    }

    /**
     * Commit any pending deletes and unregister as an edit mode listener.
     */
    public void releaseEditing() {
        commitPendingDeletes();
        TouchToEditText.removeGlobalEditModeListener(this);
    }

    @Override
    public void onEditModeChanged(TouchToEditText view, boolean isEditing) {
        // Any edit-mode change in a TouchToEditText registered through setNote commits the pending
        // deletes.
        commitPendingDeletes();
    }
}
