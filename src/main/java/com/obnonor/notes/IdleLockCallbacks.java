package com.obnonor.notes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started screens for the idle lock: the moment the last one stops starts the
 * idle time, and the first one to start again lets NotesApplication decide whether to lock.
 */
class IdleLockCallbacks implements Application.ActivityLifecycleCallbacks {
	final NotesApplication app;

	IdleLockCallbacks(NotesApplication app) {
		this.app = app;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (app.startedActivities++ == 0) {
			app.onAppForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (app.startedActivities > 0 && --app.startedActivities == 0) {
			app.markActive();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
