/*
 * Hosts the plan comparison fragment under an action bar with an up arrow and a custom title view,
 * reports start and stop to EasyTracker, and hands billing results for request code 49 to the
 * fragment in R.id.compare_fragment while other request codes go to the superclass.
 */
package com.lorrebex.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

public class CatchBuyCompare extends SherlockFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compare);

        ActionBar ab = getSupportActionBar();

        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
                             ActionBar.DISPLAY_HOME_AS_UP |
                             ActionBar.DISPLAY_SHOW_CUSTOM);

        // The custom layout supplies R.id.custom_title, which setActionBarTitle looks up, so it
        // must be set before the title call below.
        ab.setCustomView(R.layout.actionbar_custom_title_inv);

        setActionBarTitle(R.string.compare_title);
	}

    @Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

    /**
     * Returning false turns off the search key on this screen.
     */
    @Override
    public boolean onSearchRequested()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home icon, shown as up by DISPLAY_HOME_AS_UP, just closes the activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The fragment starts its purchases with this code, so the result arrives here and is
            // passed on; it is dropped if the fragment is missing or of another type.
            case CatchBuyCompareFragment.DIALOG_PLAY_PURCHASE_REQUEST:
                if (getSupportFragmentManager() != null)
                {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.compare_fragment);

                    if (f instanceof CatchBuyCompareFragment)
                    {
                        ((CatchBuyCompareFragment)f).forwardActivityResult(requestCode, resultCode, data);
                    }
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void setActionBarTitle(int resId)
    {
        setActionBarTitle(getString(resId));
    }

    public void setActionBarTitle(CharSequence title)
    {
        // Depends on the custom view set in onCreate being in place.
        TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.custom_title);

        tv.setText(title);
    }
}
