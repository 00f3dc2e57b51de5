package com.obnonor.notes.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obnonor.notes.R;

/**
 * Shows storage usage against the limit as a progress bar scaled to 1000 steps.
 */
public class QuotaPreference extends Preference {
	/** The progress bar that displays quota usage. */
	private ProgressBar progressBar;

	/** Storage limit in bytes */
	private long limit = -1;

	/** Storage usage in bytes */
	private long usage = -1;

	public QuotaPreference(Context context) {
		super(context);
	}

	public QuotaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuotaPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.quota, null);
		view.setId(android.R.id.widget_frame);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		progressBar = (ProgressBar) view.findViewById(R.id.quota_progress);
		if (progressBar != null) {
			progressBar.setMax(1000);
		}

		// Applies values that were set before the view was bound.
		updateProgress();
	}

	/**
	 * Sets the storage used and limit.
	 * @param usage Storage usage in bytes
	 * @param limit Storage limit in bytes
	 */
	public void setUsageAndLimit(long usage, long limit) {
		this.usage = usage;
		this.limit = limit;

		// This takes effect only once a view is bound. Before that, the values wait for
		// onBindView.
		updateProgress();
	}

	/**
	 * Update the progress value from usage and limit, if the progress bar is
	 * bound, safely handling any arithmetic errors.
	 */
	private void updateProgress() {
		if (progressBar != null) {
			float storagePercentage = 0;
			try {
				if (limit > 0) {
					storagePercentage = usage / ((float) limit);
				}
			} catch (ArithmeticException e) {
			}
			// Example: 250 MB used of 1000 MB gives 0.25, so the progress is 250 of 1000.
			progressBar.setProgress((int) (storagePercentage * 1000));
		}
	}
}
