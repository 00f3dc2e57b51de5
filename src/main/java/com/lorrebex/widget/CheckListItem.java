/*
 * Builds and drives one checklist row. The constructor inflates either a draggable edit layout or
 * a capture layout, depending on mode, and wraps it in a DragSortItemView; the checkbox, text
 * editor and remove button all report back to this object. Check toggles, leaving edit mode and
 * the Done key save the text through SaveCheckItemTask, while the remove button drops the row from
 * its list and deletes it through CheckItemDeleteTask. saveState and fromBundle carry the row
 * across recreation, including a cursor that is restored once the editor is attached. EDIT and
 * EDIT_NEW count as editing, and CAPTURE_NEW and EDIT_NEW count as new items.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrebex.api.CatchObject;
import com.lorrebex.metrics.MPWrapper;
import com.mobeta.android.dslv.DragSortItemView;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.ChecklistCapture;
import com.obnonor.notes.fragment.Note;
import com.obnonor.notes.preferences.NotePreferencesController;

public class CheckListItem implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, EditModeListener {
    /**
     * When true, editing rows show their position in a debug text view; the static block sets it
     * to false.
     */
    private static boolean showDebugPosition;
    private View removeButton;
    private ViewGroup itemView;

    /**
     * Local record id; CheckItemDeleteTask appends it to the check items URI to delete the row.
     */
    long id;

    private MPWrapper mp;
    private boolean canEdit;
    private boolean canRemove;
    private boolean isNew;
    CheckBox checkBox;
    NoteMode mode = NoteMode.UNDEFINED;
    /**
     * -1 means no pending parent; setParentId writes here and leaves parentId unchanged.
     */
    long pendingParentId = -1;
    /**
     * Non-null only when the fragment implements OnItemMovedListener; afterTextChanged passes it
     * the item and the current text length.
     */
    private OnItemMovedListener textLengthListener;
    private CheckList checkList;
    private Context context;
    /**
     * Non-null only when the fragment implements OnTextEditListener; it hears every edit mode
     * change.
     */
    private OnTextEditListener focusListener;
    private Fragment fragment;
    /**
     * The fragment's type sets at most one of note and captureFragment. A fragment of neither type
     * leaves both null, so removal and change callbacks reach no fragment.
     */
    Note note;
    private ChecklistCapture captureFragment;
    private long position;
    /**
     * Either the edit text inside a TouchToEditText or, when the layout's text view is itself a
     * WatcherEditor, that view.
     */
    WatcherEditor editor;
    /**
     * Assigned only when the constructor runs in an editing mode.
     */
    private TouchToEditText touchEdit;
    long parentId;
    boolean checked;
    private String hint;
    /**
     * Text the row was built with; removing a row during an edit puts this text back first.
     */
    String initialText;
    private DragSortItemView container;
    /**
     * Text scale from preferences, multiplied into the checkbox and editor text sizes and into the
     * editor's bottom padding.
     */
    private float fontScale = 1.0f;

    static  {
        showDebugPosition = false;
    }

    /**
     * Order matters here. The mode is set before isEditing chooses the layout, and the initial
     * text is set before this object becomes a text watcher, so loading that text does not run
     * afterTextChanged.
     */
    public CheckListItem(Fragment fragment, CheckList checkList, NoteMode noteMode, long parentId, long id, boolean checked, String text, boolean canEdit, boolean canRemove, boolean isNew, long position) {
        this.fragment = fragment;
        this.checkList = checkList;
        this.context = this.fragment.getActivity();
        this.mode = noteMode;
        this.id = id;
        this.parentId = parentId;
        this.canEdit = canEdit;
        this.canRemove = canRemove;
        this.isNew = isNew;
        this.position = position;
        if (this.fragment instanceof OnTextEditListener) {
            this.focusListener = (OnTextEditListener) this.fragment;
        }
        if (this.fragment instanceof OnItemMovedListener) {
            this.textLengthListener = (OnItemMovedListener) this.fragment;
        }
        if (this.fragment instanceof Note) {
            this.note = (Note) this.fragment;
        } else if (this.fragment instanceof ChecklistCapture) {
            this.captureFragment = (ChecklistCapture) this.fragment;
        }
        this.mp = MPWrapper.getInstance(this.context);
        this.fontScale = NotePreferencesController.getTextScale(this.context);
        // Inflated without attaching to the list, because the DragSortItemView created below
        // becomes its parent.
        this.itemView = (ViewGroup) LayoutInflater.from(this.context).inflate(isEditing() ? R.layout.nova_checkitem_drag : R.layout.nova_checkitem_capture, checkList, false);
        this.checkBox = (CheckBox) this.itemView.findViewById(R.id.checkbox);
        // Unit 0 is pixels, so the current pixel size is scaled directly: 16 px at scale 1.25
        // becomes 20 px.
        this.checkBox.setTextSize(0, this.checkBox.getTextSize() * this.fontScale);
        // View state saving is turned off here; saveState and fromBundle carry the checkbox state
        // and the text instead.
        this.checkBox.setSaveEnabled(false);
        this.container = new DragSortItemView(this.context);
        this.container.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        this.container.addView(this.itemView);
        // Editing rows get a frame background, with a different drawable for new items.
        if (isEditing()) {
            ((FrameLayout) this.itemView.findViewById(R.id.check_item_frame)).setBackgroundResource(this.isNew ? R.drawable.bg_textbox_new : R.drawable.bg_textbox);
        }
        View findViewById = this.itemView.findViewById(R.id.text);
        if (findViewById instanceof TouchToEditText) {
            this.editor = ((TouchToEditText) findViewById).getEditText();
        } else {
            this.editor = (WatcherEditor) findViewById;
        }
        this.editor.setTextSize(0, this.editor.getTextSize() * this.fontScale);
        this.editor.setSaveEnabled(false);
        this.checked = checked;
        this.checkBox.setChecked(checked);
        // A new row can't be checked yet; in CAPTURE_NEW, afterTextChanged enables the checkbox
        // once text exists.
        this.checkBox.setEnabled(!isNewItem());
        this.checkBox.setOnCheckedChangeListener(this);
        this.initialText = text;
        setText(this.initialText);
        this.editor.addTextChangedListener(this);
        this.hint = this.fragment.getString(R.string.checkitem_new_hint);
        this.removeButton = this.itemView.findViewById(R.id.remove);
        this.removeButton.setOnClickListener(this);
        // 8 is GONE and 0 is VISIBLE, so new rows and rows that can't be removed show no remove
        // button.
        this.removeButton.setVisibility((isNewItem() || !this.canRemove) ? 8 : 0);
        if (isEditing()) {
            this.touchEdit = this.editor.getTouchToEditText();
            this.touchEdit.addEditModeListener(this);
            this.touchEdit.setAllowTouchToEdit(this.canEdit);
            this.touchEdit.setHint(isNewItem() ? this.hint : null);
            // The current bottom padding is converted with unit 1 (dip) and then scaled: a padding
            // of 4 at density 2 and scale 1.5 gives 12 pixels.
            this.touchEdit.setPadding(0, 0, 0, (int) (TypedValue.applyDimension(1, (float) this.touchEdit.getPaddingBottom(), this.context.getResources().getDisplayMetrics()) * this.fontScale));
            this.touchEdit.setUseFakeClick(true);
            this.touchEdit.getEditText().setOnEditorActionListener(new CheckItemEditorActionListener(this));
            if (showDebugPosition) {
                TextView textView = (TextView) this.itemView.findViewById(R.id.debug_position);
                textView.setText(Long.toString(this.position));
                textView.setVisibility(View.VISIBLE);
            }
        }
        // Brings the strike-through in line with the initial checked state.
        applyStrikeThrough();
    }

    /**
     * Inverse of saveState. Missing ids default to -1, and cursor placement is skipped when the
     * saved cursor is -1, meaning the editor had no focus. The mode entry must be present, because
     * Enum.valueOf fails on null.
     */
    public static CheckListItem fromBundle(Fragment fragment, CheckList checkList, Bundle bundle) {
        NoteMode mode = NoteMode.valueOf(bundle.getString("mode"));
        long id = bundle.getLong("id", -1);
        long parentId = bundle.getLong("parent_id", -1);
        boolean checked = bundle.getBoolean("checked", false);
        String text = bundle.getString("text");
        boolean canEdit = bundle.getBoolean("can_edit", false);
        boolean canRemove = bundle.getBoolean("can_remove", false);
        boolean isNew = bundle.getBoolean("is_new");
        long position = bundle.getLong("position");
        int cursorPosition = bundle.getInt("cursor_position", -1);
        CheckListItem checkListItem = new CheckListItem(fragment, checkList, mode, parentId, id, checked, text, canEdit, canRemove, isNew, position);
        if (cursorPosition >= 0) {
            checkListItem.placeCursor(cursorPosition);
        }
        return checkListItem;
    }

    public CheckListItem(Fragment fragment, CheckList checkList, NoteMode mode, long parentId, CatchObject obj) {
        // Maps the record: localId becomes id, visible sets both canEdit and canRemove, and
        // flagged becomes isNew.
        this(fragment, checkList, mode, parentId, obj.localId, obj.checked, obj.text, obj.visible, obj.visible, obj.flagged, obj.position);
    }

    /**
     * Stores the current checkbox state and the untrimmed editor text, not the values given to the
     * constructor.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", this.mode.name());
        bundle.putLong("id", this.id);
        bundle.putLong("parent_id", this.parentId);
        bundle.putBoolean("checked", this.checkBox.isChecked());
        bundle.putString("text", this.editor.getText().toString());
        bundle.putBoolean("can_edit", this.canEdit);
        bundle.putBoolean("can_remove", this.canRemove);
        bundle.putBoolean("is_new", this.isNew);
        bundle.putLong("position", this.position);
        bundle.putInt("cursor_position", getCursorPosition());
        return bundle;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it redoes the checkbox, remove button
     * and, when editing, the touch-to-edit and hint logic that the constructor applies.
     */
    public void setMode(NoteMode mode) {
        boolean showHint = true;
        if (mode != this.mode) {
            this.mode = mode;
            this.checkBox.setEnabled(!isNewItem());
            if (this.removeButton != null) {
                View view = this.removeButton;
                int i = (isNewItem() || !this.canRemove) ? 8 : 0;
                view.setVisibility(i);
            }
            if (isEditing()) {
                this.touchEdit.setAllowTouchToEdit(this.canEdit);
                TouchToEditText touchToEditText = this.touchEdit;
                if (!isNewItem()) {
                    showHint = false;
                }
                touchToEditText.setHint(showHint ? this.hint : null);
            }
        }
    }

    public NoteMode getMode() {
        return this.mode;
    }

    /**
     * Trimmed, so text made only of spaces counts as empty in commitText.
     */
    public String getText() {
        return this.editor.getText().toString().trim();
    }

    public void setText(String text) {
        if (this.editor.getTouchToEditText() != null) {
            this.editor.getTouchToEditText().setText(text);
        } else {
            this.editor.setText(text);
        }
    }

    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    public long getPosition() {
        return this.position;
    }

    /**
     * Only records the id in pendingParentId; parentId keeps its value.
     */
    public void setParentId(long parentId) {
        this.pendingParentId = parentId;
    }

    public boolean canRemove() {
        return this.canRemove;
    }

    /**
     * In editing modes, each toggle saves the row at once and notifies the note; the
     * strike-through updates in every mode.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (isEditing()) {
            commitText();
            if (this.note != null) {
                this.note.onCheckItemsChanged();
            }
        }
        applyStrikeThrough();
    }

    /**
     * In editing modes, an open edit is reset to initialText and closed, then the row is taken out
     * of checkList and its record deleted. In every mode, the note is then told, or else the
     * capture fragment removes the item.
     */
    @Override
    public void onClick(View view) {
        if (view == this.removeButton) {
            this.mp.trackEvent("Checkitem Deleted", null);
            if (isEditing()) {
                if (this.touchEdit.isEditing()) {
                    this.touchEdit.setText(this.initialText);
                    this.touchEdit.setEditMode(false);
                }
                this.checkList.removeCheckItem(this);
                deleteFromDb();
            }
            if (this.note != null) {
                this.note.onCheckItemsChanged();
            } else if (this.captureFragment != null) {
                this.captureFragment.removeItem(this);
            }
        }
    }

    /**
     * Runs asynchronously; the task checks the mode again when it runs and deletes only in an
     * editing mode.
     */
    public void deleteFromDb() {
        new CheckItemDeleteTask(this, this.context).execute(new Void[0]);
    }

    /**
     * Leaving edit mode saves the text; entering edit mode only reaches focusListener.
     */
    @Override
    public void onEditModeChanged(TouchToEditText touchToEditText, boolean editMode) {
        if (this.focusListener != null) {
            this.focusListener.onTextEdited(this, touchToEditText, editMode);
        }
        if (!editMode) {
            commitText();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * In CAPTURE_NEW, the first typed character enables the checkbox and shows the remove button,
     * and clearing the text undoes both. In any mode, the untrimmed length goes to
     * textLengthListener.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        boolean hasText = true;
        if (this.mode == NoteMode.CAPTURE_NEW) {
            if (editable.length() <= 0) {
                hasText = false;
            }
            this.checkBox.setEnabled(hasText);
            if (this.removeButton != null) {
                View view = this.removeButton;
                view.setVisibility(hasText ? 0 : 8);
            }
        }
        if (this.textLengthListener != null) {
            this.textLengthListener.onItemMoved(this, editable.length());
        }
    }

    /**
     * 16 is Paint.STRIKE_THRU_TEXT_FLAG and -17 is its complement, so only that bit changes: when
     * cleared, flags 0x51 become 0x41. With a TouchToEditText, both its edit text and its text
     * view are updated.
     */
    private void applyStrikeThrough() {
        int paintFlags;
        int i;
        if (this.editor.getTouchToEditText() != null) {
            paintFlags = this.editor.getTouchToEditText().getEditText().getPaintFlags();
            i = this.editor.getTouchToEditText().getTextView().getPaintFlags();
            if (this.checkBox.isChecked()) {
                paintFlags |= 16;
                i |= 16;
            } else {
                paintFlags &= -17;
                i &= -17;
            }
            this.editor.getTouchToEditText().getEditText().setPaintFlags(paintFlags);
            this.editor.getTouchToEditText().getTextView().setPaintFlags(i);
            return;
        }
        paintFlags = this.editor.getPaintFlags();
        if (this.checkBox.isChecked()) {
            i = paintFlags | 16;
        } else {
            i = paintFlags & -17;
        }
        this.editor.setPaintFlags(i);
    }

    final boolean isEditing() {
        return this.mode == NoteMode.EDIT || this.mode == NoteMode.EDIT_NEW;
    }

    public boolean isNewItem() {
        return this.mode == NoteMode.CAPTURE_NEW || this.mode == NoteMode.EDIT_NEW;
    }

    /**
     * Skips the save only for a new row whose trimmed text is empty: a new row holding only spaces
     * is not saved, but an existing row cleared to nothing is.
     */
    final void commitText() {
        if (getText().length() > 0 || !isNewItem()) {
            new SaveCheckItemTask(this, this.context).execute(new Void[0]);
        }
    }

    public View getView() {
        return this.container;
    }

    /**
     * With no TouchToEditText, the editor counts as always in edit.
     */
    public boolean hasEditFocus() {
        if (this.editor.getTouchToEditText() != null) {
            return this.editor.getTouchToEditText().isEditing();
        }
        return true;
    }

    public int getCursorPosition() {
        return this.editor.hasFocus() ? this.editor.getSelectionStart() : -1;
    }

    /**
     * A null window token means the editor isn't attached yet, so the move waits for
     * CheckItemAttachListener to run it when the editor is shown.
     */
    public void placeCursor(int i) {
        if (this.editor.getWindowToken() != null) {
            moveCursorTo(i);
        } else {
            this.editor.addAttachListener(new CheckItemAttachListener(this, i));
        }
    }

    /**
     * Does nothing unless the row is in edit; the editor takes focus before the selection is set.
     */
    final void moveCursorTo(int i) {
        if (hasEditFocus()) {
            this.editor.requestFocus();
            // Only positions within the text are applied; for "abc", 3, the end, is accepted and
            // 4 is ignored.
            if (i >= 0 && i <= this.editor.getEditableText().length()) {
                Selection.setSelection(this.editor.getEditableText(), i, i);
            }
        }
    }

    /**
     * Acts only in editing modes and only when the requested state differs from the current one;
     * entering edit also focuses the editor.
     */
    public void setEditMode(boolean editMode) {
        if (isEditing() && editMode != hasEditFocus()) {
            this.touchEdit.setEditMode(editMode);
            if (editMode) {
                this.editor.requestFocus();
            }
        }
    }

    /**
     * Same as setEditMode, but passes i on to TouchToEditText.setEditModeAt.
     */
    public void setEditModeAt(boolean editMode, int i) {
        if (isEditing() && editMode != hasEditFocus()) {
            this.touchEdit.setEditModeAt(editMode, i);
            if (editMode) {
                this.editor.requestFocus();
            }
        }
    }
}
