/*
 * Runs the data migration as a chain of phases on the UI thread, one phase per message code. Each
 * phase shows its step number out of migrator.totalSteps, resets the shared total and processed
 * counters, and starts a background task. DeleteOrphansTask sends code 2 when it finishes, and
 * ReparentCommentsTask sends code 3. Code 4 runs the tag rebuild only when the stored flag asks
 * for it, and code 5 runs that rebuild alone as step 1.
 */
package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;

/** Runs the migration phases in sequence on the UI thread **/
class MigrationHandler extends Handler {
	final Migrator migrator;

	MigrationHandler(Migrator migrator) {
		this.migrator = migrator;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // migrate images
			migrator.pendingMessage = migrator.getString(R.string.migration_phase, 1, migrator.totalSteps);
			migrator.subtextView.setText(migrator.pendingMessage);

			migrator.total = 0;
			migrator.processed = 0;

			new ImageMigrationTask(migrator).execute();

			break;

		case 1: // delete orphans
			migrator.pendingMessage = migrator.getString(R.string.migration_phase, 2, migrator.totalSteps);
			migrator.subtextView.setText(migrator.pendingMessage);

			// The counters are reset before the task is built, because the task's constructor sets
			// total and the bar's maximum to the orphan count; resetting afterwards would wipe
			// that count.
			migrator.total = 0;
			migrator.processed = 0;
			migrator.progressBar.setProgress(0);

			new DeleteOrphansTask(migrator).execute();

			break;

		case 2: // reparent comments
			migrator.pendingMessage = migrator.getString(R.string.migration_phase, 3, migrator.totalSteps);
			migrator.subtextView.setText(migrator.pendingMessage);

			migrator.total = 0;
			migrator.processed = 0;
			migrator.progressBar.setProgress(0);

			new ReparentCommentsTask(migrator).execute();

			break;

		case 3: // migrate pending tables
			migrator.pendingMessage = migrator.getString(R.string.migration_phase, 4, migrator.totalSteps);
			migrator.subtextView.setText(migrator.pendingMessage);

			migrator.total = 0;
			migrator.processed = 0;
			migrator.progressBar.setProgress(0);

			new PendingTableMigration(migrator).execute();

			break;

		case 4: // continue with the tag rebuild if needed
			// If the flag is absent or false, migration ends here with no fifth step.
			if (migrator.prefs.getBoolean("key_v17_migration_needed", false)) {
				migrator.pendingMessage = migrator.getString(R.string.migration_phase, 5, migrator.totalSteps);
				migrator.subtextView.setText(migrator.pendingMessage);

				migrator.total = 0;
				migrator.processed = 0;

				new TagRebuildTask(migrator).execute();
			} else {
				migrator.finishMigration();
			}
			break;

		case 5: // start the tag rebuild alone
			// This is numbered step 1 because the rebuild is the only phase run on this path.
			migrator.pendingMessage = migrator.getString(R.string.migration_phase, 1, migrator.totalSteps);
			migrator.subtextView.setText(migrator.pendingMessage);

			migrator.total = 0;
			migrator.processed = 0;

			new TagRebuildTask(migrator).execute();

			break;

		case 6: // tag rebuild finished
			migrator.finishMigration();

			break;

		}
	}
}
