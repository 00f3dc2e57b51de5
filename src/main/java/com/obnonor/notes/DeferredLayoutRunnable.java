package com.obnonor.notes;

/**
 * Lays the Notes screen out again on a later pass of the UI thread.
 */
class DeferredLayoutRunnable implements Runnable {
	final Notes notes;

	DeferredLayoutRunnable(Notes notes) {
		this.notes = notes;
	}

	@Override
	public void run() {
		if (!notes.isFinishing()) {
			notes.findViewById(R.id.core_root).requestLayout();
		}
	}
}
