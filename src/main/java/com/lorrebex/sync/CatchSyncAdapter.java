/*
 * Two-way synchronization between the app's local content-provider tables and the remote API, run
 * as an Android sync adapter. performSync first pushes every kind of local pending change
 * (streams, top-level notes, note-stream mappings, comments, checkitems, media deletions and
 * uploads, stream order), then pulls server stream changes, changed objects, stream colors and
 * positions, and recent activity, and finally queues missing media for download. Local rows track
 * sync state with a pending-op column (non-zero means unsent, 1 is an add or edit, other non-zero
 * values go down the delete path) and an API ID of "-1" until the server has assigned one. The
 * pull markers and the offset of an interrupted object pull live in the default SharedPreferences,
 * so a failed run resumes instead of restarting. Client calls return integer statuses: 1 is
 * success, 13 a conflict that the server wins, and 9 is treated as finished for deletes.
 */
package com.lorrebex.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.CatchObject;
import com.lorrebex.api.CatchStream;
import com.lorrebex.api.CatchUser;
import com.lorrebex.api.FoursquareVenue;
import com.lorrebex.api.RecentActivity;
import com.lorrebex.sync.download.MediaDownloader;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.RecentActivityFragment;
import com.obnonor.notes.provider.ActivitiesContract;
import com.obnonor.notes.provider.CheckItemsContract;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.MediaNotesContract;
import com.obnonor.notes.provider.NoteStreamsContract;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamContributorsContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.notes.provider.TagsContract;
import com.obnonor.notes.provider.UsersContract;
import com.obnonor.service.ActivityNotificationService;
import com.obnonor.service.ActivityService;
import com.obnonor.util.PreferenceUtils;
import com.obnonor.util.TimeConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Shares one API client, one account-prefs snapshot and one preferences handle across every step
 * of a sync. The three public boolean flags are only ever set to true inside this class, during
 * media upload, so code outside the adapter can read them afterwards.
 */
public class CatchSyncAdapter extends AbstractThreadedSyncAdapter
{
	/**
	 * Projection for loadStream; every read uses getColumnIndex, so the order of these names does
	 * not matter.
	 */
	private static final String streamColumns[] = new String[]{
			"_id",
			"stream_api_id",
			"stream_pending_op",
			"stream_name",
			"stream_server_modified_at"
	};

	/**
	 * Projection for note and comment rows, used by the top-level and comment push queries,
	 * findExistingObject and getObjectByNodeId.
	 */
	private static final String objectColumns[] = new String[]{
			"_id",
			"nodeid",
			"parent_nodeid",
			"parent_id",
			"created",
			"timestamp",
			"reminder",
			"text",
			"latitude",
			"longitude",
			"altitude",
			"speed",
			"bearing",
			"accuracy_position",
			"accuracy_altitude",
			"server_modified_at",
			"api_pending_op",
			"annotation_starred",
			"annotations"
	};

	/**
	 * Lets loadObject read only the parent note's local ID and API ID.
	 */
	private static final String objectIdColumns[] = new String[]{
			"_id",
			"nodeid"
	};

	/**
	 * Projection for media rows. Both media push passes and the media branch of findExistingObject
	 * use it.
	 */
	private static final String mediaColumns[] = new String[] {
			"_id",
			"media_api_id",
			"media_mime_type",
			"media_created_at",
			"image_thumb",
			"image_medium",
			"image_large",
			"media_original",
			"filename",
			"voice_hint",
			"media_server_modified_at",
			"media_pending_op"
	};

	/**
	 * Projection for checkitem rows. Checkitems keep their server ID in api_id and their edit time
	 * in modified, not nodeid and timestamp as notes do.
	 */
	private static final String checkitemColumns[] = new String[] {
			"_id",
			"api_id",
			"parent_id",
			"created",
			"modified",
			"server_modified_at",
			"text",
			"checked",
			"owner_id",
			"owner",
			"checked_by_id",
			"checked_by",
			"annotations",
			"api_pending_op",
			"pending_sync",
			"position"
	};

	/**
	 * Single-column projections for the lookups in resolveActivityReferences. Unlike the other
	 * projections they are package-visible and not final.
	 */
	static String streamIdColumns[] = new String[] {
		"_id"
	};
	static String noteIdColumns[] = new String[] {
		"_id"
	};
	/**
	 * For a comment, parent_id is the local ID of the note it belongs to, and
	 * resolveActivityReferences stores it as the activity's noteId.
	 */
	static String commentParentColumns[] = new String[] {
		"_id",
		"parent_id"
	};
	static String mediaOwnerColumns[] = new String[] {
		"_id",
		"media_owner_id"
	};
	static String checkitemParentColumns[] = new String[] {
		"_id",
		"parent_id"
	};
	/**
	 * Projection for queryExistingActivities. The read column becomes SyncRecord.pending, which
	 * decides whether a server read flag gets copied down.
	 */
	static final String activityReadColumns[] = new String[] {
		"_id",
		"api_id",
		"read"
	};


	private Context context;
	private LorreBexApiClient apiClient;
	private AccountPrefs appState;
	private SharedPreferences preferences;

	/**
	 * Read once in the constructor. It also gates currentTimeOrZero, so no timing work is done
	 * while it is off.
	 */
	private boolean debugLogging = false;
	/**
	 * These flags start false and are set to true only by pushNewMedia, when an upload succeeds,
	 * hits the quota (status 10) or has its type rejected (status 12).
	 */
	public boolean mediaUploaded = false;
	public boolean quotaExceeded = false;
	public boolean mediaTypeRejected = false;
	/**
	 * Raw list of unread activities inserted during the current syncRecentActivity run. That
	 * method clears it at the start and hands it to the notification service.
	 */
	private ArrayList recentActivities = new ArrayList();

	/**
	 * Turns a positive local reminder value into the string sent as the "catch:reminder_at"
	 * annotation.
	 */
	private final TimeConverter reminderFormatter = new TimeConverter();


	/**
	 * The auth token and the debug-logging preference are read only here, so a token or setting
	 * changed later is not seen by this instance.
	 */
	public CatchSyncAdapter(Context context, LorreBexApiClient client, boolean autoInitialize) {
		super(context, autoInitialize);

		this.context = context;
		this.appState = AccountPrefs.from(this.context);
		this.apiClient = client;
		this.apiClient.setAuthToken(this.appState.authToken);

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.debugLogging = this.preferences.getBoolean(
				"preferences_debug_logcat_sync", false);
	}


	/**
	 * Ignores the account, extras, authority, provider client and SyncResult. All data goes
	 * through the context's ContentResolver, and no counts or errors are reported back through
	 * syncResult.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider, SyncResult syncResult) {
		performSync();
	}

	/**
	 * Runs every sync step in a fixed order on the sync thread and catches any exception, so one
	 * failed step ends the run without crashing the adapter.
	 */
	private void performSync() {
		logDebug("sync starting");
		// Stays 0 when debug logging is off, since currentTimeOrZero then skips the clock.
		long startTime = currentTimeOrZero();

		// The order matters. Streams go first so new streams get API IDs before notes are created
		// in them. New top-level notes go before mappings because a mapping needs API IDs for both
		// the note and the stream. Comments, checkitems and media follow because each needs its
		// parent note's API ID. All pushes come before the pulls, so local edits are sent before
		// server data is compared against local pending flags.
		try {
			// first, push local stream changes
			flushStreams();
			// then push local top-level object updates and deletions
			pushTopLevelUpdates();
			// and then push local data for all objects that don't have API IDs yet
			pushNewTopLevelObjects();
			// now sync up object/stream associations
			syncObjectStreamMappings();
			// sync any child object updates/deletions
			pushCommentUpdates();
			// sync any child object additions
			pushNewComments();
			// sync any checkitem object updates/deletions
			pushCheckitemUpdates();
			// sync any checkitem object additions
			pushNewCheckitems();
			// sync any media object updates/deletions
			pushMediaUpdates();
			// sync any media object additions
			pushNewMedia();
			// sync any changes in stream order
			pushStreamPositions();

			// now pull in server data, streams first
			String lastSyncGTE = this.preferences.getString("last_stream_sync_v3", null);
			// Passed as a mutable buffer so syncStreamChanges can rewind the marker in place, and
			// the rewound value then feeds syncObjectChanges.
			StringBuffer lastServerSyncTime = null;
			if (lastSyncGTE != null) {
				lastServerSyncTime = new StringBuffer(lastSyncGTE);
			}
			String nextServerSyncTime = syncStreamChanges(lastServerSyncTime);
			// A null return means a stream fetch failed. Throwing skips the object pull, the
			// secondary stream pull, the activity sync and media queueing, and the catch below
			// logs it. When streams succeed, syncObjectChanges receives the possibly rewound old
			// marker and the server's new one.
			if (nextServerSyncTime == null) {
				throw new Exception("syncing space changes failed");
			}
			// now get object changes
			syncObjectChanges((lastServerSyncTime !=null) ? lastServerSyncTime.toString() : lastSyncGTE,
					nextServerSyncTime);
			// get stream annotation and position changes
			syncSecondaryStreams();
			// sync any recent activity
			syncRecentActivity();

			// Runs last, after the pulls may have inserted media rows whose files are not yet on
			// the device.
			MediaDownloader.getInstance(context).queueMissingMedia();
		}
		catch(Exception e) {
			// Any exception from any step lands here, so the remaining steps are skipped for this
			// run. The persisted markers and offsets let the next run continue.
			Log.e("CatchSync", "SyncAdapter caught an exception", e);
			Crittercism.a(e);
		}

		logDebug("sync finished after " + (currentTimeOrZero() - startTime) + "ms");
	}

	/**
	 * Sends each stream row with a non-zero pending op, deleted rows included because of the
	 * show-deleted URI. A pending op of 2 deletes the stream on the server, an API ID of "-1"
	 * creates it, and anything else updates it. A row whose call fails keeps its pending op, so it
	 * is tried again on the next sync.
	 */
	private void flushStreams() {
		// query for local changes
		Uri uri = StreamsContract.STREAMS_SHOW_DELETED_URI;
		String[] projection = NotePadProvider.streamDetailProjection;
		String selectionStatement = "streams.stream_pending_op != 0";
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(uri, projection,
				selectionStatement, selectionArgs, sortOrder);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("flushing " + cursor.getCount() + " local streams to the server");

				// get column indices
				int localIndex = cursor.getColumnIndex("_id");
				int apiIdIndex = cursor.getColumnIndex("stream_api_id");
				int modifiedAtIndex = cursor.getColumnIndex("stream_server_modified_at");
				int nameIndex = cursor.getColumnIndex("stream_name");
				int colorCodeIndex = cursor.getColumnIndex("stream_color_code");
				int createdAtIndex = cursor.getColumnIndex("stream_created_at");
				int lastModifiedIndex = cursor.getColumnIndex("stream_modified_at");
				int pendingOpIndex = cursor.getColumnIndex("stream_pending_op");
				int ownerIdIndex = cursor.getColumnIndex("user_id");
				int ownerNameIndex = cursor.getColumnIndex("user_name");

				// A single CatchStream is reused for every row. reset() clears the previous row's
				// values before the new ones are loaded.
				CatchStream objStream = new CatchStream();

				// iterate through results
				do {
					// load up stream object
					objStream.reset();
					objStream.localId = cursor.getLong(localIndex);
					objStream.apiId = cursor.getString(apiIdIndex);
					objStream.serverModifiedAt = cursor.getString(modifiedAtIndex);
					objStream.name = cursor.getString(nameIndex);
					objStream.setColor(cursor.getString(colorCodeIndex));
					objStream.createdAt = cursor.getLong(createdAtIndex);
					objStream.modifiedAt = cursor.getLong(lastModifiedIndex);
					objStream.pendingOp = cursor.getInt(pendingOpIndex);
					objStream.userId = cursor.getString(ownerIdIndex);
					objStream.userName = cursor.getString(ownerNameIndex);
					objStream.position = -1;

					// sync api; status 1 is success, 9 not found or not permitted, 13 a conflict
					int status;
					// Status 1 and status 9 both remove the local row, since the server either
					// deleted the stream or won't accept the delete. On status 13 or any other
					// failure the row keeps pending op 2, so the delete is retried next sync.
					if (objStream.pendingOp == 2) {
						status = this.apiClient.deleteStream(objStream);
						if (status != 1 && status != 9) {
							if (status == 13) {
								// don't report this as an error
								logDebug("non-fatal stream deletion conflict: " + objStream.name);
							}
							else {
								logError("deleting stream \"" + objStream.name + "\" failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
						else {
							// remove from local db
							deleteLocalStream(objStream);
						}
					}
					else if ("-1".equals(objStream.apiId)) {
						// Create path for a stream the server has never seen. Only on success is
						// pendingOp reset on the object before updateLocalStream writes it back
						// and refreshes the owner and contributor rows.
						status = this.apiClient.createStream(objStream);
						if (status == 1) {
							// clear pending op and update the local row
							objStream.pendingOp = 0;
							// updateLocalStream skips objects whose localId is below 0. Here
							// localId always comes from the cursor's _id.
							updateLocalStream(objStream);
						}
						else {
							logError("creating stream \"" + objStream.name + "\" failed: " +
									LorreBexApiClient.describeError(status));
						}
					} else {
						// in case of conflict, server wins
						status = this.apiClient.updateStream(objStream);
						// On a conflict the local row is left untouched with its pending op. The
						// pull in syncStreamChanges later overwrites it with the server's copy
						// whenever the server modified time differs.
						if (status == 1) {
							// clear pending op flag
							objStream.pendingOp = 0;
							updateLocalStream(objStream);
						} else if (status == 13) {
							// don't report this as an error
							logDebug("non-fatal stream edit conflict: " + objStream.name);

							// server wins in a conflict, so do nothing
						} else {
							logError("editing stream \"" + objStream.name + "\" failed: " +
									LorreBexApiClient.describeError(status));
						}
					}
				} while(cursor.moveToNext());
			}

			// The cursor is closed after the loop, or straight away when it has no rows.
			cursor.close();
		}
	}

	/**
	 * Handles top-level notes (parent_id -1) that already have a server ID and a pending op. Op 1
	 * rebuilds the full note with its annotations and tags and sends it through syncObject. Any
	 * other non-zero op deletes it on the server.
	 */
	private void pushTopLevelUpdates() {
		// get local changes for top-level objects
		Cursor cursor = this.context.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI,
				objectColumns,	// columns
				"parent_id == -1 AND " + // top-level only
					"nodeid != \"-1\" AND " + // don't retrieve un-pushed data
					"api_pending_op != 0", // only include pending local changes
				null, // selectionArgs
				null);	// sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("updating/deleting " + cursor.getCount() + " local top-level objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("nodeid");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("timestamp");
				int reminderIndex = cursor.getColumnIndex("reminder");
				int textIndex = cursor.getColumnIndex("text");
				int latitudeIndex = cursor.getColumnIndex("latitude");
				int longitudeIndex = cursor.getColumnIndex("longitude");
				int altitudeIndex = cursor.getColumnIndex("altitude");
				int speedIndex = cursor.getColumnIndex("speed");
				int bearingIndex = cursor.getColumnIndex("bearing");
				int accuracyPostionIndex = cursor.getColumnIndex("accuracy_position");
				int accuracyAltitudeIndex = cursor.getColumnIndex("accuracy_altitude");
				int starredIndex = cursor.getColumnIndex("annotation_starred");
				int annotationsIndex = cursor.getColumnIndex("annotations");
				int pendingOpIndex = cursor.getColumnIndex("api_pending_op");

				// The CatchObject and ContentValues are reused across rows. reset() and clear()
				// stop one note's data from leaking into the next.
				CatchObject objNote = new CatchObject();
				ContentValues values = new ContentValues();

				do {
					objNote.reset();
					objNote.localId = cursor.getLong(idIndex);
					objNote.apiId = cursor.getString(nodeIdIndex);
					objNote.serverModifiedAt = cursor.getString(modifiedAtIndex);
					objNote.type = "note";

					int pendingOp = cursor.getInt(pendingOpIndex);
					int status;

					// Pending op 1 is an edit of a note that is already on the server. Every other
					// non-zero value goes to the delete branch.
					if (pendingOp == 1) {
						objNote.createdAt = cursor.getLong(createdAtIndex);
						objNote.modifiedAt = cursor.getLong(modifiedIndex);

						objNote.text = cursor.getString(textIndex);

						// putAnnotation can throw JSONException. Because one try covers all the
						// annotations, a failure drops the rest of them for this note, but the
						// note is still sent with whatever was added so far.
						try {
							// A positive reminder is sent as formatted time, a negative one as the
							// string "-1", and 0 sends no reminder annotation. For example, a
							// stored value of -5 goes out as "-1".
							long reminder = cursor.getLong(reminderIndex);
							if (reminder > 0) {
								objNote.putAnnotation("catch:reminder_at",
										reminderFormatter.formatTime(reminder));
							}
							else if (reminder < 0) {
								objNote.putAnnotation("catch:reminder_at",
										Long.toString(-1L));
							}

							double latitude = cursor.getDouble(latitudeIndex);
							double longitude = cursor.getDouble(longitudeIndex);

							// Location annotations are sent only when both latitude and longitude
							// are non-zero. A note with latitude exactly 0 therefore carries no
							// location at all.
							if (latitude != 0d && longitude != 0d) {
								objNote.putAnnotation("location:latitude", latitude);
								objNote.putAnnotation("location:longitude", longitude);
								objNote.putAnnotation("location:altitude", cursor.getDouble(altitudeIndex));
								objNote.putAnnotation("location:speed", cursor.getDouble(speedIndex));
								objNote.putAnnotation("location:bearing", cursor.getDouble(bearingIndex));
								objNote.putAnnotation("location:accuracy", cursor.getDouble(accuracyPostionIndex));
								objNote.putAnnotation("location:altitude_accuracy", cursor.getDouble(accuracyAltitudeIndex));
							}

							// A null starred column reads as -1. Only a stored 1 sends
							// starred=true, and every other value sends false.
							int star = cursor.isNull(starredIndex) ? -1 : cursor.getInt(starredIndex);
							objNote.putAnnotation("catch:starred", star == 1);

							String annotations = cursor.getString(annotationsIndex);
							// This inner try keeps a bad venue JSON from aborting the outer block.
							// Venue fields are added only when fromJson returns a venue.
							try {
								FoursquareVenue venue = FoursquareVenue.fromJson(annotations);
								if (venue != null) {
									objNote.putAnnotation("foursquare:id", venue.id);
									objNote.putAnnotation("location:name", venue.name);
								}
							}
							catch(JSONException e) {
								// ignorable
								logException("json exception while getting 4sq content values for " + objNote.localId, e);
							}
						}
						catch(JSONException e) {
							// ignorable
							logException("json exception while getting content values for " + objNote.localId, e);
						}

						// type was set to the "note" literal above, so this reference comparison
						// holds for every row in this loop and tags are always attached.
						if (objNote.type == "note") {
							Uri tagsUri = ContentUris.withAppendedId(TagsContract.TAGS_FOR_NOTE_URI, objNote.localId);
							Cursor tagsCursor = this.context.getContentResolver().query(tagsUri,
									NotePadProvider.tagProjection, null, null, null);
							if (tagsCursor != null) {
								if (tagsCursor.moveToFirst()) {
									int tagIndex = tagsCursor.getColumnIndex("tag");
									do {
										objNote.addTag(tagsCursor.getString(tagIndex));
									} while(tagsCursor.moveToNext());
								}

								tagsCursor.close();
							}
						}

						// On success the object's serverModifiedAt is written back and the pending
						// op is cleared, so the row drops out of this query next time.
						status = this.apiClient.syncObject(objNote);
						if (status == 1) {
							values.clear();
							values.put("server_modified_at", objNote.serverModifiedAt);
							values.put("api_pending_op", 0);

							updateObjectRow(objNote, values);
						}
						else if (status == 13) {
							// server wins in a conflict:
							// we need to clear apiId and consider this new
							values.clear();
							// On a conflict the note is turned back into an unsent add: nodeid
							// "-1", modified time 0, pending op 1. pushNewTopLevelObjects runs
							// next in performSync, so it re-creates the note on the server in this
							// same run. The same values are applied to the note's comments through
							// COMMENTS_URI.
							values.put("nodeid", "-1");
							values.put("server_modified_at", 0);
							values.put("api_pending_op", 1);
							updateObjectRow(objNote, values);

							// and update child comments
							updateNoteSyncState(objNote, values);

							// and where we store in-flight media
							values.clear();
							// Media rows use different column names, so the values are rebuilt
							// with the media columns before the note's media is reset to unsent
							// the same way.
							values.put("media_api_id", "-1");
							values.put("media_server_modified_at", 0);
							values.put("media_pending_op", 1);
							updateMediaSyncState(objNote, values);

							// don't report this as an error
							logDebug("non-fatal object edit conflict: " + objNote.localId);
						}
						else {
							logError("editing object \"" + objNote.localId + "\" failed: " +
									LorreBexApiClient.describeError(status));
						}
					}
					else {
						// Status 1 and status 9 both remove the local row. On a conflict or any
						// other error the row keeps its pending op, so the delete is retried next
						// sync.
						status = this.apiClient.deleteObject(objNote);
						if (status == 1 ||
							status == 9) {
							deleteLocalObject(objNote);
						} else if (status == 13) {
							// don't report this as an error
							logDebug("non-fatal object deletion conflict: " + objNote.localId);
							
							// server wins in a conflict, so do nothing
						} else {
							logError("deleting object \"" + objNote.localId + "\" failed: " +
									LorreBexApiClient.describeError(status));
						}
					}
				} while(cursor.moveToNext());
			}

			// The cursor is closed whether or not it had rows.
			cursor.close();
		}
	}

	/**
	 * Uploads top-level notes that have no server ID yet and pending op 1, building the same
	 * annotations and tags as pushTopLevelUpdates before calling createObject in the note's
	 * stream.
	 */
	private void pushNewTopLevelObjects() {
		// get local changes for top-level objects
		Cursor cursor = this.context.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI,
				objectColumns,	// columns
				"parent_id == -1 AND " + // top-level only
					"nodeid == \"-1\" AND " + // only retrieve un-pushed data
					"api_pending_op == 1", // only include pending local adds
				null, // selectionArgs
				null);	// sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("adding " + cursor.getCount() + " local top-level objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("nodeid");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("timestamp");
				int reminderIndex = cursor.getColumnIndex("reminder");
				int textIndex = cursor.getColumnIndex("text");
				int latitudeIndex = cursor.getColumnIndex("latitude");
				int longitudeIndex = cursor.getColumnIndex("longitude");
				int altitudeIndex = cursor.getColumnIndex("altitude");
				int speedIndex = cursor.getColumnIndex("speed");
				int bearingIndex = cursor.getColumnIndex("bearing");
				int accuracyPostionIndex = cursor.getColumnIndex("accuracy_position");
				int accuracyAltitudeIndex = cursor.getColumnIndex("accuracy_altitude");
				int starredIndex = cursor.getColumnIndex("annotation_starred");
				int annotationsIndex = cursor.getColumnIndex("annotations");

				// Reused for every row and cleared with reset().
				CatchObject objNote = new CatchObject();

				do {
					objNote.reset();
					objNote.localId = cursor.getLong(idIndex);
					objNote.apiId = cursor.getString(nodeIdIndex);
					objNote.serverModifiedAt = cursor.getString(modifiedAtIndex);
					objNote.type = "note";

					objNote.createdAt = cursor.getLong(createdAtIndex);
					objNote.modifiedAt = cursor.getLong(modifiedIndex);

					objNote.text = cursor.getString(textIndex);

					// Here a single try covers the venue as well, so a venue JSON error also cuts
					// short any annotation not yet added. The note is still uploaded.
					try {
						long reminder = cursor.getLong(reminderIndex);
						if (reminder > 0) {
							objNote.putAnnotation("catch:reminder_at",
									reminderFormatter.formatTime(reminder));
						}
						else if (reminder < 0) {
							objNote.putAnnotation("catch:reminder_at",
									Long.toString(-1L));
						}

						double latitude = cursor.getDouble(latitudeIndex);
						double longitude = cursor.getDouble(longitudeIndex);

						if (latitude != 0d && longitude != 0d) {
							objNote.putAnnotation("location:latitude", latitude);
							objNote.putAnnotation("location:longitude", longitude);
							objNote.putAnnotation("location:altitude", cursor.getDouble(altitudeIndex));
							objNote.putAnnotation("location:speed", cursor.getDouble(speedIndex));
							objNote.putAnnotation("location:bearing", cursor.getDouble(bearingIndex));
							objNote.putAnnotation("location:accuracy", cursor.getDouble(accuracyPostionIndex));
							objNote.putAnnotation("location:altitude_accuracy", cursor.getDouble(accuracyAltitudeIndex));
						}

						int star = cursor.isNull(starredIndex) ? -1 : cursor.getInt(starredIndex);
						objNote.putAnnotation("catch:starred", star == 1);

						String annotations = cursor.getString(annotationsIndex);
						FoursquareVenue venue = FoursquareVenue.fromJson(annotations);

						// This path also requires both the venue id and name to be non-null before
						// sending them.
						if (venue != null) {
							if (venue.id != null && venue.name != null) {
								objNote.putAnnotation("foursquare:id", venue.id);
								objNote.putAnnotation("location:name", venue.name);
							}
						}
					}
					catch(JSONException e) {
						// ignorable
						logException("JSON exception while getting content values for object " + objNote.localId, e);
					}

					// Always true, because type is assigned the "note" literal just above.
					if (objNote.type == "note") {
						// add any tags
						Uri tagsUri = ContentUris.withAppendedId(TagsContract.TAGS_FOR_NOTE_URI, objNote.localId);
						Cursor tagsCursor = this.context.getContentResolver().query(tagsUri,
								NotePadProvider.tagProjection, null, null, null);
						if (tagsCursor != null) {
							if (tagsCursor.moveToFirst()) {
								int tagIndex = tagsCursor.getColumnIndex("tag");
								do {
									objNote.addTag(tagsCursor.getString(tagIndex));
								} while(tagsCursor.moveToNext());
							}

							tagsCursor.close();
						}
					}

					// findStreamForNote never returns null or an apiId of "-1": it falls back to a
					// stream with apiId "sync". So this condition always passes, and every note is
					// uploaded, to a real stream or to "sync".
					CatchStream objStream = findStreamForNote(objNote.localId);
					if (objStream != null && !"-1".equals(objStream.apiId)) {
						// attempt to upload the object to the server
						int status = this.apiClient.createObject(objNote, objStream.apiId);
						if (status == 1) {
							updateLocalObject(objNote);

							// twiddle note/stream mapping pending flag
							if (!"sync".equals(objStream.apiId)) {
								clearStreamMappingPending(objNote.localId, objStream.localId);
							}
						}
						else {
							// report error
							logError("creating object (" + objNote.localId + ") failed: " +
									LorreBexApiClient.describeError(status));
						}
					}
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
	}

	/**
	 * Sends pending note-stream mapping changes where both the note and the stream already have
	 * API IDs. Rows are sorted by note and then stream, so all rows for one note sit together.
	 * Each group is read into SyncMapping entries first, then applied one by one against the
	 * server.
	 */
	private void syncObjectStreamMappings() {
		// get local changes for note/stream mappings
		// we only want to actually see changes where both the note and the stream have API IDs
		String whereClause = "notes_streams.notes_streams_pending_op != 0 AND streams.stream_api_id != '-1' AND notes.nodeid != '-1'";
		Cursor cursor = this.context.getContentResolver().query(NoteStreamsContract.NOTES_AND_STREAMS_URI,
				NotePadProvider.noteStreamJoinedProjection,	// columns
				whereClause, // selection
				null, // selection args
				"notes_streams.note_id, notes_streams.stream_id ASC");	// sort order

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("syncing " + cursor.getCount() + " local object-stream mappings to the server");

				int noteIndex = cursor.getColumnIndex("note_id");
				int streamIndex = cursor.getColumnIndex("stream_id");
				int pendingOpIndex = cursor.getColumnIndex("notes_streams_pending_op");
				// pull these out for later
				int noteApiIdIndex = cursor.getColumnIndex("nodeid");
				int noteModifiedIndex = cursor.getColumnIndex("server_modified_at");
				int streamApiIdIndex = cursor.getColumnIndex("stream_api_id");
				// tracks last note changed
				CatchObject changedNote = new CatchObject();
				// Reused for every server-modified-time write, so it isn't reallocated per change.
				ContentValues values = new ContentValues(); // to avoid re-allocation
				// all mapping changes collected for the current note
				ArrayList streamChanges = new ArrayList();

				// On entry to each pass the cursor sits on the first row of a note's group. For
				// example, rows for notes (4,2),(4,7),(9,3) make two passes: one for note 4 with
				// two changes, one for note 9 with one.
				while(true) {
					long noteId = cursor.getLong(noteIndex);
					String changedNoteId = cursor.getString(noteApiIdIndex);
					String changedNoteModifiedAt = cursor.getString(noteModifiedIndex);
					changedNote.reset();
					changedNote.localId = noteId;
					changedNote.apiId = changedNoteId;
					changedNote.serverModifiedAt = changedNoteModifiedAt;
					changedNote.type = "note";

					streamChanges.clear();

					// Advances until the note ID changes or the rows run out, so afterwards the
					// cursor is either on the next group's first row or past the last row.
					while(cursor.isAfterLast() == false && cursor.getLong(noteIndex) == changedNote.localId) {
						long changeStreamId = cursor.getLong(streamIndex);
						// Local stream ID 1 is always sent as "default", the same rule loadStream
						// uses.
						String changeStreamApiId = (changeStreamId == 1) ? "default" : cursor.getString(streamApiIdIndex);
						int changePendingOp = cursor.getInt(pendingOpIndex);

						// The note's API ID, the stream API ID, the local stream ID and the
						// pending op are captured here, so the cursor can move on before any
						// server call is made.
						streamChanges.add(new SyncMapping(this, changedNote.apiId, changeStreamApiId, changeStreamId, changePendingOp));
						cursor.moveToNext();
					}
	
					// now apply all the changes for this note
					for(SyncMapping change : (ArrayList<SyncMapping>)streamChanges) {
						logDebug(change.toString());
						int result;

						// Action 1 adds the note to the stream. On success the note's
						// serverModifiedAt is stored and the mapping flag cleared. On a conflict
						// the flag stays set, so the add is retried. On status 9 the local mapping
						// is deleted instead.
						if (change.action == 1) {
							// post change to server
							result = this.apiClient.updateStreamObject(changedNote, change.stream);
							if (result == 1) {
								// bump note sync timestamp
								values.clear();
								values.put("server_modified_at", changedNote.serverModifiedAt);
								updateObjectRow(changedNote, values);

								// change sync flag in table
								clearStreamMappingPending(noteId, change.timestamp);
							} else if (result == 13) {
								logDebug("non-fatal object add to stream conflict: " + changedNote.localId);
							} else if (result == 9) {
								logError("adding object to a stream [" + noteId + ", " + change.timestamp + "] without sufficient permission; removing mapping");

								// The path appends change.timestamp and then the local note ID.
								// syncObjectStreams builds its mapping delete path the same way,
								// with the stream part first and then the note.
								Uri uri = ContentUris.withAppendedId(ContentUris.withAppendedId(NoteStreamsContract.NOTE_STREAMS_SILENT_URI, change.timestamp), noteId);
								this.context.getContentResolver().delete(uri, null, null);
							} else {
								logError("add object to stream [" + noteId + ", " + change.timestamp + "] failed: " +
										LorreBexApiClient.describeError(result));
							}
						} else if (change.action == 2) {
							// Action 2 removes the note from the stream. Status 1 and status 9
							// both count as done, so the server time is stored and the pending
							// flag cleared.
							result = this.apiClient.removeObjectFromStream(changedNote, change.stream);
							if (result == 1 ||
								result == 9) {
									// bump note sync timestamp
									values.clear();
									values.put("server_modified_at", changedNote.serverModifiedAt);
									updateObjectRow(changedNote, values);

									// clear the pending flag
									clearStreamMappingPending(noteId, change.timestamp);
							} else if (result == 13) {
								// don't report this as an error
								logDebug("non-fatal object delete from stream conflict: " + changedNote.localId);

								// server wins conflict, so do nothing
							}
							else if (result == 9) {
								logError("delete object from stream [" + noteId + ", " + change.timestamp + "] without sufficient permission");

								// clear the pending flag so the mapping isn't retried
								clearStreamMappingPending(noteId, change.timestamp);
							} else {
								logError("delete object from stream [" + noteId + ", " + change.timestamp + "] failed: " +
										LorreBexApiClient.describeError(result));
							}
						} else {
							// Any other action is logged and its flag cleared, so the same row
							// does not come back on every sync.
							logError("unhandled sync flag in object/stream mapping [" + noteId + ", " +
									change.timestamp + "]: " + change.action);

							// clear the pending flag for unknown operations
							clearStreamMappingPending(noteId, change.timestamp);
						}
					}
					
					// Ends once the last group is handled. Otherwise the next pass starts with the
					// cursor already on the next group's first row, so no moveToNext is needed
					// here.
					if (cursor.isAfterLast()) {
						break;
					}
				}
			}			

			// The cursor is closed only when the query returned one.
			cursor.close();
		}
	}

	/**
	 * Sends edits and deletes for comments (rows with a parent) that already have a server ID.
	 * Each row first looks up its parent note's nodeid. Rows whose parent is missing or not yet on
	 * the server are skipped and keep their pending op for a later sync.
	 */
	private void pushCommentUpdates() {
		// get local changes for child objects
		Cursor cursor = this.context.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI,
				objectColumns,	// columns
				"parent_id != -1 AND " + // pushed comments only
					"nodeid != \"-1\" AND " + // only pushed already
					"api_pending_op != 0", // local changes only
				null, // selectionArgs
				null);	// sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("updating/deleting " + cursor.getCount() + " local comment objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("nodeid");
				int parentNoteIdIndex = cursor.getColumnIndex("parent_id");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("timestamp");
				int textIndex = cursor.getColumnIndex("text");
				int pendingOpIndex = cursor.getColumnIndex("api_pending_op");

				CatchObject objNote = new CatchObject();
				ContentValues values = new ContentValues();

				// The loop ends with moveToNext at the bottom, so skipped rows still advance the
				// cursor.
				while(true) {
					long parentNoteId = cursor.getLong(parentNoteIdIndex);
					// look up the parent's API ID
					String parentApiId = null;
					// One query per comment reads only the parent's nodeid.
					Uri uri = ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId);
					Cursor parentCursor = this.context.getContentResolver().query(uri, new String [] { "nodeid" }, null, null, null);
					if (parentCursor != null) {
						if (parentCursor.moveToFirst()) {
							int nodeIndex = parentCursor.getColumnIndex("nodeid");
							parentApiId = parentCursor.getString(nodeIndex);
						}
						parentCursor.close();
					}

					// Both a missing parent (null) and an unsent parent ("-1") skip this comment.
					if (parentApiId != null && !"-1".equals(parentApiId)) {
						objNote.reset();
						objNote.localId = cursor.getLong(idIndex);
						objNote.apiId = cursor.getString(nodeIdIndex);
						objNote.serverModifiedAt = cursor.getString(modifiedAtIndex);
						objNote.type = "comment";
	
						int pendingOp = cursor.getInt(pendingOpIndex);
						int status;
	
						if (pendingOp == 1) {
							objNote.createdAt = cursor.getLong(createdAtIndex);
							objNote.modifiedAt = cursor.getLong(modifiedIndex);
							objNote.parentApiId = parentApiId;
							objNote.text = cursor.getString(textIndex);

							// Always true, since type was just set to the "comment" literal.
							if (objNote.type == "comment") {
								Uri tagsUri = ContentUris.withAppendedId(TagsContract.TAGS_FOR_NOTE_URI, objNote.localId);
								Cursor tagsCursor = this.context.getContentResolver().query(tagsUri,
										NotePadProvider.tagProjection, null, null, null);
								if (tagsCursor != null) {
									if (tagsCursor.moveToFirst()) {
										int tagIndex = tagsCursor.getColumnIndex("tag");
										do {
											objNote.addTag(tagsCursor.getString(tagIndex));
										} while(tagsCursor.moveToNext());
									}

									tagsCursor.close();
								}
							}

							// An edit sends the parent's API ID along with the text and tags.
							// Success stores the server time and clears the pending op.
							status = this.apiClient.syncObject(objNote);
							if (status == 1) {
								values.clear();
								values.put("server_modified_at", objNote.serverModifiedAt);
								values.put("api_pending_op", 0);

								updateObjectRow(objNote, values);
							}
							else if (status == 13) {
								// On a conflict the comment becomes an unsent add again.
								// pushNewComments runs right after this step, so it is re-created
								// in the same sync if its parent has an API ID.
								values.clear();
								values.put("nodeid", "-1");
								values.put("server_modified_at", 0);
								values.put("api_pending_op", 1);
								updateObjectRow(objNote, values);

								// don't report this as an error
								logDebug("non-fatal comment edit conflict: " + objNote.localId);
							}
							else {
								logError("editing comment \"" + objNote.localId + "\" failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
						else {
							// Status 1 and status 9 both remove the comment locally. Other results
							// leave it pending.
							status = this.apiClient.deleteObject(objNote);
							if (status == 1 ||
								status == 9) {
								deleteLocalObject(objNote);
							} else if (status == 13) {
								// server wins in a conflict, so do nothing
								logDebug("non-fatal comment deletion conflict: " + objNote.localId);
							} else {
								logError("deleting comment \"" + objNote.localId + "\" failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
					}

					if (!cursor.moveToNext()) {
						break;
					}
				}
			}

			cursor.close();
		}
	}

	/**
	 * Uploads comments that have no server ID yet and pending op 1, once their parent note has
	 * one. The comment is created in the parent note's stream.
	 */
	private void pushNewComments() {
		// get local changes for child objects
		Cursor cursor = this.context.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI,
				objectColumns,	// columns
				"parent_id != -1 AND " + // child only
					"nodeid == \"-1\" AND " + // un-pushed data only
					"api_pending_op == 1", // add operations only
				null, // selectionArgs
				null);	// sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("adding " + cursor.getCount() + " local comment objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("nodeid");
				int parentNoteIdIndex = cursor.getColumnIndex("parent_id");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("timestamp");
				int textIndex = cursor.getColumnIndex("text");

				// Reused for every row and cleared with reset().
				CatchObject objNote = new CatchObject();

				do {
					long parentNoteId = cursor.getLong(parentNoteIdIndex);
					// look up the parent's API ID
					String parentApiId = null;
					Uri uri = ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId);
					Cursor parentCursor = this.context.getContentResolver().query(uri, new String [] { "nodeid" }, null, null, null);
					if (parentCursor != null) {
						if (parentCursor.moveToFirst()) {
							int nodeIndex = parentCursor.getColumnIndex("nodeid");
							parentApiId = parentCursor.getString(nodeIndex);
						}
						parentCursor.close();
					}

					// Comments whose parent is missing or unsent are left pending and are picked
					// up again on a later sync.
					if (parentApiId != null && !"-1".equals(parentApiId)) {
						objNote.reset();
						objNote.localId = cursor.getLong(idIndex);
						objNote.apiId = cursor.getString(nodeIdIndex);
						objNote.serverModifiedAt = cursor.getString(modifiedAtIndex);
						objNote.type = "comment";

						objNote.createdAt = cursor.getLong(createdAtIndex);
						objNote.modifiedAt = cursor.getLong(modifiedIndex);
						objNote.parentId = parentNoteId;
						objNote.parentApiId = parentApiId;
						objNote.text = cursor.getString(textIndex);

						// Always true, since type is assigned the "comment" literal above.
						if (objNote.type == "comment") {
							// add any tags
							Uri tagsUri = ContentUris.withAppendedId(TagsContract.TAGS_FOR_NOTE_URI, objNote.localId);
							Cursor tagsCursor = this.context.getContentResolver().query(tagsUri,
									NotePadProvider.tagProjection, null, null, null);
							if (tagsCursor != null) {
								if (tagsCursor.moveToFirst()) {
									int tagIndex = tagsCursor.getColumnIndex("tag");
									do {
										objNote.addTag(tagsCursor.getString(tagIndex));
									} while(tagsCursor.moveToNext());
								}

								tagsCursor.close();
							}
						}

						// The stream comes from the parent note, not the comment. It is never null
						// and never "-1", falling back to "sync".
						CatchStream objStream = findStreamForNote(parentNoteId);
						if (objStream != null && !"-1".equals(objStream.apiId)) {
							// attempt to upload the object to the server
							int status = this.apiClient.createObject(objNote, objStream.apiId);
							// No mapping flag is cleared for comments. Only top-level notes clear
							// one.
							if (status == 1) {
								updateLocalObject(objNote);
							}
							else {
								// report error
								logError("creating comment (" + objNote.localId + ") failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
					}

					if (!cursor.moveToNext()) {
						break;
					}
				} while(true);
			}

			cursor.close();
		}
	}

	/**
	 * Sends checkitem edits and deletes, the same way comments are handled, but against the
	 * checkitems table. That table's URI is used without a show-deleted variant, and the server ID
	 * lives in api_id.
	 */
	private void pushCheckitemUpdates() {
		// get local changes for checkitem objects
		Cursor cursor = this.context.getContentResolver().query(CheckItemsContract.CHECKITEMS_URI,
				checkitemColumns, // columns
				"parent_id != -1 AND " + // child checkitems only
					"api_id != \"-1\" AND " +
					"api_pending_op != 0", // local changes only
				null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("updating/deleting " + cursor.getCount() + " local checkitem objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("api_id");
				int parentNoteIdIndex = cursor.getColumnIndex("parent_id");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("modified");
				int textIndex = cursor.getColumnIndex("text");
				int checkedIndex = cursor.getColumnIndex("checked");
				int positionIndex = cursor.getColumnIndex("position");
				int pendingOpIndex = cursor.getColumnIndex("api_pending_op");

				CatchObject objCheckItem = new CatchObject();
				ContentValues values = new ContentValues();

				// moveToNext sits at the bottom of the loop, so rows skipped for an unsent parent
				// still advance.
				while(true) {
					long parentNoteId = cursor.getLong(parentNoteIdIndex);
					// look up the parent's API ID
					String parentApiId = null;
					Uri uri = ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId);
					Cursor parentCursor = this.context.getContentResolver().query(uri, new String [] { "nodeid" }, null, null, null);
					if (parentCursor != null) {
						if (parentCursor.moveToFirst()) {
							int nodeIndex = parentCursor.getColumnIndex("nodeid");
							parentApiId = parentCursor.getString(nodeIndex);
						}
						parentCursor.close();
					}

					// Checkitems whose parent note is missing or unsent stay pending until a later
					// sync.
					if (parentApiId != null && !"-1".equals(parentApiId)) {
						objCheckItem.reset();
						objCheckItem.localId = cursor.getLong(idIndex);
						objCheckItem.apiId = cursor.getString(nodeIdIndex);
						objCheckItem.serverModifiedAt = cursor.getString(modifiedAtIndex);
						objCheckItem.type = "checkitem";

						int pendingOp = cursor.getInt(pendingOpIndex);
						int status;

						if (pendingOp == 1) {
							objCheckItem.createdAt = cursor.getLong(createdAtIndex);
							objCheckItem.modifiedAt = cursor.getLong(modifiedIndex);
							objCheckItem.parentApiId = parentApiId;
							objCheckItem.text = cursor.getString(textIndex);
							// Any non-zero stored value sends checked=true. Position is sent as a
							// long.
							objCheckItem.checked = (cursor.getInt(checkedIndex) != 0);
							objCheckItem.position = cursor.getLong(positionIndex);

							status = this.apiClient.syncObject(objCheckItem);
							if (status == 1) {
								values.clear();
								values.put("server_modified_at", objCheckItem.serverModifiedAt);
								values.put("api_pending_op", 0);

								updateObjectRow(objCheckItem, values);
							}
							else if (status == 13) {
								// On a conflict api_id is reset to "-1" with pending op 1.
								// pushNewCheckitems runs next in performSync and re-creates the
								// checkitem in this same run.
								values.clear();
								values.put("api_id", "-1");
								values.put("server_modified_at", 0);
								values.put("api_pending_op", 1);
								updateObjectRow(objCheckItem, values);

								// don't report this as an error
								logDebug("non-fatal checkitem edit conflict: " + objCheckItem.localId);
							}
							else {
								logError("editing checkitem \"" + objCheckItem.localId + "\" failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
						else {
							// Status 1 and status 9 both remove the local checkitem. On a conflict
							// it stays pending.
							status = this.apiClient.deleteObject(objCheckItem);
							if (status == 1 ||
								status == 9) {
								deleteLocalObject(objCheckItem);
							} else if (status == 13) {
								// server wins conflict, so do nothing
								logDebug("non-fatal checkitem deletion conflict: " + objCheckItem.localId);
							} else {
								logError("deleting checkitem \"" + objCheckItem.localId + "\" failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
					}

					if (!cursor.moveToNext()) {
						break;
					}
				}
			}

			cursor.close();
		}
	}

	/**
	 * Uploads checkitems with no server ID and pending op 1, once the parent note has one, into
	 * the parent's stream, which falls back to "sync".
	 */
	private void pushNewCheckitems() {
		// get local changes for checkitem objects
		Cursor cursor = this.context.getContentResolver().query(CheckItemsContract.CHECKITEMS_URI,
				checkitemColumns, // columns
				"parent_id != -1 AND " + // child checkitems only
					"api_id == \"-1\" AND " +
					"api_pending_op == 1",
				null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("adding " + cursor.getCount() + " local checkitem objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int nodeIdIndex = cursor.getColumnIndex("api_id");
				int parentNoteIdIndex = cursor.getColumnIndex("parent_id");
				int modifiedAtIndex = cursor.getColumnIndex("server_modified_at");
				int createdAtIndex = cursor.getColumnIndex("created");
				int modifiedIndex = cursor.getColumnIndex("modified");
				int textIndex = cursor.getColumnIndex("text");
				int checkedIndex = cursor.getColumnIndex("checked");
				int positionIndex = cursor.getColumnIndex("position");

				CatchObject objCheckItem = new CatchObject();

				do {
					long parentNoteId = cursor.getLong(parentNoteIdIndex);
					// look up the parent's API ID
					String parentApiId = null;
					Uri uri = ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId);
					Cursor parentCursor = this.context.getContentResolver().query(uri, new String [] { "nodeid" }, null, null, null);
					if (parentCursor != null) {
						if (parentCursor.moveToFirst()) {
							int nodeIndex = parentCursor.getColumnIndex("nodeid");
							parentApiId = parentCursor.getString(nodeIndex);
						}
						parentCursor.close();
					}

					// A missing or unsent parent leaves the checkitem pending for later.
					if (parentApiId != null && !"-1".equals(parentApiId)) {
						objCheckItem.reset();
						objCheckItem.localId = cursor.getLong(idIndex);
						objCheckItem.apiId = cursor.getString(nodeIdIndex);
						objCheckItem.serverModifiedAt = cursor.getString(modifiedAtIndex);
						objCheckItem.type = "checkitem";

						objCheckItem.createdAt = cursor.getLong(createdAtIndex);
						objCheckItem.modifiedAt = cursor.getLong(modifiedIndex);
						objCheckItem.parentId = parentNoteId;
						objCheckItem.parentApiId = parentApiId;
						objCheckItem.text = cursor.getString(textIndex);
						objCheckItem.checked = (cursor.getInt(checkedIndex) != 0);
						objCheckItem.position = cursor.getLong(positionIndex);

						// Uses the parent note's stream, like comments do.
						CatchStream objStream = findStreamForNote(parentNoteId);
						if (objStream != null && !"-1".equals(objStream.apiId)) {
							// attempt to upload the object to the server
							int status = this.apiClient.createObject(objCheckItem, objStream.apiId);
							if (status == 1) {
								updateLocalObject(objCheckItem);
							}
							else {
								// report error
								logError("creating checkitem (" + objCheckItem.localId + ") failed: " +
										LorreBexApiClient.describeError(status));
							}
						}
					}

					if (!cursor.moveToNext()) {
						break;
					}
				} while(true);
			}

			cursor.close();
		}
	}

	/**
	 * Handles media rows that already have a server ID and a pending op. The owner note comes from
	 * the media-to-parent lookup. Rows whose owner is missing or unsent are skipped. Rows with an
	 * empty original filename are collected and deleted once the loop ends.
	 */
	private void pushMediaUpdates() {
		// get local changes for media objects
		Cursor cursor = this.context.getContentResolver().query(MediaContract.MEDIA_URI,
				mediaColumns,	// columns
				"media_api_id != \"-1\" AND " +
					"media_pending_op != 0",
				null, null);	// sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("updating/deleting " + cursor.getCount() + " local media objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int apiIdIndex = cursor.getColumnIndex("media_api_id");
				int modifiedAtIndex = cursor.getColumnIndex("media_server_modified_at");
				int mediaTypeIndex = cursor.getColumnIndex("media_mime_type");
				int filenameIndex = cursor.getColumnIndex("media_original");
				int pendingOpIndex = cursor.getColumnIndex("media_pending_op");
				int voiceHintIndex = cursor.getColumnIndex("voice_hint");

				// Stays null until the first row needs purging, so a pass with nothing to purge
				// never allocates a list.
				List<Long> deletions = null;
				CatchObject objMedia = new CatchObject();

				do {
					long mediaId = cursor.getLong(idIndex);
					String filename = cursor.getString(filenameIndex);

					// loadObject takes a media ID and returns the parent note's local ID and
					// nodeid, or null when the media has no parent note.
					CatchObject owner = getObjectById(mediaId);
					if (owner != null && !"-1".equals(owner.apiId)) {
						// An empty original path marks the row for purging. It is deleted only
						// after the cursor has been read to the end.
						if (filename == null || filename.length() == 0) {
							logDebug("pending media file for note ID " + owner.apiId + " has empty filename");
							
							// remember to purge these at the end
							if (deletions == null) {
								deletions = new ArrayList<Long>();
							}
							deletions.add(mediaId);
						}
						else {
							CatchStream objStream = findStreamForNote(owner.localId);
							if (objStream != null && !"-1".equals(objStream.apiId)) {
								String inMimeType = cursor.getString(mediaTypeIndex);

								objMedia.reset();
								objMedia.localId = mediaId;
								objMedia.apiId = cursor.getString(apiIdIndex);
								objMedia.serverModifiedAt = cursor.getString(modifiedAtIndex);
								// The object type comes from the MIME type plus the voice-hint
								// flag, and updateObjectRow and deleteLocalObject then route by
								// that type.
								objMedia.type = CatchObject.typeForMimeType(inMimeType,
										cursor.getInt(voiceHintIndex) != 0);

								int pendingOp = cursor.getInt(pendingOpIndex);
								if (pendingOp == 1) {
									logDebug("trying to sync media edit: " + objMedia.localId);
								}
								else {
									// Status 1 and status 9 remove the local media row. On a
									// conflict or any other error the row stays pending.
									int status = this.apiClient.deleteObject(objMedia);
									if (status == 1 ||
										status == 9) {
										deleteLocalObject(objMedia);
									} else if (status == 13) {
										// server wins conflict, so do nothing
										logDebug("non-fatal media deletion conflict: " + objMedia.localId);
									} else {
										logError("deleting media \"" + objMedia.localId + "\" failed: " +
												LorreBexApiClient.describeError(status));
									}
								}
							}
						}
					}	
				} while(cursor.moveToNext());

				// purge obsolete media rows
				if (deletions != null) {
					// Purged rows are removed with the silent media URI, without any server call.
					for(long id : deletions) {
						deleteMediaRow(id);
					}
				}
			}

			cursor.close();
		}
	}

	/**
	 * Uploads new media files whose owner note has a server ID. A present, non-empty file is sent
	 * with createObject. A row with no original path, or whose file is known to be missing, is
	 * purged. A file that cannot be checked right now is left pending for a later sync.
	 */
	private void pushNewMedia() {
		// get local changes for media objects
		Cursor cursor = this.context.getContentResolver().query(MediaContract.MEDIA_URI,
				mediaColumns,	// columns
				"media_api_id == \"-1\" AND " +
					"media_pending_op == 1",
				null, null);	// sort order

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				logDebug("adding " + cursor.getCount() + " local media objects to the server");

				int idIndex = cursor.getColumnIndex("_id");
				int apiIdIndex = cursor.getColumnIndex("media_api_id");
				int modifiedAtIndex = cursor.getColumnIndex("media_server_modified_at");
				int mediaTypeIndex = cursor.getColumnIndex("media_mime_type");
				int createdAtIndex = cursor.getColumnIndex("media_created_at");
				int filenameIndex = cursor.getColumnIndex("media_original");
				int onDiskIndex = cursor.getColumnIndex("filename");
				int voiceHintIndex = cursor.getColumnIndex("voice_hint");

				// Collects IDs to purge after the loop, the same as in pushMediaUpdates.
				List<Long> deletions = null;
				CatchObject objMedia = new CatchObject();

				do {
					long mediaId = cursor.getLong(idIndex);
					String filename = cursor.getString(filenameIndex);

					// Owner lookup by media ID. Media with no parent note or an unsent parent
					// stays pending.
					CatchObject owner = getObjectById(mediaId);
					if (owner != null && !"-1".equals(owner.apiId)) {
						if (filename == null || filename.length() == 0) {
							logDebug("pending media file for note ID " + owner.apiId + " has empty filename");
							
							// remember to purge these at the end
							if (deletions == null) {
								deletions = new ArrayList<Long>();
							}
							deletions.add(mediaId);
						}
						else {
							CatchStream objStream = findStreamForNote(owner.localId);
							if (objStream != null && !"-1".equals(objStream.apiId)) {
								String inMimeType = cursor.getString(mediaTypeIndex);
								// A non-zero voice hint also adds the "catch:voicehint" annotation
								// below.
								boolean inVoiceHint = cursor.getInt(voiceHintIndex) != 0;

								objMedia.reset();
								objMedia.localId = mediaId;
								objMedia.apiId = cursor.getString(apiIdIndex);
								objMedia.serverModifiedAt = cursor.getString(modifiedAtIndex);
								objMedia.type = CatchObject.typeForMimeType(inMimeType, inVoiceHint);
								objMedia.createdAt = cursor.getLong(createdAtIndex);
								objMedia.parentApiId = owner.apiId;
								// The upload reads the file at the original path. The on-disk name
								// goes into filename separately.
								objMedia.data = new File(filename);
								objMedia.contentType = inMimeType;
								objMedia.filename = cursor.getString(onDiskIndex);

								if (inVoiceHint) {
									try {
										objMedia.putAnnotation("catch:voicehint", true);
									}
									catch(JSONException e) {
										logException("json exception while getting content values for " + objMedia.localId, e);
									}
								}

								// Only a file that exists with non-zero length is uploaded.
								// Anything else goes to isMissingFile to choose between purge and
								// deferral.
								if (objMedia.data.exists() && objMedia.data.length() > 0) {
									// attempt to upload the object to the server
									int status = this.apiClient.createObject(objMedia, objStream.apiId);
									if (status == 1) {
										// Marks that at least one upload succeeded in this
										// adapter's lifetime. The flag is never reset here.
										this.mediaUploaded = true;

										updateLocalObject(objMedia);
									}
									else if (10 == status) {
										// flag the failure for callers
										logError("unable to upload new media to server: over quota");

										// Status 10 is reported by the log text as over quota. The
										// row stays pending, so the upload is tried again next
										// sync.
										this.quotaExceeded = true;
									}
									else if (12 == status) {
										// flag the failure for callers
										logError("unable to upload new media to server:\n\tmedia type for file \"" +
												filename + "\" (" + objMedia.contentType + ") not allowed");
										// Status 12 means the server rejected the media type. The
										// row stays pending.
										this.mediaTypeRejected = true;
									}
									else if (19 == status) {
										// Status 19 logs the file size next to the account's
										// per-object upload limit, both formatted for display. The
										// row stays pending.
										logError("unable to upload new media to server:\n\tmedia size for file \"" +
												filename + "\" (" +
												Formatter.formatShortFileSize(this.context, objMedia.data.length()) +
												")\n\texceeds limit for an individual media object (" +
												Formatter.formatShortFileSize(this.context, this.appState.uploadSize) +
												")");
									}
									else {
										// report error
										logError("creating media object (id=" + objMedia.localId +
												", file=" + objMedia.data.getName() + " type=" +
												inMimeType + ") failed: " + LorreBexApiClient.describeError(status));
									}
								}
								else if (isMissingFile(filename)) {
									// isMissingFile returns true only when the file can be
									// checked, meaning it is outside external storage or external
									// storage is mounted, and the file is absent or empty. For
									// example, a file under external storage while the card is
									// unmounted returns false and falls to the deferral branch.
									logDebug("pending media file for note ID " + owner.apiId + " has empty filename");
									
									// remember to purge these at the end
									if (deletions == null) {
										deletions = new ArrayList<Long>();
									}
									deletions.add(mediaId);
								}
								else {
									// The row keeps pending op 1 and API ID "-1", so the next sync
									// tries the upload again.
									logDebug("deferring media file upload for note ID " + owner.apiId + ": file not available now");
								}
							}
						}
					}	
				} while(cursor.moveToNext());

				// purge obsolete media rows
				if (deletions != null) {
					for(long id : deletions) {
						deleteMediaRow(id);
					}
				}
			}

			cursor.close();
		}
	}

	/**
	 * Removes only the interrupted-sync keys and leaves last_stream_sync_v3 in place, so the next
	 * object pull starts again from the old marker.
	 */
	private void clearSyncProgress() {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.remove("current_sync_next_sma_v3");
		editor.remove("current_sync_offset_v3");
		editor.remove("current_sync_code_yellow_v3");
		PreferenceUtils.commitEditor(editor);
	}

	/**
	 * Stores the new marker and drops every resume key in one commit, so an interrupted pull is
	 * never resumed against a marker that no longer matches it.
	 */
	private void saveStreamMarker(String lastGTE) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.remove("current_sync_next_sma_v3");
		editor.remove("current_sync_offset_v3");
		editor.remove("current_sync_code_yellow_v3");
		editor.putString("last_stream_sync_v3", lastGTE);
		PreferenceUtils.commitEditor(editor);
	}

	/**
	 * Written before each page fetch, so a crash resumes at the page that was being processed.
	 */
	private void saveSyncOffset(int offset) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putInt("current_sync_offset_v3", offset);
		PreferenceUtils.commitEditor(editor);
	}

	/**
	 * Records the resume offset and the server's next marker together, so an interrupted pull can
	 * rebuild both.
	 */
	private void saveSyncResume(int offset, String nextGTE) {
		SharedPreferences.Editor editor = this.preferences.edit();
		
		editor.putInt("current_sync_offset_v3", offset);
		editor.putString("current_sync_next_sma_v3", nextGTE);

		PreferenceUtils.commitEditor(editor);
	}

	/**
	 * Persisted, so a resumed pull still knows that an earlier page skipped a server change to
	 * keep a local pending edit.
	 */
	private void markCodeYellow() {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("current_sync_code_yellow_v3", true);
		PreferenceUtils.commitEditor(editor);
	}

	/**
	 * Runs only while the push_stream_positions_v3 preference is true. It sends the API IDs of all
	 * local streams, ordered by position, then user flag, then creation time, and clears the
	 * preference only after the server accepts the order.
	 */
	private void pushStreamPositions() {
		if (this.preferences.getBoolean("push_stream_positions_v3", false)) {
			Cursor cursor = this.context.getContentResolver().query(StreamsContract.STREAMS_URI,
					new String[] { "stream_api_id" }, null, null, "streams.stream_position ASC, streams.stream_is_user ASC, streams.stream_created_at ASC");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					logDebug("syncing stream position changes");
					ArrayList streamIds = new ArrayList(cursor.getCount());

					do {
						// Index 0 is safe to use because stream_api_id is the only projected
						// column.
						streamIds.add(cursor.getString(0));
					} while(cursor.moveToNext());

					// sync api
					int status = this.apiClient.updateStreamPositions(streamIds);
					if (status == 1) {
						PreferenceUtils.putBooleanPreference(this.preferences, "push_stream_positions_v3", false);
					}
					else {
						logError("failed to set stream positions on the server (" +
								LorreBexApiClient.describeError(status) + ")");
					}
				}

				cursor.close();
			}
		}
	}

	/**
	 * Returns the server's new marker, or null if any fetch fails. Only the first call
	 * passes a builder to receive that marker; later pages pass null. Paging goes by offset until
	 * a page is empty or a fetch fails.
	 */
	private String syncStreamChanges(StringBuffer gte) {
		logDebug("syncing stream changes");
		// The string form is kept for the fetches, while the buffer itself is only touched if the
		// marker is rewound.
		String lastServerModifiedGTE = (gte != null) ? gte.toString() : null;
		StringBuilder nextServerModifiedGTE = new StringBuilder();

		List<CatchStream> streams = new ArrayList<CatchStream>();
		// get any streams changed since last time
		int status = this.apiClient.getStreams(null, true, lastServerModifiedGTE, nextServerModifiedGTE, 0, -1, streams);
		String lastReturnedModifiedGTE = null;

		if (status != 1) {
			logError("failed to retrieve streams from the server (" +
					LorreBexApiClient.describeError(status) + ")");
			return null;
		}

		// With no changes the server's next marker is returned straight away and no local rows are
		// touched.
		if (streams.size() == 0) {
			logDebug("no stream changes from the server");

			// return the server's updated last-sync-time
			return nextServerModifiedGTE.toString();
		}

		int offset = 0;

		do {
			logDebug("syncing " + streams.size() + " streams from the server");

			// sync all the changes in this batch of changes to our local database
			for(CatchStream stream : streams) {
				// Streams deleted on the server are removed locally by API ID, whether or not a
				// local row exists.
				if (stream.isServerDeleted()) {
					deleteStreamByApiId(stream);
				}
				else {
					// check for existing match
					String oldModifiedTime = queryStreamServerModified(stream);
					// A null here means no local row with this API ID exists yet. A row whose
					// stored modified time is null also reads as null and takes the insert branch.
					if (oldModifiedTime != null) {
						// a locally pending delete may pull the stream $gte back to its creation time
						if (isStreamDeletePending(stream) == true) {
							// When a local delete is still pending, the earliest such creation
							// time is remembered, so the marker can be pulled back to it.
							String createdAt = stream.serverCreatedAt;
							if (createdAt != null &&
								(lastReturnedModifiedGTE == null || createdAt.compareTo(lastReturnedModifiedGTE) < 0)) {
								lastReturnedModifiedGTE = createdAt;
							}
						}

						// A stream is rewritten only when its server modified time differs from
						// the local copy.
						if (!oldModifiedTime.equals(stream.serverModifiedAt)) {
							updateStreamByApiId(stream);
						}
					} else {
						// insertLocalStream returns a creation time only for streams owned by
						// another user. The smallest one seen is tracked, so the marker can rewind
						// to include objects created in them.
						String createdAt = insertLocalStream(stream);
						if (createdAt != null &&
							(lastReturnedModifiedGTE == null || createdAt.compareTo(lastReturnedModifiedGTE) < 0)) {
							lastReturnedModifiedGTE = createdAt;
						}
					}
				}
			} // of local db sync
			
			offset += streams.size();
			streams.clear();
			// Later pages pass a null builder, so only the first page's next marker is kept.
			// Paging stops on an empty page or on any non-1 status.
			status = this.apiClient.getStreams(null, true, lastServerModifiedGTE, null, offset, -1, streams);
		} while(status == 1 && streams.size() > 0);

		// see if we need to change the GTE for stream sync
		if (lastReturnedModifiedGTE != null &&
			lastServerModifiedGTE != null && lastReturnedModifiedGTE.compareTo(lastServerModifiedGTE) < 0) {
			logDebug("adjusting sma$gte to " + lastReturnedModifiedGTE);
			// Rewriting the buffer in place passes the earlier marker back to performSync, which
			// hands it to syncObjectChanges.
			gte.replace(0, gte.length(), lastReturnedModifiedGTE);
			// Persisting through saveStreamMarker also drops any saved resume point for an
			// interrupted object pull.
			saveStreamMarker(lastReturnedModifiedGTE);
		}

		// A failure on a later page returns null after earlier pages were already applied locally,
		// and performSync then throws to skip the remaining pulls.
		if (status != 1) {
			logError("failed to retrieve streams from the server (" +
					LorreBexApiClient.describeError(status) + ")");
			return null;
		}

		return nextServerModifiedGTE.toString();
	}

	/**
	 * Copies server stream colors and positions onto matching local streams. It maps local streams
	 * by API ID, pages through every server stream, and writes only the columns that differ.
	 */
	private void syncSecondaryStreams() {
		logDebug("syncing secondary stream changes");
		HashMap<String, CatchStream> localSecondaryAttrs = new HashMap<String, CatchStream>();

		// query the local DB for annotations and positions by API ID
		Cursor cursor = this.context.getContentResolver().query(StreamsContract.STREAMS_URI,
				new String[] { "_id", "stream_api_id", "stream_annotations", "stream_position" },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int localIndex = cursor.getColumnIndex("_id");
				int apiIdIndex = cursor.getColumnIndex("stream_api_id");
				int annotationsIndex = cursor.getColumnIndex("stream_annotations");
				int positionIndex = cursor.getColumnIndex("stream_position");

				do {
					CatchStream stream = new CatchStream();
					stream.localId = cursor.getLong(localIndex);
					stream.apiId = cursor.getString(apiIdIndex);
					stream.setAnnotations(cursor.getString(annotationsIndex));
					stream.position = cursor.getInt(positionIndex);

					// Keyed by API ID. If several local rows share one, such as unsent "-1"
					// streams, only the last one read is kept.
					localSecondaryAttrs.put(stream.apiId, stream);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}


		// Zero when debug logging is off.
		long start = currentTimeOrZero();

		// query the server for all streams
		List<CatchStream> streams = new ArrayList<CatchStream>();
		// Every page sends the same fixed marker string "1" rather than the stored sync marker.
		int status = this.apiClient.getStreams(null, true, "1", null, 0, -1, streams);

		if (status != 1) {
			logError("failed to retrieve streams from the server (" +
					LorreBexApiClient.describeError(status) + ")");
			return;
		}

		if (streams.size() == 0) {
			logDebug("no streams retrieved from the server");
			return;
		}

		int offset = 0;
		CatchStream localStream;
		int annotationsUpdated = 0;
		int positionUpdated = 0;
		ContentValues values = new ContentValues();

		do {
			// plug in stream colors to our local db
			for(CatchStream stream : streams) {
				if ((localStream = localSecondaryAttrs.get(stream.apiId)) != null) {
					values.clear();

					// update annotations
					String localColor = localStream.getColor();
					String remoteColor = stream.getColor();

					// only change colors that are already set locally
					if (localColor != null && !localColor.equals(remoteColor)) {
						localStream.setColor(remoteColor);
						values.put("stream_annotations", localStream.annotations.toString());
						values.put("stream_color_code", stream.getColor());
						annotationsUpdated++;
					}

					// update position
					if (localStream.position != stream.position) {
						localStream.position = stream.position;
						values.put("stream_position", stream.position);
						positionUpdated++;
					}

					// The write uses the silent stream URI, and only when at least one column
					// changed.
					if (values.size() > 0) {
						Uri uri = ContentUris.withAppendedId(StreamsContract.STREAMS_SILENT_URI, localStream.localId);
						this.context.getContentResolver().update(uri, values, null, null);
					}
				}
			}

			// Paging stops on an empty page or on any failed fetch. Updates from earlier pages are
			// kept either way.
			offset += streams.size();
			streams.clear();
			status = this.apiClient.getStreams(null, true, "1", null, offset, -1, streams);
		} while(status == 1 && streams.size() > 0);

		long elapsed = currentTimeOrZero() - start;
		if (annotationsUpdated > 0 && positionUpdated > 0) {
			logDebug("updated " + annotationsUpdated + " stream " + ((annotationsUpdated > 1) ? "annotations" : "annotation") + " and " + positionUpdated + " stream " + ((positionUpdated > 1) ? "positions" : "position") + " in " + elapsed + "ms");
		} else if (annotationsUpdated > 0) {
			logDebug("updated " + annotationsUpdated + " stream " + ((annotationsUpdated > 1) ? "annotations" : "annotation") + " in " + elapsed + "ms");
		}
		if (positionUpdated > 0) {
			logDebug("updated " + positionUpdated + " stream " + ((positionUpdated > 1) ? "positions" : "position") + " in " + elapsed + "ms");
		} else {
			logDebug("no secondary stream changes");
		}
	}

	/**
	 * Pulls changed objects in pages of 100 through the pseudo-stream "sync". It inserts new
	 * objects, updates or deletes local copies, and reconciles stream mappings. Local objects with
	 * a pending edit are kept and mark the run code-yellow. The new marker is saved only when no
	 * such conflict happened.
	 */
	private void syncObjectChanges(String lastServerModifiedGTE, String nextServerModifiedGTE) {
		logDebug("syncing object changes");
		CatchStream syncStream = new CatchStream();
		syncStream.apiId = "sync";
		// When both markers exist the smaller string is used, otherwise the last one. For example,
		// last "T5" and next "T7" give "T5", last "T5" and next "T3" give "T3", and a null last
		// marker requests every object.
		syncStream.serverModifiedAt = ((lastServerModifiedGTE != null) && (nextServerModifiedGTE != null)) ?
				((nextServerModifiedGTE.compareTo(lastServerModifiedGTE) < 0) ? nextServerModifiedGTE : lastServerModifiedGTE) :
				lastServerModifiedGTE;
		// Objects whose parent note wasn't local when they arrived. They are retried after every
		// page has been processed.
		List<CatchObject> deferredAttributes = new ArrayList<CatchObject>();

		int firstServerOffset = 0;
		boolean codeYellow = false;

		// If a resume point exists, the saved next marker, code-yellow flag and offset replace the
		// values passed in. Otherwise a resume point at offset 0 with the new marker is saved
		// first.
		if (this.preferences.contains("current_sync_next_sma_v3")) {
			// pick up an interrupted sync
			nextServerModifiedGTE = this.preferences.getString("current_sync_next_sma_v3", nextServerModifiedGTE);
			codeYellow = this.preferences.getBoolean("current_sync_code_yellow_v3", false);
			firstServerOffset = this.preferences.getInt("current_sync_offset_v3", 0);
			logDebug("resuming interrupted sync at offset " + firstServerOffset + " with next $gte " +
					nextServerModifiedGTE + " and code-yellow status=" + codeYellow);
		}
		else {
			// persist a restart data point in case of interrupted sync
			saveSyncResume(0, nextServerModifiedGTE);
		}

		while(true) {
			long start = currentTimeOrZero();
			// Saved before every fetch, so if anything throws, the next sync restarts at this
			// page.
			saveSyncOffset(firstServerOffset);
			// Fills syncStream.objects with up to 100 objects from the current offset. The size
			// check further down relies on that page size.
			int status = this.apiClient.getStreamObjects(syncStream, null, false, null, true, null, firstServerOffset, 100, null);
			long elapsed = currentTimeOrZero() - start;

			// Returns without saving the marker or clearing progress, so the next sync resumes
			// from the saved offset.
			if (status != 1) {
				logError("failed to retrieve objects from the server (" +
						LorreBexApiClient.describeError(status) + ")");
				return;
			}

			if (syncStream.objects == null || syncStream.objects.size() == 0) {
				logDebug("no object changes from the server");
				break;
			}

			logDebug("received " + syncStream.objects.size() + " objects from the server in " + elapsed + "ms");
			start = currentTimeOrZero();

			for(CatchObject object : (ArrayList<CatchObject>)syncStream.objects) {
				// Matches by API ID. The returned copy holds the server's fields plus the local
				// row's ID, parent, pending op and stored server time.
				CatchObject mirrorObject = findExistingObject(object);

				if (object.isServerDeleted()) {
					// a local object with a pending edit is kept and the sync marked code-yellow
					if (mirrorObject != null) {
						// A server delete does not remove a local object with a pending edit.
						// Instead the run is marked code-yellow, so the marker isn't advanced.
						if (mirrorObject.pendingOp == 1) {
							markCodeYellow();
							codeYellow = true;
						}
						else {
							// Local objects with no pending edit, or only a pending delete, are
							// removed.
							deleteLocalObject(mirrorObject);
						}
					}
				}
				else {
					if (mirrorObject != null) {
						// don't overwrite a local object with a pending edit
						if (mirrorObject.pendingOp == 1) {
							// Server changes are not applied over a pending local edit, and the
							// run is marked code-yellow.
							markCodeYellow();
							codeYellow = true;
						}
						else {
							// check the modification times
							if (object.serverModifiedAt != null && !object.serverModifiedAt.equals(mirrorObject.serverModifiedAt)) {
								// The server's newer copy is written over the local row only when
								// the server time differs. Mappings are reconciled either way.
								mirrorObject.serverModifiedAt = object.serverModifiedAt;
								updateLocalObject(mirrorObject);
							}

							// sync its stream mappings
							syncObjectStreams(mirrorObject);
						}
					}
					else {
						// make sure we have a parent note
						if (object.parentApiId != null) {
							// A parent found locally gives the object its local parent ID.
							// Otherwise it is still inserted now and queued, so the parent can be
							// hooked up after all pages.
							CatchObject parent = getObjectByNodeId(object.parentApiId);
							if (parent != null) {
								// With a parent ID set, insertLocalObject attaches media and
								// checkitems straight to that note.
								object.parentId = parent.localId;
							}
							else {
								// retry after this pass
								deferredAttributes.add(object);
							}
						}

						// make-new-note case
						insertLocalObject(object);
	
						// sync its stream mappings
						syncObjectStreams(object);
					}
				}
			}

			// backlog stats
			elapsed = currentTimeOrZero() - start;
			// Cannot divide by zero: an empty page already broke out of the loop above.
			logDebug("processed " + syncStream.objects.size() + " objects in " + elapsed + "ms (" + (elapsed / syncStream.objects.size()) + "ms/obj)");

			// if we're not getting a full bite, we're caught up
			if (syncStream.objects.size() < 100) {
				// A short page means the server has nothing more. A full page of exactly 100 leads
				// to one more fetch, which may come back empty and end the loop there.
				break;
			}
			// else, pick off another batch

			// keep track of current position so we can resume sync-ing if
			// anything goes wrong
			firstServerOffset += syncStream.objects.size();
			// release memory once we process a block of objects
			syncStream.objects.clear();
		}

		// retry parent lookups for objects whose parent wasn't found during the pass
		for(CatchObject orphan : deferredAttributes) {
			// Looked up again now, since the parent may have arrived on a later page. Orphans
			// whose parent is still missing are left as they were inserted.
			CatchObject parent = getObjectByNodeId(orphan.parentApiId);
			if (parent != null) {
				// now hook up the proper parent
				orphan.parentId = parent.localId;
				updateLocalObject(orphan);
				if (orphan.isMedia()) {
					// Deferred media were inserted into the media pool with no parent link, so the
					// media-to-note link row is added here.
					insertMediaLink(orphan);
				}
				else if (orphan.isCheckItem()) {
					updateLocalObject(orphan);
				}
			}
		}

		// all sync'd
		if (!codeYellow) {
			// With no conflict the new marker is committed and the resume keys dropped. With a
			// conflict only the progress is cleared, so the old marker makes the next sync fetch
			// the skipped changes again.
			saveStreamMarker(nextServerModifiedGTE);
		}
		else {
			// clear saved progress
			clearSyncProgress();
		}
	}

	/**
	 * Fetches the server's recent activities, prunes old local ones, inserts new ones whose
	 * objects resolve locally, copies down server read flags, refreshes the notification when
	 * anything changed, and pushes local read flags to the server.
	 */
	private void syncRecentActivity() {
		logDebug("syncing recent activity");
		this.recentActivities.clear();
		long start = currentTimeOrZero();
		ArrayList<RecentActivity> results = new ArrayList<RecentActivity>();
		int status = this.apiClient.getRecentActivities(results);
		// Holds a clock reading, not a duration; the difference is taken in the log message.
		long getElapsed = currentTimeOrZero();

		if (status != 1) {
			logError("failed to retrieve activities from the server (" +
					LorreBexApiClient.describeError(status) + ")");
		}
		else {
			if (results.size() == 0) {
				logDebug("no activity changes from the server");
			}
			else {
				logDebug("received " + results.size() + " activities from the server in " +
					(getElapsed - start) + "ms");
			}

			// first, smoke old activities we have locally
			ContentResolver provider = this.context.getContentResolver();
			if (!results.isEmpty()) {
				start = currentTimeOrZero();
				// Every local activity older than the oldest result is deleted, except "upgrade"
				// messages.
				long latest = results.get(0).activityAt;
				for(RecentActivity result : results) {
					latest = Math.min(latest, result.activityAt);
				}
				// don't smoke upgrade messages
				int deletedRows = provider.delete(ActivitiesContract.ACTIVITIES_URI,
						"activity_at < ? AND type != \"upgrade\"",
						new String [] { Long.toString(latest) });
				long smokeElapsed = currentTimeOrZero();
				if (deletedRows > 0) {
					logDebug("deleted " + deletedRows + " old activities in " +
							(smokeElapsed - start) + "ms");
				}
			}

			// query the local database for existing activities
			Map existingActivities = queryExistingActivities();
			// A null map means the local query failed. In that case nothing is inserted or updated
			// and read flags are not pushed.
			if (existingActivities == null) {
				logError("error querying existing activities");
			}
			else {
				// upsert everything in our local cache
				ContentValues values = new ContentValues();
				start = currentTimeOrZero();
				int updatedCount = 0;
				int addedCount = 0;

				for(RecentActivity activity : results) {
					SyncRecord syncRecord = (SyncRecord)existingActivities.get(activity.apiId);
					// An unknown activity is inserted only if all its references resolve locally.
					// Otherwise it is skipped and considered again the next time the server
					// returns it.
					if (syncRecord == null) {
						if (resolveActivityReferences(activity)) {
							// only keep the newest upgrade message
							if (activity.type.equals("upgrade")) {
								provider.delete(ActivitiesContract.ACTIVITIES_URI,
										"type = \"upgrade\"",
										null);
							}

							// insert locally
							Uri uri = provider.insert(ActivitiesContract.ACTIVITIES_URI, activity.toContentValues());
							// The new row's ID is taken from the last path segment of the returned
							// URI.
							activity.rowId = Long.parseLong(uri.getLastPathSegment());
							addedCount++;

							// remember unread ones for the notification
							if (!activity.read) {
								// Only unread new activities go into the notification list.
								this.recentActivities.add(activity);
							}
						}
					}
					else {
						// update the local read flag if the server marks it read
						if (syncRecord.pending == false && activity.read != false) {
							values.clear();
							values.put("read", activity.read);
							Uri uri = ContentUris.withAppendedId(ActivitiesContract.ACTIVITIES_URI, syncRecord.id);
							provider.update(uri, values, null, null);
							updatedCount++;
						}
					}
				}

				long localizeElapsed = currentTimeOrZero();
				if (updatedCount > 0 && addedCount > 0) {
					logDebug("inserted " + addedCount + " new and updated " + updatedCount +
							" existing activities in " + (localizeElapsed - start) + "ms");
				} else if (updatedCount > 0) {
					logDebug("updated " + updatedCount + " existing activities in " +
							(localizeElapsed - start) + "ms");
				} else if (addedCount > 0) {
					logDebug("inserted " + addedCount + " new activities in " +
							(localizeElapsed - start) + "ms");
				}

				// The notification count and area are refreshed only when rows were added or
				// updated. The count is taken from the local table, not from this run's results.
				if (addedCount + updatedCount > 0) {
					// update current notification count
					int activeCount = RecentActivityFragment.countActivities(this.context);
					PreferenceUtils.putIntPreference(this.preferences, "num_activity_notifications",
							activeCount);
					// and update the app's notification area
					ActivityNotificationService.startNotification(this.context, activeCount,
							this.recentActivities);
				}

				// push pending read flags to the server
				markOldActivitiesRead();
			}
		}
	}

	/**
	 * Fills in the activity's local stream, note, comment, media or checkitem IDs from their API
	 * IDs. It returns false when a referenced stream, note, comment, media or checkitem row is
	 * missing, or when the stream or notes query itself fails. Types not listed here only have
	 * their stream resolved.
	 */
	private boolean resolveActivityReferences(RecentActivity activity) {
		if (activity.streamApiId != null) {
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_URI, activity.streamApiId);
			Cursor results = getContext().getContentResolver().query(uri, streamIdColumns, null, null, null);
			if (results == null) {
				// local error, give up trying to sync for now
				logError("error accessing spaces table");
				return false;
			}

			try {
				// Only the first matching row is used.
				if (results.moveToFirst()) {
					int index = results.getColumnIndex("_id");
					activity.streamId = results.getLong(index);
				} else {
					Log.w("CatchSync", "couldn't find stream for activity " + activity.streamApiId);
					return false;
				}
			} finally {
				results.close();
			}
		}

		// Note activities carry the note's nodeid in objectId.
		if (activity.type.equals("note")) {
			Uri uri = Uri.withAppendedPath(NotesContract.NOTES_NODEID_URI, activity.objectId);
			Cursor results = getContext().getContentResolver().query(uri, noteIdColumns, null, null, null);
			if (results == null) {
				// local error, give up trying to sync for now
				logError("error accessing notes table");
				return false;
			}

			try {
				if (results.moveToFirst()) {
					int index = results.getColumnIndex("_id");
					activity.noteId = results.getLong(index);
				} else {
					Log.w("CatchSync", "couldn't find note for activity " + activity.objectId);
					return false;
				}
			} finally {
				results.close();
			}
		} else if (activity.type.equals("comment")) {
			// A comment activity takes the note ID from the comment's parent_id and the comment ID
			// from its own _id.
			Uri uri = Uri.withAppendedPath(NotesContract.NOTES_NODEID_URI, activity.objectId);
			Cursor results = getContext().getContentResolver().query(uri, commentParentColumns, null, null, null);
			if (results == null) {
				// local error, give up trying to sync for now
				logError("error accessing notes table");
				return false;
			}

			try {
				if (results.moveToFirst()) {
					int pnooi = results.getColumnIndex("parent_id");
					activity.noteId = results.getLong(pnooi);
					// also save the local comment ID
					int ri = results.getColumnIndex("_id");
					activity.commentId = results.getLong(ri);
				} else {
					Log.w("CatchSync", "couldn't find comment for activity " + activity.objectId);
					return false;
				}
			} finally {
				results.close();
			}
		} else if (activity.type.equals("image") ||
				activity.type.equals("attachment") ||
				activity.type.equals("audio")) {
			String where = "media_api_id == ?";
			// The join with the owner gives the note that owns the media, which becomes noteId,
			// while the media row's _id becomes mediaId.
			Cursor results = getContext().getContentResolver().query(MediaContract.MEDIA_WITH_OWNER_URI, mediaOwnerColumns, where,
					new String[] { activity.objectId }, null);
			if (results == null) {
				// local error, give up trying to sync for now
				logError("error accessing media table");
			}
			else {
				try {
					if (results.moveToFirst()) {
						int index = results.getColumnIndex("media_owner_id");
						activity.noteId = results.getLong(index);
						index = results.getColumnIndex("_id");
						activity.mediaId = results.getLong(index);
					} else {
						Log.w("CatchSync", "couldn't find media item for activity " + activity.objectId);
						return false;
					}
				} finally {
					results.close();
				}
			}
		} else if (activity.type.equals("checkitem")) {
			// query by API ID
			Uri uri = Uri.withAppendedPath(CheckItemsContract.CHECKITEM_BY_API_ID_URI, activity.objectId);
			// A checkitem's parent_id becomes the note ID and its own _id the checkitem ID.
			Cursor results = getContext().getContentResolver().query(uri, checkitemParentColumns, null, null, null);

			if (results != null) {
				try {
					// got a hit for an existing checkitem, map to local IDs
					if (results.moveToFirst()) {
						int index = results.getColumnIndex("parent_id");
						activity.noteId = results.getLong(index);
						index = results.getColumnIndex("_id");
						activity.checkItemId = results.getLong(index);
					} else {
						Log.w("CatchSync", "couldn't find checkitem for activity " + activity.objectId);
						return false;
					}
				} finally {
					results.close();
				}
			} else {
				// local error, give up trying to sync for now
				logError("error accessing checkitem table");
			}
		}

		return true;
	}

	/**
	 * Returns a map from activity API ID to a SyncRecord holding the local row ID and the read
	 * flag. It returns an empty map when the table is empty and null only when the query itself
	 * fails. With duplicate API IDs, the last row read wins.
	 */
	private Map queryExistingActivities() {
		Map existingActivities = null;
		Cursor results = this.context.getContentResolver().query(ActivitiesContract.ACTIVITIES_URI, activityReadColumns, null, null, null);
		if (results != null) {
			try {
				// The map is created before rows are read, so an empty table still returns an
				// empty map rather than null.
				existingActivities = new HashMap(results.getCount());

				if (results.getCount() > 0 && results.moveToFirst()) {
					int localIndex = results.getColumnIndex("_id");
					int apiIndex = results.getColumnIndex("api_id");
					int readIndex = results.getColumnIndex("read");

					do {
						SyncRecord syncRecord = new SyncRecord();
						syncRecord.id = results.getLong(localIndex);
						syncRecord.data = results.getString(apiIndex);
						// The read flag is stored in the pending field. syncRecentActivity checks
						// it before copying a server read flag down.
						syncRecord.pending = results.getInt(readIndex) != 0;
						existingActivities.put(syncRecord.data, syncRecord);
					} while(results.moveToNext());
				}
			} finally {
				results.close();
			}
		}

		return existingActivities;
	}

	/**
	 * Sends the API IDs of all activities with pending_sync 1 in one call. Only after the server
	 * accepts them are their pending flags cleared, row by row. On failure they stay flagged and
	 * are sent again next sync.
	 */
	private void markOldActivitiesRead() {
		List<Long> readData = null;
		List<String> apiData = null;
		
		Cursor cursor = this.context.getContentResolver().query(ActivitiesContract.ACTIVITIES_URI,
    		ActivityService.projection, "pending_sync == 1",
    		null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Both lists are filled in the same order, so position i in one matches
					// position i in the other.
					readData = new ArrayList<Long>(cursor.getCount());
					apiData = new ArrayList<String>(cursor.getCount());

					// collect rows with pending read flags
					int idIndex = cursor.getColumnIndex("_id");
					int apiIndex = cursor.getColumnIndex("api_id");
					do {
						readData.add(cursor.getLong(idIndex));
						apiData.add(cursor.getString(apiIndex));
					} while(cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		if (readData != null && readData.size() > 0) {
			long startTime = currentTimeOrZero();
			logDebug("marking " + readData.size() + " old activities as read");
			
			int status = this.apiClient.markActivitiesRead(apiData);
			if (status == 1) { 
				ContentValues values = new ContentValues();
	
				// Each row is updated one by one through its own URI.
				for(long rowId : readData) {
					// and smoke the pending sync flags
					values.clear();
					values.put("pending_sync", 0);
					Uri uri = ContentUris.withAppendedId(ActivitiesContract.ACTIVITIES_URI, rowId);
					this.context.getContentResolver().update(uri, values, null, null);
				}
				
				long elapsedTime = currentTimeOrZero() - startTime;
				logDebug("marked old activities as read in " + elapsedTime + "ms");
			} else {
				// This error is logged under the app-name string rather than the adapter's usual
				// log tag.
				Log.e(this.context.getString(R.string.app_name),
						"error attempting to mark activities read (" +
						LorreBexApiClient.describeError(status) + ")");
			}
		}
	}

	/**
	 * update local stream-user mappings based on stream owner and contributors
	 */
	private void upsertStreamOwners(CatchStream objStream) {
		ContentValues values = new ContentValues();

		// if we're handed a stream with no local ID, look it up by API ID
		if (objStream.localId == -1) {
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_URI, objStream.apiId);
			Cursor cursor = this.context.getContentResolver().query(uri, NotePadProvider.streamProjection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndexOrThrow("_id");
					objStream.localId = cursor.getLong(index);
				}

				cursor.close();
			}

			if (objStream.localId < 0) {
				logError("failed to find stream [" + objStream.apiId + "] in database");
				return;
			}
		}

		// send an upsert to local db
		long userId = -1;
		// The owner is looked up by server user ID and inserted with its ID and name when absent.
		// A null cursor leaves userId at -1, which the check below reports as an error.
		Cursor cursor = this.context.getContentResolver().query(UsersContract.USERS_URI,
				NotePadProvider.userProjection, "user_id == ?", new String[] {
				objStream.userId }, null);
		if (cursor != null) {
			// update
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndexOrThrow("_id");
				userId = cursor.getLong(idIndex);
			}
			// insert
			else {
				values.put("user_id", objStream.userId);
				values.put("user_name", objStream.userName);
				Uri uri = this.context.getContentResolver().insert(UsersContract.USERS_URI, values);
				// parseId reads the new row's ID from the end of the inserted URI.
				userId = ContentUris.parseId(uri);
			}

			cursor.close();
		}

		if (userId > -1) {
			// upsert this stream as belonging to this user
			values.clear();
			values.put("contributors_stream_id", objStream.localId);
			values.put("contributors_user_id", userId);
			// The owner is added as a contributor of the stream, and the owner's local ID is also
			// stored as stream_created_by.
			this.context.getContentResolver().insert(StreamContributorsContract.STREAM_CONTRIBUTORS_URI, values);

			// record the stream owner
			values.clear();
			values.put("stream_created_by", userId);
			Uri uri = ContentUris.withAppendedId(StreamsContract.STREAMS_SILENT_URI, objStream.localId);
			this.context.getContentResolver().update(uri, values, null, null);

			// With a null contributor list, no contributors are added and no existing mappings are
			// pruned.
			if (objStream.contributors != null) {
				StringBuffer ids = new StringBuffer();

				for(CatchUser contributor : (ArrayList<CatchUser>)objStream.contributors) {
					// The owner's local ID is added to the keep list without a second lookup or
					// insert.
					if (contributor.userId.equals(objStream.userId)) {
						// the owner is already mapped; just keep its ID
						ids.append(userId + ","); 
						continue;
					}

					long contributorId;

					// find out if this user is already in the local DB
					cursor = this.context.getContentResolver().query(UsersContract.USERS_URI,
							NotePadProvider.userProjection, "user_id == ?", new String[] {
							contributor.userId }, null);
					if (cursor != null) {
						// update
						if (cursor.moveToFirst()) {
							int idIndex = cursor.getColumnIndexOrThrow("_id");
							contributorId = cursor.getLong(idIndex);
						}
						// insert
						else {
							// Unknown contributors are inserted from their own content values.
							// Every contributor that is found or inserted is then mapped to the
							// stream.
							Uri targetUri = this.context.getContentResolver().insert(UsersContract.USERS_URI, contributor.toContentValues());
							contributorId = ContentUris.parseId(targetUri);
						}

						values.clear();
						values.put("contributors_stream_id", objStream.localId);
						values.put("contributors_user_id", contributorId);
						this.context.getContentResolver().insert(StreamContributorsContract.STREAM_CONTRIBUTORS_URI, values);

						cursor.close();
					}
					else {
						contributorId = -1;
					}

					if (contributorId > -1) {
						// add this user to the list of known local IDs
						ids.append(contributorId + ",");
					}
				}

				// prune list against IDs we saw in the server data
				if (ids.length() > 0) {
					// lop off last comma and prep statement
					ids.deleteCharAt(ids.length() - 1);
					// Deletes this stream's contributor rows whose user is not in the list. For
					// example, "4,7," is trimmed to "4,7", which gives NOT IN (4,7).
					String where = "contributors_stream_id == " +
							objStream.localId + " AND contributors_user_id" +
							" NOT IN (" + ids.toString() + ")";
					this.context.getContentResolver().delete(StreamContributorsContract.STREAM_CONTRIBUTORS_URI, where, null);
				}
			}
		}
		else {
			logError("failed to find or insert stream owner in database");
		}
	}

	/**
	 * insert a stream into the local registry
	 * 
	 * @param objStream the stream data
	 * @return the server creation time of a stream owned by another user, or null
	 */
	private String insertLocalStream(CatchStream objStream) {
		if (objStream != null) {
			ContentValues values = objStream.toContentValues();
			Uri uri = StreamsContract.STREAMS_SILENT_URI;
			// The silent stream URI is used when the values include a color code, and the plain
			// stream URI otherwise.
			if (values.containsKey("stream_color_code") == false) {
				uri = StreamsContract.STREAMS_URI;
			}
			uri = this.context.getContentResolver().insert(uri, values);
			// The new row's ID is stored on the object before upsertStreamOwners runs, so that
			// method doesn't need to look it up by API ID.
			objStream.localId = ContentUris.parseId(uri);

			upsertStreamOwners(objStream);

			try {
				// Only streams owned by someone other than the signed-in user return their server
				// creation time. A non-numeric owner ID is logged and null is returned.
				long userId = Long.parseLong(objStream.userId);
				if (userId != this.appState.userId &&
					objStream.serverCreatedAt != null) {
					return objStream.serverCreatedAt;
				}
			}
			catch(NumberFormatException e) {
				logError("insertLocalStream: badly-formatted user ID [" + objStream.userId + "]");
			}
		}

		return null;
	}

	/**
	 * Writes all of the object's content values to its local row and refreshes owners. Objects
	 * without a local ID (below 0) are skipped.
	 */
	private void updateLocalStream(CatchStream objStream) {
		if (objStream != null && objStream.localId > -1) {
			ContentValues values = objStream.toContentValues();
			Uri uri = ContentUris.withAppendedId(StreamsContract.STREAMS_SILENT_URI, objStream.localId);
			this.context.getContentResolver().update(uri, values, null, null);

			upsertStreamOwners(objStream);
		}
	}

	/**
	 * Updates by API ID, so the local ID isn't needed. If localId is -1, upsertStreamOwners looks
	 * it up by API ID.
	 */
	private void updateStreamByApiId(CatchStream objStream) {
		if (objStream != null && objStream.apiId != null) {
			ContentValues values = objStream.toContentValues();
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_SILENT_URI, objStream.apiId);
			this.context.getContentResolver().update(uri, values, null, null);

			upsertStreamOwners(objStream);
		}
	}

	/**
	 * Removes the row by local ID only. Objects with a negative localId are ignored.
	 */
	private void deleteLocalStream(CatchStream objStream) {
		if (objStream != null && objStream.localId > -1) {
			Uri uri = ContentUris.withAppendedId(StreamsContract.STREAMS_SILENT_URI, objStream.localId);
			this.context.getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * Removes whatever local row has this API ID. Nothing happens if no row exists.
	 */
	private void deleteStreamByApiId(CatchStream objStream) {
		if (objStream != null && objStream.apiId != null) {
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_SILENT_URI, objStream.apiId);
			this.context.getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * Returns the stored server modified time for the stream's API ID, or null when no row exists
	 * or the stored value is null.
	 */
	private String queryStreamServerModified(CatchStream objStream) {
		String modifiedAt = null;

		if (objStream != null && objStream.apiId != null) {
			String[] projection = {
					"_id",
					"stream_server_modified_at"
			};
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_URI, objStream.apiId);
			Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndexOrThrow("stream_server_modified_at");
					modifiedAt = cursor.getString(index);
				}

				cursor.close();
			}
		}

		return modifiedAt;
	}

	/**
	 * True only when a local row with this API ID exists and its pending op is 2, the value
	 * flushStreams treats as a delete.
	 */
	private boolean isStreamDeletePending(CatchStream objStream) {
		boolean deletePending = false;

		if (objStream != null && objStream.apiId != null) {
			String[] projection = {
					"_id",
					"stream_pending_op"
			};
			Uri uri = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_URI, objStream.apiId);
			Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndexOrThrow("stream_pending_op");
					deletePending = (cursor.getInt(index) == 2);
				}

				cursor.close();
			}
		}

		return deletePending;
	}

	/**
	 * Inserts a server object into the table that matches its type. Media and checkitems with a
	 * known parent go through the note-specific add URIs, and without one into their own tables. A
	 * JSONException while building the values means nothing is inserted and localId stays
	 * unchanged.
	 */
	private void insertLocalObject(CatchObject objNote) {
		if (objNote != null &&
			objNote.type != null) {
			// upsert this note into the local store
			Uri result;

			try {
				ContentValues values = objNote.toContentValues();
				if (objNote.isMedia()) {
					// if we're given a parent ID, save the media object and immediately attach it to the parent
					if (objNote.parentId > -1) {
						result = this.context.getContentResolver().insert(
								ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_SILENT_URI, objNote.parentId), values);
					}
					// otherwise, we can add it to the media pool
					else {
						result = this.context.getContentResolver().insert(MediaContract.MEDIA_SILENT_URI, values);
					}
				}
				else if (objNote.isCheckItem()) {
					if (objNote.parentId > -1) {
						result = this.context.getContentResolver().insert(
								ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_SILENT_URI, objNote.parentId), values);
					}
					else {
						result = this.context.getContentResolver().insert(CheckItemsContract.CHECKITEM_SILENT_URI, values);
					}
				}
				else {
					result = this.context.getContentResolver().insert(NotesContract.NOTES_SILENT_URI, values);
				}

				// localId is updated only when the insert returns a URI.
				if (result != null) {
					objNote.localId = ContentUris.parseId(result);
				}
			}
			catch(JSONException e) {
				// ignorable
				logException("json exception while getting content values for " + objNote.apiId, e);
			}
		}
	}

	/**
	 * Adds the media-to-note link row that ADD_MEDIA_FOR_NOTE creates on insert. Media that
	 * arrived before its parent went into the pool without one.
	 */
	private void insertMediaLink(CatchObject objNote) {
		// link the media object to its parent note
		ContentValues values = new ContentValues();
		values.put("media_id", objNote.localId);
		values.put("note_id", objNote.parentId);
		values.put("media_type", MediaContract.getMediaTypeCode(objNote.contentType));

		this.context.getContentResolver().insert(MediaNotesContract.MEDIA_NOTES_URI, values);
	}

	/**
	 * If the values can't be built, null is passed on, and updateObjectRow then writes nothing.
	 */
	private void updateLocalObject(CatchObject objNote) {
		ContentValues values = null;

		if (objNote != null) {
			try {
				values = objNote.toContentValues();
			} catch (JSONException e) {
				// ignorable
				logException("json exception while getting content values for " + objNote.localId, e);
			}

			updateObjectRow(objNote, values);
		}
	}

	/**
	 * Writes only when a local ID, a type and values are all present, through the silent URI for
	 * the object's table.
	 */
	private void updateObjectRow(CatchObject objNote, ContentValues values) {
		if (objNote != null &&
			objNote.localId > -1 &&
			objNote.type != null &&
			values != null) {

			if (objNote.isMedia()) {
				this.context.getContentResolver().update(ContentUris.withAppendedId(MediaContract.MEDIA_SILENT_URI, objNote.localId), values, null, null);
			}
			else if (objNote.isCheckItem()) {
				this.context.getContentResolver().update(ContentUris.withAppendedId(CheckItemsContract.CHECKITEM_SILENT_URI, objNote.localId), values, null, null);
			}
			else {
				this.context.getContentResolver().update(ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, objNote.localId), values, null, null);
			}
		}
	}

	/**
	 * Deletes by local ID in the table that matches the object's type. Objects with no local ID or
	 * no type are ignored.
	 */
	private void deleteLocalObject(CatchObject objNote) {
		if (objNote != null &&
			objNote.localId > -1 &&
			objNote.type != null) {
			if (objNote.isMedia()) {
				this.context.getContentResolver().delete(ContentUris.withAppendedId(MediaContract.MEDIA_SILENT_URI, objNote.localId), null, null);
			}
			else if (objNote.isCheckItem()) {
				this.context.getContentResolver().delete(ContentUris.withAppendedId(CheckItemsContract.CHECKITEM_SILENT_URI, objNote.localId), null, null);
			}
			else {
				this.context.getContentResolver().delete(ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, objNote.localId), null, null);
			}
		}
	}

	/**
	 * Applies the values to every row under COMMENTS_URI for this note's local ID, which is how a
	 * conflicted note's comments are reset.
	 */
	private void updateNoteSyncState(CatchObject objNote, ContentValues values) {
		this.context.getContentResolver().update(ContentUris.withAppendedId(NotesContract.COMMENTS_URI, objNote.localId), values, null, null);
	}

	/**
	 * Applies the values to the media rows attached to this note.
	 */
	private void updateMediaSyncState(CatchObject objNote, ContentValues values) {
		this.context.getContentResolver().update(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, objNote.localId), values, null, null);
	}

	/**
	 * Removes a media row by ID through the silent URI, with no server call.
	 */
	private void deleteMediaRow(long mediaId) {
		this.context.getContentResolver().delete(ContentUris.withAppendedId(MediaContract.MEDIA_SILENT_URI, mediaId), null, null);
	}

	/**
	 * For top-level objects only, makes the local note-stream mappings match the server's stream
	 * list. Server stream API IDs with no local stream are dropped. Current links exclude rows
	 * pending removal (op 2).
	 */
	private void syncObjectStreams(CatchObject objNote) {
		if (objNote != null && objNote.localId > -1 && objNote.parentApiId == null) {
			// get desired stream local IDs for this object
			ArrayList desiredStreamIds = new ArrayList();

			if (objNote.streamApiIds != null) {
				for(String streamApiId : (ArrayList<String>)objNote.streamApiIds) {
					long streamId = resolveStreamId(streamApiId);

					if (streamId > -1) {
						desiredStreamIds.add(streamId);
					}
				}
			}

			// get current set of stream local IDs for this object
			ArrayList currentStreamIds = new ArrayList();
			Cursor cursor = getContext().getContentResolver().query(NoteStreamsContract.NOTE_STREAMS_URI,
					new String[] { "stream_id" }, "note_id == " + objNote.localId +
					" AND notes_streams_pending_op != 2", null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndexOrThrow("stream_id");
					do {
						currentStreamIds.add(cursor.getLong(index));
					} while(cursor.moveToNext());
				}

				cursor.close();
			}

			// reconcile: unchanged links, links to add, and links to remove
			HashSet dormantStreamIds = new HashSet(currentStreamIds);
			dormantStreamIds.retainAll(desiredStreamIds);
			HashSet newStreamIds = new HashSet(desiredStreamIds);
			newStreamIds.removeAll(dormantStreamIds);
			HashSet oldStreamIds = new HashSet(currentStreamIds);
			oldStreamIds.removeAll(dormantStreamIds);

			// axe any links lost in sync
			CatchStream loseStream;
			Uri target;
			for(Long loseId : (HashSet<Long>)oldStreamIds) {
				loseStream = getStreamById(loseId);
				// Links to streams that have no server ID yet are kept, since the server can't
				// know about them.
				if (loseStream != null &&
					!"-1".equals(loseStream.apiId)) {
					// The path is stream ID then note ID, matching the mapping delete in
					// syncObjectStreamMappings.
					target = ContentUris.withAppendedId(NoteStreamsContract.NOTE_STREAMS_SILENT_URI, loseId);
					target = ContentUris.withAppendedId(target, objNote.localId);
					this.context.getContentResolver().delete(target, null, null);
				}
			}

			// now any links gained in sync
			ContentValues values = new ContentValues(2);
			
			for(Long streamId : (HashSet<Long>)newStreamIds) {
				values.clear();
				values.put("note_id", objNote.localId);
				values.put("stream_id", streamId);
				// Links are inserted with only the note and stream IDs, through the silent mapping
				// URI.
				this.context.getContentResolver().insert(NoteStreamsContract.NOTE_STREAMS_SILENT_URI, values);
			}
		}
	}

	/**
	 * Sets the pending op to 0 on the mapping row for this note and stream.
	 */
	private void clearStreamMappingPending(long noteId, long streamId) {
		ContentValues values = new ContentValues();
		values.put("notes_streams_pending_op", 0);
		String where = "note_id == " + noteId + " AND " +
				"stream_id == " + streamId;
		this.context.getContentResolver().update(NoteStreamsContract.NOTE_STREAMS_SILENT_URI, values,
				where, null);
	}

	/**
	 * Returns the first stream of the note that is loadable and has an API ID other than "-1", and
	 * otherwise a new stream with apiId "sync". For example, if the note is in stream 3 (unsent)
	 * and stream 4 (sent), stream 3 is skipped and stream 4 returned.
	 */
	private CatchStream findStreamForNote(long noteId) {
		CatchStream objStream = null;

		if (noteId > -1) {
			Cursor cursor = this.context.getContentResolver().query(NoteStreamsContract.NOTE_STREAMS_URI,
					NotePadProvider.noteStreamProjection,
					"note_id == " + noteId, null, null);

			if (cursor != null) {
				// take the first stream this note belongs to that has an API ID
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("stream_id");
					// The scan also stops when a stream row can't be loaded. A null stream then
					// falls back to "sync".
					do {
						objStream = getStreamById(cursor.getLong(index));
					} while("-1".equals((objStream == null) ? null : objStream.apiId) &&
							cursor.moveToNext());
				}

				cursor.close();
			}
		}

		if (objStream == null || "-1".equals(objStream.apiId)) {
			objStream = new CatchStream();
			objStream.apiId = "sync";
		}

		return objStream;
	}

	/**
	 * The same lookup as the instance version, but usable from code that has only a Context.
	 */
	public static CatchStream findStreamForNote(Context context, long noteId) {
		CatchStream objStream = null;

		if (noteId > -1) {
			Cursor cursor = context.getContentResolver().query(NoteStreamsContract.NOTE_STREAMS_URI,
					NotePadProvider.noteStreamProjection,
					"note_id == " + noteId, null, null);

			if (cursor != null) {
				// take the first stream this note belongs to that has an API ID
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("stream_id");
					do {
						objStream = loadStream(context, cursor.getLong(index));
					} while("-1".equals((objStream == null) ? null : objStream.apiId) &&
							cursor.moveToNext());
				}

				cursor.close();
			}
		}

		if (objStream == null || "-1".equals(objStream.apiId)) {
			objStream = new CatchStream();
			objStream.apiId = "sync";
		}

		return objStream;
	}

	/**
	 * Delegates to loadStream with the adapter's context.
	 */
	private CatchStream getStreamById(long id) {
		return loadStream(this.context, id);
	}

	/**
	 * Returns null for a negative ID or a missing row. Local stream 1 always gets API ID
	 * "default", whatever its stored value.
	 */
	public static CatchStream loadStream(Context context, long id) {
		CatchStream objStream = null;
		if (id > -1) {
			Uri uri = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, id);
			Cursor cursor = context.getContentResolver().query(uri, streamColumns, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int apiIndex = cursor.getColumnIndex("stream_api_id");
					int modifiedIndex = cursor.getColumnIndex("stream_server_modified_at");
					int nameIndex = cursor.getColumnIndex("stream_name");
					int pendingOpIndex = cursor.getColumnIndex("stream_pending_op");

					objStream = new CatchStream();
					objStream.localId = id;
					objStream.apiId = (id == 1) ? "default" : cursor.getString(apiIndex);
					objStream.serverModifiedAt = cursor.getString(modifiedIndex);
					objStream.name = cursor.getString(nameIndex);
					objStream.pendingOp = cursor.getInt(pendingOpIndex);
				}

				cursor.close();
			}
		}

		return objStream;
	}

	/**
	 * Returns -1 when the API ID is null or no local stream has it.
	 */
	private long resolveStreamId(String remoteId) {
		long streamId = -1;
		if (remoteId != null) {
			Uri target = Uri.withAppendedPath(StreamsContract.STREAM_API_ID_URI, remoteId);
			Cursor cursor = this.context.getContentResolver().query(target,
					new String[] { "_id" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex("_id");
					streamId = cursor.getLong(idIndex);
				}

				cursor.close();
			}
		}

		return streamId;
	}

	/**
	 * Looks up the local copy of a server object by API ID. It returns a copy of the server object
	 * with the local row's ID, pending op and stored server time filled in, or null when the
	 * object has no usable API ID or type, or no row is found.
	 */
	private CatchObject findExistingObject(CatchObject objNote) {
		CatchObject found = null;

		if (objNote != null &&
			objNote.apiId != null &&
			!objNote.apiId.equals("-1") &&
			objNote.type != null) {

			Cursor cursor = null;
		
			// Media is looked up in the media table first.
			if (objNote.isMedia()) {
				cursor = this.context.getContentResolver().query(Uri.withAppendedPath(MediaContract.MEDIA_API_ID_URI, objNote.apiId),
						mediaColumns, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int idIndex = cursor.getColumnIndex("_id");
						int pendingOpIndex = cursor.getColumnIndex("media_pending_op");
						int mediaModifiedIndex = cursor.getColumnIndex("media_server_modified_at");
	
						found = new CatchObject();
						found.copyFrom(objNote);
	
						found.localId = cursor.getLong(idIndex);
						found.pendingOp = cursor.getInt(pendingOpIndex);
						found.serverModifiedAt = cursor.getString(mediaModifiedIndex);
					}
	
					cursor.close();
				}
			}

			// media objects also fall through to the notes lookup below
			if (objNote.isCheckItem()) {
				// get ID for inserted CheckItem based on API ID
				cursor = this.context.getContentResolver().query(Uri.withAppendedPath(CheckItemsContract.CHECKITEM_BY_API_ID_URI, objNote.apiId),
						checkitemColumns, null, null, null);
	
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int localIndex = cursor.getColumnIndex("_id");
						int parentNoteIndex = cursor.getColumnIndex("parent_id");
						int pendingOpIndex = cursor.getColumnIndex("api_pending_op");
						int serverModifiedIndex = cursor.getColumnIndex("server_modified_at");

						found = new CatchObject();
						found.copyFrom(objNote);
	
						found.localId = cursor.getLong(localIndex);
						found.parentId = cursor.getLong(parentNoteIndex);
						found.pendingOp = cursor.getInt(pendingOpIndex);
						found.serverModifiedAt = cursor.getString(serverModifiedIndex);
					}
	
					cursor.close();
				}
			}
			else {
				// get ID for inserted note based on node id
				cursor = this.context.getContentResolver().query(Uri.withAppendedPath(NotesContract.NOTES_NODEID_URI, objNote.apiId), objectColumns, null, null, null);
	
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int localIndex = cursor.getColumnIndex("_id");
						int parentNoteIndex = cursor.getColumnIndex("parent_id");
						int pendingOpIndex = cursor.getColumnIndex("api_pending_op");
						int serverModifiedIndex = cursor.getColumnIndex("server_modified_at");

						found = new CatchObject();
						found.copyFrom(objNote);
	
						found.localId = cursor.getLong(localIndex);
						found.parentId = cursor.getLong(parentNoteIndex);
						found.pendingOp = cursor.getInt(pendingOpIndex);
						found.serverModifiedAt = cursor.getString(serverModifiedIndex);
					}
	
					cursor.close();
				}
			}
		}

		return found;
	}

	/**
	 * Reads a note by nodeid. Type is always set to "note", whatever the row holds.
	 */
	private CatchObject getObjectByNodeId(String nodeId) {
		CatchObject objNote = null;

		if (nodeId != null) {
			Cursor cursor = this.context.getContentResolver().query(Uri.withAppendedPath(NotesContract.NOTES_NODEID_URI, nodeId), objectColumns, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int localIdIndex = cursor.getColumnIndex("_id");
					int apiIdIndex = cursor.getColumnIndex("nodeid");
					int timestampIndex = cursor.getColumnIndex("server_modified_at");
					int pendingOpIndex = cursor.getColumnIndex("api_pending_op");

					objNote = new CatchObject();
					objNote.localId = cursor.getLong(localIdIndex);
					objNote.apiId = cursor.getString(apiIdIndex);
					objNote.serverModifiedAt = cursor.getString(timestampIndex);
					objNote.type = "note";
					objNote.pendingOp = cursor.getInt(pendingOpIndex);
				}

				cursor.close();
			}
		}

		return objNote;
	}

	/**
	 * Despite its name, the argument is passed to loadObject as a media ID, which returns that
	 * media's parent note.
	 */
	private CatchObject getObjectById(long id) {
		return loadObject(this.context, id);
	}

	/**
	 * Looks up the note that owns the given media ID and returns its local ID and nodeid, or null
	 * when there is none.
	 */
	public static CatchObject loadObject(Context context, long mediaId) {
		CatchObject objNote = null;

		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(MediaContract.PARENT_NOTE_OF_MEDIA_URI, mediaId),
				objectIdColumns, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				objNote = new CatchObject();
				objNote.localId = cursor.getLong(cursor.getColumnIndex("_id"));
				objNote.apiId = cursor.getString(cursor.getColumnIndex("nodeid"));
			}
			cursor.close();
		}

		return objNote;
	}

	/**
	 * Returns true only for a non-empty path whose file can be checked now and is absent or zero
	 * length. A null or empty path returns false, and so does a path under external storage while
	 * it is not mounted, so the caller waits.
	 */
	public static boolean isMissingFile(String filePath) {
		boolean missingFile = false;

		if (filePath != null && filePath.length() > 0) {
			if (!filePath.startsWith(Environment.getExternalStorageDirectory().getPath()) ||
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File file = new File(filePath);
				
				if (file == null || !file.exists() || file.length() == 0) {
					missingFile = true;	
				}
			}
		}

		return missingFile;
	}

	/**
	 * Debug lines are written only when the preference read in the constructor was on.
	 */
	private void logDebug(String msg) {
		if (this.debugLogging) {
			Log.d("CatchSync", msg);
		}
	}

	private void logError(String msg) {
		Log.e("CatchSync", msg);
	}

	private void logException(String msg, Exception e) {
		Log.e("CatchSync", msg, e);
	}

	/**
	 * Zero whenever debug logging is off, so elapsed times are only meaningful in debug logs.
	 */
	private long currentTimeOrZero() {
		// only read the clock when debug logging is on
		return debugLogging ? System.currentTimeMillis() : 0;
	}
}
