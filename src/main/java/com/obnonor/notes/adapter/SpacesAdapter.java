/*
 * Turns a cursor of space rows into list items and then appends up to three placeholder "ghost"
 * items, each switched on by a default shared preference. Every item carries a color code from the
 * cycle base_0 to base_5, and ghost items continue that cycle from the last real row. The static
 * helpers map a color code to its gradient, selector and bevel resources, falling back to the
 * base_0 or orange resource for any unknown code. The adapter owns its cursor: changeCursor closes
 * the cursor it replaces, while swapCursor hands it back to the caller to close.
 */
package com.obnonor.notes.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;

public class SpacesAdapter extends ArrayAdapter implements SpacesChangedListener {

    /**
     * Told to refresh whenever a ghost item reports a change through onSpacesChanged.
     */
    private SpaceListAdapter listener;
    private Cursor cursor;
    private float textScale = 1.0f;
    /**
     * Number of ghost items appended by the last rebuildItems; they always sit after every real
     * row.
     */
    private int ghostCount;

    public SpacesAdapter(Context ctx, Cursor c) {
        super(ctx, 0);
        changeCursor(c);
        loadTextScale(ctx);
    }

    public void setListener(SpaceListAdapter listener) {
        this.listener = listener;
    }

    public void loadTextScale(Context ctx) {
        textScale = NotePreferencesController.getTextScale(ctx);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor newCursor) {
        // swapCursor returns null when the same cursor is passed in again, so a cursor that is
        // still in use is never closed here.
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // Items are rebuilt before observers are notified, so views redraw from the new list.
        rebuildItems();
        if (newCursor != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
        return oldCursor;
    }

    public void rebuildItems() {
        ghostCount = 0;
        clear();
        // Starts at base_0 so that, with an empty cursor, the first ghost gets base_1.
        String lastCode = "base_0";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SpaceItem item = new SpaceItem(cursor);
                add(item);
                lastCode = item.colorCode;
            } while (cursor.moveToNext());
        }
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Ghosts are added in a fixed order (01, 02, 03), and each takes the color after the one
        // before it. With a last real row of base_4 and all three enabled, they get base_5, base_0
        // and base_1.
        if (defaultPrefs.getBoolean("GhostSpacesEnabled", false)) {
            String subtitle = getContext().getString(R.string.ghost_space_subtitle);
            if (defaultPrefs.getBoolean("GhostSpace01", false)) {
                GhostSpaceItem gsi = new GhostSpaceItem("GhostSpace01",
                        getContext().getString(R.string.ghost_space_title_01),
                        getContext().getString(R.string.ghost_space_mixpanel_01), subtitle);
                gsi.colorCode = previousColor(lastCode);
                lastCode = gsi.colorCode;
                // Gives the ghost a back-reference so it can call onSpacesChanged on this adapter.
                gsi.setAdapter(this);
                add(gsi);
                ghostCount++;
            }
            if (defaultPrefs.getBoolean("GhostSpace02", false)) {
                GhostSpaceItem gsi = new GhostSpaceItem("GhostSpace02",
                        getContext().getString(R.string.ghost_space_title_02),
                        getContext().getString(R.string.ghost_space_mixpanel_02), subtitle);
                gsi.colorCode = previousColor(lastCode);
                lastCode = gsi.colorCode;
                gsi.setAdapter(this);
                add(gsi);
                ghostCount++;
            }
            if (defaultPrefs.getBoolean("GhostSpace03", false)) {
                GhostSpaceItem gsi = new GhostSpaceItem("GhostSpace03",
                        getContext().getString(R.string.ghost_space_title_03),
                        getContext().getString(R.string.ghost_space_mixpanel_03), subtitle);
                gsi.colorCode = previousColor(lastCode);
                lastCode = gsi.colorCode;
                gsi.setAdapter(this);
                add(gsi);
                ghostCount++;
            }
        }
    }

    /**
     * Position of the last real row, skipping the trailing ghosts. For example, 4 rows plus 2
     * ghosts give 6 - 2 - 1 = 3. With no items at all the result is -1.
     */
    public int getLastItemPosition() {
        return getCount() - ghostCount - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpaceItemBase item = (SpaceItemBase) getItem(position);
        if (item instanceof SpaceItem) {
            SpaceItem it = (SpaceItem) item;
            // A recycled view containing the ghost cell belongs to the other row type, so a fresh
            // view is inflated instead of binding into it.
            if (convertView == null || convertView.findViewById(R.id.ghost_space_cell) != null) {
                convertView = it.inflateView(getContext(), parent, textScale);
            }
            it.bindView(convertView);
        } else if (item instanceof GhostSpaceItem) {
            GhostSpaceItem it = (GhostSpaceItem) item;
            if (convertView == null || convertView.findViewById(R.id.spaces_list_cell) != null) {
                convertView = it.inflateView(getContext(), parent, textScale);
            }
            it.bindView(convertView);
        } else {
            // Items of any other subtype get no view.
            convertView = null;
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        SpaceItemBase item = (SpaceItemBase) getItem(position);
        return item.id;
    }

    /**
     * Reads the cursor directly, so positions are cursor rows. A ghost position past the last row
     * makes moveToPosition fail, and the base_0 gradient is returned. This also moves the shared
     * cursor's position.
     */
    public int getBackgroundForPosition(int position) {
        int rv = R.drawable.nova_space_gradient_base_0;
        if (position >= 0 && position < getCount()) {
            Cursor c = getCursor();
            if (c != null && c.moveToPosition(position)) {
                String lastCode = c.getString(c.getColumnIndex("stream_color_code"));
                rv = getGradientRes(lastCode);
            }
        }
        return rv;
    }

    @Override
    public void onSpacesChanged() {
        // listener must have been set through setListener before a ghost reports a change.
        listener.refresh();
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Steps forward through the cycle base_1 to base_5 and then base_0. Any other input, including
     * base_0, null or an unknown code, yields base_1.
     */
    public static String previousColor(String lastColor) {
        if ("base_5".equals(lastColor)) {
            return "base_0";
        } else if ("base_4".equals(lastColor)) {
            return "base_5";
        } else if ("base_3".equals(lastColor)) {
            return "base_4";
        } else if ("base_2".equals(lastColor)) {
            return "base_3";
        } else if ("base_1".equals(lastColor)) {
            return "base_2";
        }
        return "base_1";
    }

    public static int getGradientRes(String lastCode) {
        int rv = R.drawable.nova_space_gradient_base_0;
        if ("base_5".equals(lastCode)) {
            rv = R.drawable.nova_space_gradient_base_5;
        } else if ("base_4".equals(lastCode)) {
            rv = R.drawable.nova_space_gradient_base_4;
        } else if ("base_3".equals(lastCode)) {
            rv = R.drawable.nova_space_gradient_base_3;
        } else if ("base_2".equals(lastCode)) {
            rv = R.drawable.nova_space_gradient_base_2;
        } else if ("base_1".equals(lastCode)) {
            rv = R.drawable.nova_space_gradient_base_1;
        }
        return rv;
    }

    public static int getSelectorRes(String colorCode) {
        int rv = R.drawable.nova_space_list_cell_selector_base_0;
        if ("base_5".equals(colorCode)) {
            rv = R.drawable.nova_space_list_cell_selector_base_5;
        } else if ("base_4".equals(colorCode)) {
            rv = R.drawable.nova_space_list_cell_selector_base_4;
        } else if ("base_3".equals(colorCode)) {
            rv = R.drawable.nova_space_list_cell_selector_base_3;
        } else if ("base_2".equals(colorCode)) {
            rv = R.drawable.nova_space_list_cell_selector_base_2;
        } else if ("base_1".equals(colorCode)) {
            rv = R.drawable.nova_space_list_cell_selector_base_1;
        }
        return rv;
    }

    public static int getTopBevelRes(String colorCode) {
        int rv = R.color.nova_space_orange_top_bevel;
        if ("base_5".equals(colorCode)) {
            rv = R.color.nova_space_grey_top_bevel;
        } else if ("base_4".equals(colorCode)) {
            rv = R.color.nova_space_purple_top_bevel;
        } else if ("base_3".equals(colorCode)) {
            rv = R.color.nova_space_blue_top_bevel;
        } else if ("base_2".equals(colorCode)) {
            rv = R.color.nova_space_aqua_top_bevel;
        } else if ("base_1".equals(colorCode)) {
            rv = R.color.nova_space_green_top_bevel;
        }
        return rv;
    }

    public static int getBottomBevelRes(String colorCode) {
        int rv = R.color.nova_space_orange_bottom_bevel;
        if ("base_5".equals(colorCode)) {
            rv = R.color.nova_space_grey_bottom_bevel;
        } else if ("base_4".equals(colorCode)) {
            rv = R.color.nova_space_purple_bottom_bevel;
        } else if ("base_3".equals(colorCode)) {
            rv = R.color.nova_space_blue_bottom_bevel;
        } else if ("base_2".equals(colorCode)) {
            rv = R.color.nova_space_aqua_bottom_bevel;
        } else if ("base_1".equals(colorCode)) {
            rv = R.color.nova_space_green_bottom_bevel;
        }
        return rv;
    }

}
