/*
 * Builds every confirmation, chooser and info dialog in the app from one DialogFragment, chosen by
 * the integer "id" argument. onCreateDialog reads optional arguments (note, stream and media ids,
 * stream arrays, e-mail addresses, a message, an icon and a MIME type) and switches on the id to
 * build a dialog wired to listener objects that each receive this fragment. Some cases first query
 * the content provider to choose wording (note owner, stream creator) or to fill lists (stream
 * names, tags). The package-visible helpers attach media to share intents, shorten text around a
 * label, and delete media or notes, starting a sync after each delete.
 */
package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.AccountInfoPreferences;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.notes.provider.TagsContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.IconScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A single DialogFragment serves many dialogs, keyed by the "id" argument; each button and cancel
 * action is handled by a separate listener class that keeps a reference to this fragment.
 */
public class CatchDialogFragment extends DialogFragment {
    
    /**
     * Projection for the single-note query in case 2; of these columns only "owner" and "owner_id"
     * are read there.
     */
    public static final String[] noteColumns = { "_id", "nodeid",
            "parent_id", "owner", "owner_id",
            "created", "timestamp", "reminder",
            "text" };
    
    /**
     * Projection for the media query in attachMediaToIntent, which reads "media_type_synth",
     * "media_original" and "media_mime_type" from it.
     */
    public static final String[] mediaColumns = { "_id", "image_thumb",
            "image_medium", "image_large", "media_original",
            "media_owner_id", "media_type_synth", "media_mime_type",
            "media_created_at", "filename" };
    
    /**
     * Projection for the stream lookup in case 10, where only "stream_created_by" is read.
     */
    public static final String[] streamColumns = {
            "_id",
            "stream_api_id",
            "stream_pending_op",
            "stream_name",
            "stream_description",
            "stream_created_by",
            "user_id",
            "user_name",
            "stream_created_at",
            "stream_modified_at",
            "stream_server_modified_at",
            "stream_contributor_count"
    };
    
    /**
     * Only "id" is stored here; onCreateDialog also reads keys such as "note_id", "stream_id",
     * "media_id" and "stream_names", so callers add those to getArguments() before the dialog is
     * shown. A missing long or int key reads as -1, except "drawable_top", which reads as 0; a
     * missing array or string reads as null.
     */
    public static CatchDialogFragment newInstance(int id) {
        CatchDialogFragment frag = new CatchDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Assigned in onActivityCreated from the default shared preferences of the host activity.
     */
    private SharedPreferences preferences;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Assigned here, so metrics stays null until the fragment is attached to an activity and
        // that activity has been created.
        metrics = MPWrapper.getInstance(getActivity());
        EasyTracker.getInstance().setContext(getActivity());
    }
    
    MPWrapper metrics;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onActivityCreated ran, when metrics
        // was never assigned; otherwise queued events are flushed as the fragment goes away.
        if(metrics != null) metrics.flush();
    }
    
    IconScaler helper = null;
    
    /**
     * Cases 9 and 34 call setOnShowListener, an API level 8 method; each call sits behind a
     * Build.VERSION.SDK_INT >= 8 check, so older devices skip it.
     */
    @TargetApi(8)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cases 2, 3 and 10 build nothing when their required ids are missing or negative, so the
        // method then returns this null.
        Dialog dialog = null;
        int id = getArguments().getInt("id");
        // The -1 default marks an id that was not supplied; the cases compare these ids against 0
        // or 1 before using them.
        long noteId = getArguments().getLong("note_id", -1);
        long spaceId = getArguments().getLong("stream_id", -1);
        long mediaId = getArguments().getLong("media_id", -1);
        int mediaOption = getArguments().getInt("share_inclination", -1);
        // These three arrays go together for the stream picker in case 11: ids, display names and
        // check states at matching indices.
        long[] ids = getArguments().getLongArray("stream_ids");
        String[] title = getArguments().getStringArray("stream_names");
        boolean[] selected = getArguments().getBooleanArray("stream_enableds");
        String[] addresses = getArguments().getStringArray("email_addresses");
        int iconId = getArguments().getInt("drawable_top");
        String message = getArguments().getString("message");
        String mimeType = getArguments().getString("mime_type");
        // Case numbers are the dialog ids passed to newInstance; an unknown id falls through to
        // the default plain dialog.
        switch (id) {
        case 0:
            AccountPrefs accountPrefs = AccountPrefs.from(getActivity());
            // Not cancelable, so the back key cannot close it; the user must press one of the two
            // buttons, and both listeners receive the same AccountPrefs.
            dialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.over_quota_dialog_title)
                    .setMessage(AccountInfoPreferences.overQuotaMessage(getActivity()))
                    .setPositiveButton(AccountInfoPreferences.overQuotaPositiveLabel(getActivity()),
                            new OverQuotaClickListener(this, accountPrefs))
                    .setNegativeButton(R.string.pro_dialog_negative, new OverQuotaNegativeListener(this, accountPrefs))
                    .create();
            break;
        case 1:
            dialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.pro_types_dialog_title)
                    .setMessage(R.string.pro_types_dialog_message)
                    .setPositiveButton(R.string.pro_dialog_positive, new UpgradeProListener(this))
                    .setNegativeButton(R.string.pro_dialog_negative, new ProTypesNegativeListener(this))
                    .create();
            break;
        case 2:
            // A negative note id skips the dialog entirely.
            if (noteId >= 0) {
                Cursor noteCursor = getActivity()
                        .getContentResolver()
                        .query(ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
                                noteColumns, null, null, null);
                // Starts true, so a missing cursor or a missing note row leaves the dialog with
                // the "delete" wording.
                boolean canDelete = true;
                if (noteCursor != null) {
                    if (noteCursor.moveToFirst()) {
                        long ownerId = noteCursor
                                .getLong(noteCursor.getColumnIndex("owner_id"));
                        String ownerName = noteCursor.getString(noteCursor
                                .getColumnIndex("owner"));
                        // Compares the note's owner id and owner name with the signed-in account;
                        // a note owned by someone else gets the "remove" wording below.
                        canDelete = AccountPrefs.from(getActivity()).isSameUser(ownerId, ownerName);
                    }
                    noteCursor.close();
                }
                int title_id = R.string.confirm_delete_dialog_title;
                int message_id = R.string.confirm_delete_dialog_message;
                int positive_id = R.string.confirm_delete_dialog_positive;
                int negative_id = R.string.confirm_delete_dialog_negative;
                // Only the four string ids change; DeleteNotePositiveListener gets the same note
                // id whichever wording is shown.
                if (!canDelete) {
                    title_id = R.string.confirm_remove_dialog_title;
                    message_id = R.string.confirm_remove_dialog_message;
                    positive_id = R.string.confirm_remove_dialog_positive;
                    negative_id = R.string.confirm_remove_dialog_negative;
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title_id)
                        .setMessage(message_id)
                        .setPositiveButton(positive_id, new DeleteNotePositiveListener(this, noteId))
                                .setNegativeButton(negative_id, new DeleteNoteNegativeListener(this))
                                .setOnCancelListener(new DeleteNoteCancelListener(this)).create();
            }
            break;
        case 3:
            // Removing a note from a stream needs both ids, so the dialog is built only when each
            // is non-negative.
            if (noteId >= 0 && spaceId >= 0) {
                dialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_remove_dialog_title)
                        .setMessage(R.string.confirm_remove_from_stream_dialog_message)
                        .setPositiveButton(R.string.confirm_remove_dialog_positive,
                                new DeleteNoteListener(this, spaceId, noteId))
                        .setNegativeButton(R.string.confirm_remove_dialog_negative, new RemovedNoteNegativeListener(this))
                        .setOnCancelListener(new RemovedNoteCancelListener(this)).create();
            }
            break;
        case 4:
            
            // The intent is only used to list activities that accept a plain-text ACTION_SEND; it
            // is never started here.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "text");
            intent.setType("text/plain");
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            
            try {
                // Find this package to filter out
                String packageName = getActivity().getPackageName();
                // The loop breaks right after remove(), because continuing a for-each after
                // modifying the list would make the iterator throw; only the first entry from this
                // package is removed.
                for (ResolveInfo info : activities) {
                    if (packageName.equals(info.activityInfo.packageName)) {
                        activities.remove(info);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and the list is used as it stands, so the chooser may
                // still include this app.
                Log.e(getString(R.string.app_name), "caught an exception processing activity info",
                        e);
            }
            // The filtered list is passed twice to the adapter; the click listener gets the
            // adapter, so it can read the activity at the chosen row.
            ChooserRowAdapter adapter = new ChooserRowAdapter(this, getActivity(), 0, activities,
                    activities);
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.share_content_dialog_title)
                    .setAdapter(adapter, new ShareChooserClickListener(this, noteId, adapter, mediaOption, mediaId))
                    .setOnCancelListener(new ShareCancelListener(this, id)).create();
            break;
        case 5:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_remove_photo_dialog_title)
                    .setMessage(R.string.confirm_remove_photo_dialog_message)
                    .setPositiveButton(R.string.confirm_remove_dialog_positive,
                            new RemovePhotoPositiveListener(this, mediaId))
                    .setNegativeButton(R.string.confirm_remove_dialog_negative, new RemovePhotoNegativeListener(this))
                    .setOnCancelListener(new RemovePhotoCancelListener(this)).create();
            break;
        case 6:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_remove_recording_dialog_title)
                    .setMessage(R.string.confirm_remove_recording_dialog_message)
                    .setPositiveButton(R.string.confirm_remove_dialog_positive,
                            new RemoveRecordingPositiveListener(this, mediaId))
                    .setNegativeButton(R.string.confirm_remove_dialog_negative, new RemoveRecordingNegativeListener(this))
                    .setOnCancelListener(new RemoveRecordingCancelListener(this)).create();
            break;
        case 7:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_remove_attachment_dialog_title)
                    .setMessage(R.string.confirm_remove_attachment_dialog_message)
                    .setPositiveButton(R.string.confirm_remove_dialog_positive,
                            new DeleteAttachmentPositiveListener(this, mediaId))
                    .setNegativeButton(R.string.confirm_remove_dialog_negative,
                            new DeleteAttachmentNegativeListener(this))
                    .setOnCancelListener(new DeleteAttachmentCancelListener(this)).create();
            break;
        case 8:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_discard_edits_dialog_title)
                    .setMessage(R.string.confirm_discard_edits_dialog_message)
                    .setPositiveButton(R.string.confirm_discard_edits_dialog_positive,
                            new DiscardEditsPositiveListener(this))
                    .setNegativeButton(R.string.confirm_discard_edits_dialog_negative,
                            new DiscardEditsNegativeListener(this))
                    .setOnCancelListener(new DiscardEditsCancelListener(this)).create();
            break;
        case 9:
            String oldName = null;
            // Unlike the other cases, this lookup requires an id of at least 1; for 0 or -1
            // oldName stays null and the field starts empty.
            if (spaceId >= 1) {
                Cursor spaceCursor = getActivity().getContentResolver().query(
                        ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId),
                        new String[] {
                                "stream_name"
                        }, null, null, null);
                if (spaceCursor != null) {
                    if (spaceCursor.moveToFirst()) {
                        oldName = spaceCursor.getString(spaceCursor
                                .getColumnIndex("stream_name"));
                    }
                    spaceCursor.close();
                }
            }
            // Inflated with no parent, because the dialog builder attaches the view itself through
            // setView.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.create_stream, null);
            // set edittext with old name
            EditText text = (EditText) view.findViewById(android.R.id.edit);
            // setText(null) shows an empty field, and setSelection(length) puts the cursor after
            // the old name, ready for editing.
            text.setText(oldName);
            text.setSelection(text.length());
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.stream_rename_dialog_title).setView(view)
                    .setPositiveButton(android.R.string.ok, new RenameSpaceListener(this, text, spaceId, oldName))
                            .setNegativeButton(android.R.string.cancel,
                                    new EditTextClickListener(this, text, selected))
                            .setOnCancelListener(new EditTextCancelListener(this, text, selected))
                            .create();
            // The show listener gets the dialog and its text field, so it can set up the buttons
            // once they exist; below API 8 no show listener is set.
            if (Build.VERSION.SDK_INT >= 8) {
                final AlertDialog finalDialog = (AlertDialog) dialog;
                final EditText finalText = text;
                finalDialog.setOnShowListener(new EnableButtonOnShowListener(this, finalDialog, finalText));
            }
            // The keyboard action is handled with the same inputs as the OK button (dialog, text,
            // old name, stream id).
            text.setOnEditorActionListener(new RenameStreamEditorListener(this, (AlertDialog) dialog, text, oldName, spaceId));

            // The candidate list starts with the "all notes" caption and then adds each stream
            // whose stream_created_by equals 1; the watcher gets it with the old name and the
            // dialog.
            ArrayList<String> titleList = new ArrayList<String>();
            titleList.add(getActivity().getString(R.string.dashboard_all_notes_caption));
            Cursor titleCursor = getActivity()
                    .getContentResolver()
                    .query(StreamsContract.STREAMS_URI,
                            new String[] {
                                "stream_name"
                            }, "streams.stream_created_by == 1", null, null);
            if (titleCursor != null) {
                if (titleCursor.moveToFirst()) {
                    // Fetched once before the loop; getColumnIndexOrThrow fails loudly if the
                    // provider does not return "stream_name".
                    int position = titleCursor.getColumnIndexOrThrow("stream_name");
                    do {
                        titleList.add(titleCursor.getString(position));
                    }
                    while (titleCursor.moveToNext());
                }
                titleCursor.close();
            }
            text.addTextChangedListener(new StreamNameWatcher(this, titleList, oldName, (android.app.AlertDialog) dialog));
            
            break;
        case 10:
            if (spaceId >= 0) {
                Cursor spaceCursor = getActivity()
                        .getContentResolver()
                        .query(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId),
                                streamColumns, null, null, null);
                // Starts false, so when the cursor or row is missing the delete wording is kept.
                boolean canDelete = false;
                if (spaceCursor != null) {
                    if (spaceCursor.moveToFirst()) {
                        // True for any creator value other than 1; in that case the dialog uses
                        // the quit-stream wording, and a value of 1 keeps the delete-stream
                        // wording.
                        canDelete = spaceCursor.getLong(spaceCursor
                                .getColumnIndexOrThrow("stream_created_by")) != 1L;
                    }
                    spaceCursor.close();
                }

                int title_id = R.string.confirm_delete_stream_dialog_title;
                int message_id = R.string.confirm_delete_stream_dialog_message;
                int positive_id = R.string.confirm_delete_dialog_positive;
                int negative_id = R.string.confirm_delete_dialog_negative;
                if (canDelete) {
                    title_id = R.string.confirm_quit_stream_dialog_title;
                    message_id = R.string.confirm_quit_stream_dialog_message;
                    positive_id = R.string.confirm_quit_stream_dialog_positive;
                    negative_id = R.string.confirm_quit_stream_dialog_negative;
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title_id)
                        .setMessage(message_id)
                        .setPositiveButton(positive_id, new DeleteStreamPositiveListener(this, spaceId))
                                .setNegativeButton(negative_id, new DeleteStreamNegativeListener(this))
                                .setOnCancelListener(new DeleteStreamCancelListener(this)).create();
            }
            break;
        case 11:
            // AlertDialog writes each tap back into the "selected" array it was given, so the
            // listeners holding that same array see the current checks when OK or the create
            // button is pressed.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_streams)
                    .setMultiChoiceItems(title, selected, new SpaceSelectionListener(this, ids, selected))
                    .setPositiveButton(android.R.string.ok, new ApplyStreamMappingsListener(this, selected, noteId))
                            .setNeutralButton(R.string.stream_create_dialog_button, new OpenCreateSpaceListener(this, noteId, selected))
                    .setOnCancelListener(new DialogCancelListener(this)).create();
            break;
        case 12:
            // The filter string is passed as the raw SQL selection; when it is null every tag of
            // the chosen scope is listed.
            String whereClause = getArguments().getString("filter_where");
            Cursor tagsCursor = getActivity().getContentResolver().query(
                    spaceId == 0 ? TagsContract.TAGS_URI : ContentUris.withAppendedId(
                            TagsContract.TAGS_FOR_STREAM_URI, spaceId),
                    NotePadProvider.tagProjection, whereClause, null, "tag COLLATE NOCASE ASC");
            String[] tags = null;
            boolean[] checked = null;
            if (tagsCursor != null) {
                if (tagsCursor.moveToFirst()) {
                    // Both arrays are sized from the cursor count, and getPosition() is the write
                    // index, so tags[i] matches row i.
                    tags = new String[tagsCursor.getCount()];
                    // Every tag starts unchecked; the dialog writes taps into this array, which
                    // SearchFilterListener also holds.
                    checked = new boolean[tagsCursor.getCount()];
                    int position = tagsCursor.getColumnIndexOrThrow("tag");
                    do {
                        tags[tagsCursor.getPosition()] = tagsCursor.getString(position);
                    }
                    while (tagsCursor.moveToNext());
                }
                tagsCursor.close();
            }
            // True when the cursor was null or had no rows, since the arrays are only created
            // after moveToFirst succeeds.
            boolean noTags = (tags == null || checked == null);
            if (noTags) {
                String message_tag;
                // Without a filter the message depends on scope: stream id 0 gets the all-notes
                // text, any other id the stream text, both filled with the onboarding string; with
                // a filter the filtered text is used.
                if (whereClause == null) {
                    if (spaceId == 0) {
                        message_tag = getString(R.string.tag_picker_dialog_message_no_tags_all_notes,
                                getString(R.string.tag_onboarding));
                    } else {
                        message_tag = getString(R.string.tag_picker_dialog_message_no_tags_stream,
                                getString(R.string.tag_onboarding));
                    }
                } else {
                    message_tag = getString(R.string.tag_picker_dialog_message_no_tags_filtered);
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tag_picker_dialog_title_no_tags)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message_tag)
                        .setPositiveButton(android.R.string.ok, new DismissListener(this))
                        .setOnCancelListener(new ProgressCancelListener(this)).create();
            } else {
                
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tag_picker_dialog_title)
                        .setMultiChoiceItems(tags, checked, new NoOpMultiChoiceListener(this))
                        .setPositiveButton(android.R.string.ok, new SearchFilterListener(this, checked, tags))
                                .setNegativeButton(android.R.string.cancel, new CancelDismissListener(this))
                                .setOnCancelListener(new SpaceCancelListener(this)).create();
            }
            break;
        case 13:
            // Reuses the variable declared in case 0, which is still in scope across the switch
            // but must be assigned again here, because case 0's assignment does not run on this
            // path.
            accountPrefs = AccountPrefs.from(getActivity());
            // These defaults are for an unregistered account; registered accounts at levels 0, 1
            // and 2 override parts of them, and any other level keeps them.
            String space_limit_message = getString(R.string.stream_limit_reached_message_unregistered);
            int space_limit_title = R.string.stream_limit_reached_title;
            int space_limit_positive = android.R.string.ok;
            int space_limit_negative = R.string.stream_limit_reached_negative;
            if (accountPrefs.isRegistered()) {
                // For example, level 1 with streamLimit 10 gets the pro message with 10 filled in
                // and the "positive" label, while title and negative label keep their defaults.
                switch (accountPrefs.accountLevel) {
                case 0:
                    space_limit_message = getString(R.string.stream_limit_reached_message_free,
                            accountPrefs.streamLimit);
                    space_limit_positive = R.string.stream_limit_reached_positive;
                    break;
                case 1:
                    space_limit_message = getString(R.string.stream_limit_reached_message_pro,
                            accountPrefs.streamLimit);
                    space_limit_positive = R.string.stream_limit_reached_positive;
                    break;
                // The top level has no limit count in its message and gets its own title, with a
                // plain Cancel as the negative button.
                case 2:
                    space_limit_title = R.string.stream_limit_reached_title_premier;
                    space_limit_message = getString(R.string.stream_limit_reached_message_premier);
                    space_limit_negative = android.R.string.cancel;
                    break;
                }
            }
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info).setTitle(space_limit_title)
                    .setMessage(space_limit_message)
                    .setPositiveButton(space_limit_positive, new StreamLimitFeedbackListener(this, accountPrefs))
                    .setNegativeButton(space_limit_negative, new StreamLimitNegativeListener(this))
                    .setOnCancelListener(new StreamLimitCancelListener(this)).create();
            break;
        case 14:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.shared_stream_need_account_title)
                    .setMessage(R.string.shared_stream_need_account_message)
                    .setPositiveButton(android.R.string.ok,
                            new SharedStreamSignInListener(this))
                    .setNegativeButton(android.R.string.cancel, new SharedStreamNegativeListener(this))
                    .setOnCancelListener(new SharedStreamCancelListener(this)).create();
            break;
        case 15:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_email)
                    .setTitle(R.string.shared_stream_pick_contact_email_title)
                    .setItems(addresses, new ContactEmailChoiceListener(this, addresses))
                    .setOnCancelListener(new SharedStreamResolveCancelListener(this)).create();
            break;
        case 16:
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.auth_invite_prompt_title)
                    .setMessage(R.string.auth_invite_prompt_message)
                    .setPositiveButton(android.R.string.ok,
                            new InviteConversionPositiveListener(this))
                    .setNegativeButton(R.string.auth_sync_prompt_negative, new InviteConversionNegativeListener(this))
                    .setOnCancelListener(new InviteConversionCancelListener(this)).create();
            break;
        case 17:
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.switch_account_title)
                    .setMessage(Html.fromHtml(getString(R.string.switch_account_message)))
                    .setPositiveButton(R.string.switch_account_prompt_positive,
                            new SwitchAccountPositiveListener(this))
                    .setNegativeButton(R.string.switch_account_prompt_negative, new SwitchAccountNegativeListener(this))
                    .setOnCancelListener(new SwitchAccountCancelListener(this));
            dialog = alertBuilder.create();
            break;
        case 18:
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.location_options_dialog_title)
                    .setItems(R.array.location_option_choices, new NoteSortOrderListener(this)).create();
            break;
        case 19:
            // A plain Dialog with a custom layout and style, not an AlertDialog, so it has no
            // title or button bar and the layout's own views carry the actions.
            dialog = new Dialog(getActivity(), R.style.CameraGalleryDialog);
            dialog.setContentView(R.layout.nova_image_capture_dialog);
            TextView buttonText = (TextView) dialog.findViewById(R.id.button_camera);
            TextView buttonGallery = (TextView) dialog.findViewById(R.id.button_gallery);
            // On API 10 and below, 8dp is converted to pixels and added to the checkbox's left
            // padding; for example at density 1.5 this adds 12 px.
            if (Build.VERSION.SDK_INT <= 10) {
                int px = Math
                        .round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                getResources().getDisplayMetrics()));
                CheckBox remember = (CheckBox) dialog.findViewById(R.id.checkbox_remember);
                remember.setPadding(px + remember.getPaddingLeft(), remember.getPaddingTop(),
                        remember.getPaddingRight(), remember.getPaddingBottom());
            }
            // Both buttons receive the note id; the checkbox gets no listener here.
            buttonText.setOnClickListener(new CaptureCameraGalleryListener(this, noteId));
            buttonGallery.setOnClickListener(new CaptureGalleryListener(this, noteId));
            break;
        case 20:
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.space_options_dialog_title)
                    .setItems(R.array.space_option_choices, new NewNoteTypeListener(this, spaceId)).create();
            break;
        case 21:
            AlertDialog.Builder locationBuilder = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirm_enable_location_dialog_title)
                    .setMessage(R.string.confirm_enable_location_dialog_message)
                    .setPositiveButton(R.string.confirm_enable_location_dialog_positive,
                            new EnableLocationPositiveListener(this))
                    .setNegativeButton(R.string.confirm_enable_location_dialog_negative, new EnableLocationNegativeListener(this))
                            .setOnCancelListener(new EnableLocationCancelListener(this));
            dialog = locationBuilder.create();
            break;
        case 22:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.nova_people_info_dialog)
                    .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                    .setOnCancelListener(new DismissOnCancelListener(this)).create();
            break;
        case 23:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(
                            getString(R.string.nova_default_space_unsharable, title[0]))
                    .setPositiveButton(android.R.string.ok, new DismissOnClickSecondListener(this))
                    .setOnCancelListener(new DismissOnCancelSecondListener(this)).create();
            break;
        case 24:
            // Cases 24 to 29 pair up: the even case lists options without delete and the odd case
            // uses the "_owner" array with a delete option, each given the note and media ids.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_voice)
                    .setItems(R.array.voice_attachment_options, new VoiceAttachmentShareExportListener(this, noteId, mediaId))
                    .setOnCancelListener(new VoiceAttachmentDialogCancelListener(this)).create();
            break;
        case 25:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_voice)
                    .setItems(R.array.voice_attachment_options_owner,
                            new VoiceAttachmentOptionsWithDeleteListener(this, noteId, mediaId))
                    .setOnCancelListener(new VoiceAttachmentOptionsCancelListener(this)).create();
            break;
        case 26:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_photo)
                    .setItems(R.array.photo_attachment_options, new PhotoAttachmentShareExportListener(this, noteId, mediaId))
                    .setOnCancelListener(new PhotoAttachmentCancelListener(this)).create();
            break;
        case 27:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_photo)
                    .setItems(R.array.photo_attachment_options_owner,
                            new PhotoAttachmentOptionsWithDeleteListener(this, noteId, mediaId))
                    .setOnCancelListener(new PhotoAttachmentDialogCancelListener(this)).create();
            break;
        case 28:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_file)
                    .setItems(R.array.file_attachment_options, new FileAttachmentShareListener(this, noteId, mediaId))
                    .setOnCancelListener(new FileAttachmentCancelListener(this)).create();
            break;
        case 29:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attachment_option_title_file)
                    .setItems(R.array.file_attachment_options_owner,
                            new FileAttachmentOptionsWithDeleteListener(this, noteId, mediaId))
                    .setOnCancelListener(new FileAttachmentDialogCancelListener(this)).create();
            break;
        case 30:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.nova_space_picker_info_notmine_dialog)
                    .setPositiveButton(android.R.string.ok, new DismissOnClickThirdListener(this))
                    .setOnCancelListener(new DismissOnCancelThirdListener(this)).create();
            break;
        case 31:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.spacemaker_sign_back_in_dialog)
                    .setPositiveButton(android.R.string.ok, new SlideshowPositiveListener(this))
                    .setOnCancelListener(new DismissOnCancelFourthListener(this)).create();
            break;
        case 32:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.compare_sign_up_dialog)
                    .setPositiveButton(android.R.string.ok, new SlideshowSecondListener(this))
                    .setOnCancelListener(new DismissOnCancelFifthListener(this)).create();
            break;
        case 33:
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.samsung_sketch_dialog_title)
                    .setMessage(R.string.samsung_sketch_dialog_message)
                    .setPositiveButton(android.R.string.ok, new OpenSketchMarketListener(this))
                    .setNegativeButton(R.string.samsung_sketch_dialog_negative, new DismissOnClickFourthListener(this))
                    .setOnCancelListener(new DismissOnCancelSixthListener(this)).create();
            break;
        case 34:
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog = alertDialog;
            if (Build.VERSION.SDK_INT >= 8) {
                final AlertDialog finalDialog = (AlertDialog) dialog;
                final int finalIconId = iconId;
                // The icon id is applied only once the dialog is shown; below API 8 no show
                // listener is set and the icon is not applied.
                finalDialog.setOnShowListener(new DialogIconOnShowListener(this, finalDialog, finalIconId));
            }
            break;
        case 35:
            AccountPrefs prefs = AccountPrefs.from(getActivity());
            String docTypeMessage;
            // A non-empty MIME type gives the verbose message naming that type; a null or empty
            // one gives the short message. Both include the account description.
            if (mimeType != null && mimeType.length() != 0)
                docTypeMessage = getString(R.string.doc_attachment_type_not_allowed_verbose_dialog,
                        mimeType, prefs.accountDescription);
            else
                docTypeMessage = getString(R.string.doc_attachment_type_not_allowed_dialog,
                        prefs.accountDescription);
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(docTypeMessage)
                    .setPositiveButton(android.R.string.ok, new DismissOnClickFifthListener(this))
                    .setOnCancelListener(new DismissOnCancelSeventhListener(this)).create();
            break;
        default:
            // An unknown id gets the base class's plain Dialog.
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }
    
    /**
     * Looks up one media row and, when its file exists, attaches it to the intent as EXTRA_STREAM
     * and sets the intent type to the row's MIME type. Returns true only if a file was attached; a
     * detached fragment, a missing row or a missing file returns false and leaves the intent as it
     * was.
     */
    final boolean attachMediaToIntent(Intent intent, long resourceId, boolean shareAsAudio,
            ArrayList<Uri> export_paths) {
        boolean success = false;
        Activity activity = getActivity();
        if (activity != null) {
            
            // The id is joined straight into the selection string, so the query returns at most
            // the row with that _id.
            Cursor media = getActivity().getContentResolver().query(MediaContract.MEDIA_WITH_OWNER_URI,
                    mediaColumns, "_id == " + resourceId,
                    null, null);
            if (media != null) {
                if (media.moveToFirst()) {
                    int msynthtype = media.getInt(media.getColumnIndex("media_type_synth"));
                    // Skips attaching when audio-only sharing is requested and the media type is
                    // not 1.
                    if (!(shareAsAudio && msynthtype != 1)) {
                        String filename;
                        // media of type 1 is shared from an exported copy
                        if (msynthtype == 1) {
                            filename = BitmapUtils.getMediaPath(getActivity(),
                                    resourceId, "export");
                        } else
                            filename = media.getString(media.getColumnIndex("media_original"));
                        // filename can be null when the path helper or the column gives no value,
                        // and then nothing is attached.
                        if (filename != null) {
                            File file = new File(filename);
                            if (file != null && file.exists()) {
                                Uri mediaUri = Uri.fromFile(file);
                                intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                                intent.setType(media.getString(media
                                        .getColumnIndex("media_mime_type")));
                                // Files outside the external storage directory are also collected
                                // in export_paths, which the caller owns; a file under that
                                // directory is only attached.
                                if (!filename.startsWith(Environment.getExternalStorageDirectory()
                                        .getPath())) {
                                    export_paths.add(mediaUri);
                                }
                                success = true;
                            }
                        }
                    } // msynthtype
                } // media.moveToFirst()
                media.close();
            }
        }
        return success;
    }
    
    /**
     * Fits text plus a trailing label into characterLimit characters, cutting the text at a word
     * boundary and adding "... " before the label. For example text "the quick brown fox jumps
     * over" (30 chars), label "(x)" and limit 20 give slice 17, then 14; index 14 is 'n', so it
     * backs up to the space at 9 and returns "the quick... (x)".
     */
    final CharSequence ellipsizeText(CharSequence text, CharSequence label, int characterLimit) {
        // characterLimit must be at least the label length plus 3; otherwise the index below goes
        // negative and charAt throws.
        int sliceLength = characterLimit - label.length();
        CharSequence modText;
        if (text.length() > sliceLength) {
            sliceLength -= 3;
            // don't break in the middle of word
            if (text.charAt(sliceLength) != ' ') {
                // The index stops at 0 when the text has no earlier space, giving an empty slice
                // so the result is just "... " plus the label.
                while (text.charAt(sliceLength) != ' ' && sliceLength > 0) {
                    sliceLength--;
                }
                modText = text.toString().substring(0, sliceLength) + "... " + label;
            } else {
                modText = text.toString().substring(0, sliceLength) + "... " + label;
            }
            
        } else {
            // Short text is returned whole with one space and the label, which can be one
            // character longer than characterLimit.
            modText = text + " " + label;
        }
        return modText;
    }
    
    /**
     * Any id of 0 or more is deleted through the provider and then a sync is started if syncing is
     * enabled; -1, the "not supplied" default, does nothing.
     */
    void deleteMedia(long mediaId) {
        if (mediaId > -1) {
            getActivity().getContentResolver().delete(
                    ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId), null, null);
            SyncService.startSyncIfEnabled(getActivity());
        }
    }
    
    /**
     * Deletes one note row and starts a sync if syncing is enabled; a detached fragment or a
     * negative id does nothing.
     */
    final void deleteNote(long id) {
        Activity activity = getActivity();
        if (activity != null && id >= 0) {
            // An open pane showing the note closes, and the list shows again
            final Note note = (Note) getActivity().getSupportFragmentManager().findFragmentById(R.id.note_fragment);
            // The open pane is closed before the delete, so it never shows a note whose row is
            // gone; a pane showing a different note is left alone.
            if (note != null && note.getNoteId() == id) {
                note.closeNote();
                ((NoteList) getActivity().getSupportFragmentManager().findFragmentById(R.id.note_list_fragment))
                        .showListMode();
            }
            // The provider delete runs whether or not a pane was showing this note, and the sync
            // request follows it.
            getActivity().getContentResolver().delete(
                    ContentUris.withAppendedId(NotesContract.NOTES_URI, id), null, null);
            
            SyncService.startSyncIfEnabled(getActivity());
        }
    }
}
