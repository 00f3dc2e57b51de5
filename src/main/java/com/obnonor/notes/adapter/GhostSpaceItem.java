package com.obnonor.notes.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnonor.notes.R;

/**
 * A suggested space shown at the end of the spaces list (a "ghost"): it is no stream yet, and
 * choosing it creates a space of its name. Each ghost is switched on by its own preference
 * (GhostSpace01..03) under the master switch GhostSpacesEnabled; a space made from a ghost
 * leaves its key in GhostSpaceClobberKey, and {@link #refresh(Context)} then retires that ghost.
 */
public class GhostSpaceItem extends SpaceItemBase {

	/** The id list rows of ghosts report. */
	public static final long GHOST_ID = -2;

	private static final String KEY_ENABLED = "GhostSpacesEnabled";
	private static final String KEY_CLOBBER = "GhostSpaceClobberKey";
	private static final String[] GHOST_KEYS = { "GhostSpace01", "GhostSpace02", "GhostSpace03" };

	/** The preference that shows this ghost. */
	public final String ghostKey;
	/** The ghost's name for the metrics. */
	public final String ghostName;
	public final String subtitle;
	private SpacesChangedListener adapter;

	public GhostSpaceItem(String ghostKey, String title, String ghostName, String subtitle) {
		this.ghostKey = ghostKey;
		this.ghostName = ghostName;
		this.subtitle = subtitle;
		id = GHOST_ID;
		name = title;
	}

	public void setAdapter(SpacesChangedListener adapter) {
		this.adapter = adapter;
	}

	public View inflateView(Context context, ViewGroup parent, float textScale) {
		View view = LayoutInflater.from(context).inflate(R.layout.nova_ghost_space_list_cell, parent, false);
		TextView nameView = (TextView) view.findViewById(R.id.space_name);
		TextView modeView = (TextView) view.findViewById(R.id.space_mode);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * textScale);
		modeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, modeView.getTextSize() * textScale);
		return view;
	}

	public void bindView(View itemView) {
		if (itemView != null) {
			itemView.setBackgroundResource(SpacesAdapter.getSelectorRes(colorCode));
			((ImageView) itemView.findViewById(R.id.space_icon)).setImageResource(R.drawable.ic_list_create_space_ghosty);
			((TextView) itemView.findViewById(R.id.space_name)).setText(name);
			((TextView) itemView.findViewById(R.id.space_mode)).setText(subtitle);
		}
	}

	/**
	 * Switches the ghosts on or off. The first time they are switched on, all three ghosts are
	 * shown; ghosts already made into spaces stay retired.
	 */
	public static void setEnabled(Context context, boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (enabled && !prefs.contains(KEY_ENABLED)) {
			for (String key : GHOST_KEYS) {
				editor.putBoolean(key, true);
			}
		}
		editor.putBoolean(KEY_ENABLED, enabled).commit();
	}

	/** Once the user has been through the onboarding, the ghosts are offered. */
	public static void setOnboardingSeen(Context context, boolean seen) {
		if (seen) {
			setEnabled(context, true);
		}
	}

	/** Retires the ghost a new space was made from, if any. */
	public static void refresh(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = prefs.getString(KEY_CLOBBER, null);
		if (key != null) {
			prefs.edit().putBoolean(key, false).remove(KEY_CLOBBER).commit();
		}
	}
}
