package com.obnonor.notes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity responsible for any database upgrades that might be needed.
 */
public class Migrator extends SherlockActivity {

  // "private" for use with the handler
  TextView subtextView;
  String pendingMessage;
  ProgressBar progressBar;
  SharedPreferences prefs;
  int totalSteps, currentStep, lastStep;
  // rows of the running phase: total, handled so far (processed), and the published progress
  int total, processed, progress;
  Handler handler = new MigrationHandler(this);
  private long startTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.migration);
    progressBar = (ProgressBar) findViewById(R.id.migration_progress);
    subtextView = (TextView) findViewById(R.id.migration_subtext);

    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // set up for requested migration steps
    totalSteps = 0; // to enable progress tracking
    int firstStep = 6;

    if (prefs.getBoolean("key_v17_migration_needed", false)) {
      totalSteps++;
      firstStep = 5;
    }
    if (prefs.getBoolean("key_v15_migration_needed", false)) {
      totalSteps += 4;
      firstStep = 0;
    }

    logInfo("beginning migration");
    startTime = System.currentTimeMillis();

    // kick-off the first migration step
    handler.sendEmptyMessage(firstStep);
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

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // make search and back buttons not do anything
    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // make search and back buttons not do anything
    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  final void finishMigration() {
    logInfo("migration complete after " + (System.currentTimeMillis() - startTime) + "ms");
    startActivity(new Intent(this, Notes.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    this.finish();
  }

  final void logInfo(String message) {
    Log.i(getString(R.string.app_name), message);
  }
}
