package com.obnonor.notes;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The venue picker (com.lorrebex.nova.Places.action.PICK_VENUE): it hosts PlacesList, which
 * returns the picked venue, or the wish to clear the location, as this screen's result.
 */
public class Places extends SherlockFragmentActivity {

	/** Extra: the picker is opened over a space colour, so the list takes the dark theme. */
	public static final String EXTRA_COLOR_CODE = "com.lorrebex.nova.Places.extra.COLOR_CODE";

	/** Whether the caller shows a space colour; PlacesList picks its theme by it. */
	public boolean hasColorCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		hasColorCode = getIntent().hasExtra(EXTRA_COLOR_CODE);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.places);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
