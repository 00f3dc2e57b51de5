/*
 * Binds rows of a notes cursor into list items that show up to four preview lines of text, a
 * thumbnail, status icons, a reply count, tags, the author, a date and a star checkbox. Only the
 * `_id` is taken from the list cursor. bindView then queries the notes provider again for that id
 * with PROJECTION and reads every displayed field from that fresh row. Display settings are cached
 * from the default shared preferences by loadPreferences, which runs at construction and again on
 * any preference change, so rows pick up new values when next bound. Clicking the star writes
 * through the provider, asks the parent fragment to show the note, starts a sync and logs an
 * analytics event.
 */
package com.obnonor.notes.adapter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrebex.account.CatchAccountPrefs;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.NoteListFragment;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.ImageLoader;
import com.obnonor.util.ImageUtil;
import com.obnonor.util.TagUtil;
import com.obnonor.util.TextUtil;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

public class NoteListAdapter extends SimpleCursorAdapter
                             implements OnSharedPreferenceChangeListener {

    /**
     * Columns read by bindView from its per-row query. Each is looked up by name with
     * getColumnIndex, so a column bindView reads must stay listed here.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        "nodeid",
        "parent_id",
        "owner",
        "owner_id",
        "created",
        "timestamp",
        "reminder",
        "text",
        "photo_thumb",
        "voice",
        "attachment",
        "note_mode",
        "publicURL",
        "child_count",
        "latitude",
        "longitude",
        "altitude",
        "speed",
        "bearing",
        "accuracy_position",
        "accuracy_altitude",
        "annotation_starred"
    };

    /**
     * Default preferences. This adapter registers as their listener in the constructor and
     * unregisters in finalize.
     */
    private SharedPreferences mPrefs;
    /**
     * Thumbnail loader, built with the same maximum dimension that sizes mThumbnailParams.
     */
    private ImageLoader mImageLoader;

    /**
     * Only decides whether the date shown is the created time or the modified timestamp.
     */
    private String mSortOrder;

    /**
     * Main preview text size; mTextSubSize is derived from it in loadPreferences.
     */
    private float mTextSize;
	private float mTextSubSize;

    private int mPreviewLines;

    /**
     * While this is false every note counts as the user's own, so the author is hidden and the
     * star is enabled.
     */
    private boolean mAccountRefreshed;
    /**
     * Used to decide whether a note's owner is the current account.
     */
    public CatchAccountPrefs mAccount;

    /**
     * One shared square size applied to every row's thumbnail view in newView.
     */
    private LinearLayout.LayoutParams mThumbnailParams;

    private Context mContext;
    private GoogleAnalyticsTracker mTracker;
    private LayoutInflater mInflater;

    /**
     * Fragment asked to show a note before its star change is written.
     */
    private NoteListFragment mParent;

    /**
     * Row layout inflated in newView.
     */
    private int mLayout;

    public NoteListAdapter(Context context, NoteListFragment parent, GoogleAnalyticsTracker tracker, int layout, Cursor cursor,
                           String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        mContext = context;
        mParent = parent;
        mTracker = tracker;
        mInflater = LayoutInflater.from(context);
        mLayout = layout;

        // Get notified of preference changes
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener fires for any key, so loadPreferences reruns even for keys this adapter
        // never reads.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        int densityDpi = ImageUtil.calculateDensityDpi(context);
        mImageLoader = new ImageLoader(ImageUtil.getMaxThumbnailDimension(densityDpi, false), true, densityDpi);

        // Prepare thumbnail preview image parameters
        int maxDimension = ImageUtil.getMaxThumbnailDimension(densityDpi, false);
        // Same maximum dimension as the loader above, so thumbnails fit their views.
        mThumbnailParams = new LinearLayout.LayoutParams(maxDimension, maxDimension);

        mAccount = CatchAccountPrefs.getInstance(context);

        // Must come after mPrefs is assigned, because it reads from it.
        loadPreferences();
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the listener only when the adapter is garbage collected.
        if (mPrefs != null)
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads every cached value regardless of key; rows already on screen keep the old values
        // until rebound.
        loadPreferences();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
       // Inflated without attaching; parent only supplies layout parameters.
       View view = mInflater.inflate(mLayout, parent, false);

       TextView tvText1 = (TextView)view.findViewById(R.id.list_header);
       TextView tvText2 = (TextView)view.findViewById(R.id.list_header_2);
       TextView tvText3 = (TextView)view.findViewById(R.id.list_header_3);
       TextView tvText4 = (TextView)view.findViewById(R.id.list_header_4);

       TextView tvComment = (TextView)view.findViewById(R.id.list_reply);
       TextView tvTags = (TextView)view.findViewById(R.id.list_label);
       ImageView ivThumbnail = (ImageView)view.findViewById(R.id.list_thumbnail);
       TextView tvAuthor = (TextView)view.findViewById(R.id.list_author);
       TextView tvDate = (TextView)view.findViewById(R.id.list_timestamp);


       // Sizes set at creation; bindView sets them again on every bind so recycled rows follow
       // later preference changes.
       tvText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
       tvText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
       tvText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
       tvText4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

       tvComment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSubSize);
       tvTags.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSubSize);
       tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSubSize);
       tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSubSize);

       ivThumbnail.setLayoutParams(mThumbnailParams);

       // Binds right away so a new row is filled before it is returned.
       bindView(view, context, cursor);

       return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvText1 = (TextView)view.findViewById(R.id.list_header);
        TextView tvText2 = (TextView)view.findViewById(R.id.list_header_2);
        TextView tvText3 = (TextView)view.findViewById(R.id.list_header_3);
        TextView tvText4 = (TextView)view.findViewById(R.id.list_header_4);

        ImageView ivVoice = (ImageView)view.findViewById(R.id.voice_icon);
        ImageView ivAttachment = (ImageView)view.findViewById(R.id.attachment_indicator);
        ImageView ivShared = (ImageView)view.findViewById(R.id.shared_icon);
        ImageView ivReminder = (ImageView)view.findViewById(R.id.reminder_icon);
        ImageView ivGeotag = (ImageView)view.findViewById(R.id.geotag_icon);
        ImageView ivComment = (ImageView)view.findViewById(R.id.replies_icon);

        TextView tvComment = (TextView)view.findViewById(R.id.list_reply);
        TextView tvTags = (TextView)view.findViewById(R.id.list_label);
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.list_thumbnail);
        TextView tvAuthor = (TextView)view.findViewById(R.id.list_author);
        TextView tvDate = (TextView)view.findViewById(R.id.list_timestamp);

        final CheckBox cbStar = (CheckBox) view.findViewById(R.id.star);

        // Refresh current text size
        tvText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        tvText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        tvText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        tvText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);

        tvComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
        tvTags.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);

        // With no usable cursor the row keeps whatever it last showed and no star listener is
        // attached.
        if (cursor == null || cursor.isClosed()) return;

        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // Second query per bind that fetches this note's full row by id, so every field reflects
        // the provider at bind time.
        Cursor thisRow = mContext.getContentResolver().query(NotePad.Notes.CONTENT_URI,
                                                    PROJECTION,
                                                    "_id = ?",
                                                    new String[] {Long.toString(id)},
                                                    null);

        // If the query returns null or finds no row, the fields keep their recycled values but the
        // star listener is still replaced below.
        if (thisRow != null) {
            try {
            if (!thisRow.isClosed() && thisRow.moveToFirst()) {

                final String text = thisRow.getString(thisRow.getColumnIndex("text"));

                // Resets all four lines first so a recycled row never shows another note's text; a
                // note with no text lines keeps the untitled string.
                tvText1.setText(Html.fromHtml(mContext.getString(R.string.notelist_title_empty_note))); // set untitled
                tvText2.setText(" "); // Set blank
                tvText3.setText(" "); //set blank
                tvText4.setText(" "); //set blank


                // The HTML text is converted to plain text and split on newlines; StringTokenizer
                // skips empty tokens, so blank lines are not counted.
                StringTokenizer st = new StringTokenizer(TextUtil.htmlToPlainText(text == null ? "" : text.trim()), "\n");
                int linesInNote = st.countTokens();

                int line3visible = View.VISIBLE;
                int line4visible = View.VISIBLE;

                if(!(mPreviewLines >= 3 && linesInNote >= 3)) line3visible = View.GONE;
                if(!(mPreviewLines >= 4 && linesInNote >= 4)) line4visible = View.GONE;

                tvText3.setVisibility(line3visible);
                tvText4.setVisibility(line4visible);


                int setLine = 1;
                // keep count of the lines we've assigned in this loop, and never assign more lines
                // than were set in the preferences.
                StringBuffer line = new StringBuffer();
                while (st.hasMoreTokens()) {
                    line.setLength(0);
                    line.append(st.nextToken().trim());
                    // Each trimmed line is cut to 256 characters.
                    if (line.length() > 256) {
                        line.setLength(256);
                    }
                    switch (setLine) {
                    case 1:
                        tvText1.setText(line);
                        break;
                    case 2:
                        tvText2.setText(line);
                        break;
                    case 3:
                        tvText3.setText(line);
                        break;
                    case 4:
                        tvText4.setText(line);
                        break;
                    default:
                        // ignore
                        break;
                    }
                    setLine += 1;
                    // Stops at whichever comes first, the preferred line count or the note's own
                    // line count.
                    if ((setLine > mPreviewLines) || (setLine > linesInNote))
                        break;
                }

                // Thumbnail
                String thumbnail = thisRow.getString(thisRow.getColumnIndex("photo_thumb"));
                // Three cases: a missing file under external storage gets a missing or offline
                // placeholder depending on mount state, a missing file elsewhere hides the view,
                // and an existing file goes through mImageLoader.
                if (thumbnail != null && thumbnail.length() > 0) {
                    File file = new File(thumbnail);
                    if (!file.exists() && thumbnail.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            ivThumbnail.setImageResource(R.drawable.sd_image_missing_thumb);
                        } else {
                            ivThumbnail.setImageResource(R.drawable.sd_image_offline_thumb);
                        }
                        ivThumbnail.setVisibility(View.VISIBLE);
                    } else if (!file.exists()){
                        // Clears the bitmap so a recycled row doesn't keep another note's image.
                        ivThumbnail.setImageBitmap(null);
                        ivThumbnail.setVisibility(View.GONE);
                    } else {
                        mImageLoader.load(thumbnail, ivThumbnail);
                        ivThumbnail.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivThumbnail.setImageBitmap(null);
                    ivThumbnail.setVisibility(View.GONE);
                }


                // Voice Notes
                ivVoice.setVisibility((thisRow.getString(thisRow.getColumnIndex("voice")) != null) ? View.VISIBLE : View.GONE);

                // Image Attachments
                ivAttachment.setVisibility((thisRow.getString(thisRow.getColumnIndex("attachment")) != null) ? View.VISIBLE : View.GONE);

             // shared notes
                String mode = thisRow.getString(thisRow.getColumnIndex("note_mode"));
                // Only these two mode values show the shared icon; a null mode hides it.
                boolean isShared = "shared".equals(mode) || "public".equals(mode);
                ivShared.setVisibility(isShared ? View.VISIBLE : View.GONE);

                // Reminder
                if(thisRow.getLong(thisRow.getColumnIndex("reminder")) > new Date().getTime()){
                    ivReminder.setVisibility(View.VISIBLE);
                }else{
                    ivReminder.setVisibility(View.GONE);
                }

                // Geotag
                if(thisRow.getDouble(thisRow.getColumnIndex("latitude")) != 0 && thisRow.getDouble(thisRow.getColumnIndex("longitude")) != 0){
                    ivGeotag.setVisibility(View.VISIBLE);
                }else{
                    ivGeotag.setVisibility(View.GONE);
                }

                // Comments/replies
                long numReplies = thisRow.getLong(thisRow.getColumnIndex("child_count"));

                // The reply count appears as text beside its icon; zero or less hides both.
                if (numReplies > 0) {
                    tvComment.setText(Long.toString(numReplies));
                    tvComment.setVisibility(View.VISIBLE);
                    ivComment.setVisibility(View.VISIBLE);
                } else {
                    tvComment.setText("");
                    tvComment.setVisibility(View.GONE);
                    ivComment.setVisibility(View.GONE);
                }

                // Tags
                String tags = "";
                // Tags are taken from the raw stored text, not from the plain-text preview.
                if (text != null && text.length() > 0)
                    tags = TagUtil.getTagsDecorated(text).toString();
                tvTags.setText(tags);

                // Author
                String author = thisRow.getString(thisRow.getColumnIndex("owner"));
                // Until account info has been refreshed, every note is treated as the user's own.
                boolean isMine = mAccount.isMine(author) || !mAccountRefreshed;
                tvAuthor.setText(author);
                tvAuthor.setVisibility(isMine ? View.GONE : View.VISIBLE);

                // Date
                long date;
                // Only the two created sort orders show the created time; any other value,
                // including the default, shows the modified timestamp.
                if ("noteprefs_sort_order_created_asc".equals(mSortOrder) ||
                    "noteprefs_sort_order_created_desc".equals(mSortOrder)) {
                    date = thisRow.getLong(thisRow.getColumnIndex("created"));
                } else {
                    date = thisRow.getLong(thisRow.getColumnIndex("timestamp"));
                }
                // Date only, in the device's short date format.
                tvDate.setText(DateFormat.getDateFormat(mContext).format(new Date(date)));

                // Star
                int starred = thisRow.getInt(thisRow.getColumnIndex("annotation_starred"));
                // Only the value 1 counts as starred.
                cbStar.setChecked(starred==1);

                // only allow users to star their own notes
                cbStar.setEnabled(isMine);
            }
            } finally {
                thisRow.close();
            }
        }

        // if these checkboxes get clicked, mark the note as starred/unstarred
        cbStar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Read after the click has toggled the box, so this is the new state.
                boolean isChecked = ((CheckBox)v).isChecked();

                // Make it active, then mark it as starred.
                mParent.showDetails(id);

                ContentValues values = new ContentValues();
                // Written for this note's URI only; the list itself updates through whatever the
                // provider notifies.
                values.put("annotation_starred", isChecked);
                mContext.getContentResolver().update(ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, id), values, null, null);
                // Sync is started after the local update is written.
                Notes.sync(mContext);
                // Event value is 1 for starred and 0 for unstarred.
                mTracker.trackEvent("NoteViewFragment", "Star", "Toggled", (isChecked)? 1 : 0);
            }
        });

    }

    /**
     * Reads every cached display setting, using string defaults for list-style preferences.
     */
    private void loadPreferences() {

        // Read here so a later account refresh, signalled through preferences, updates ownership
        // checks.
        mAccountRefreshed = mPrefs.getBoolean("ACCOUNT_INFO_REFRESHED", false);

        // Get number of lines to preview
        mPreviewLines = Integer.parseInt(mPrefs.getString("noteprefs_preview_lines", "3"));

        // Set the sort order preference
        mSortOrder = mPrefs.getString("noteprefs_sort_order", "noteprefs_sort_order_modified_desc");

        // Set the preference defined text size
        String listTextSize = mPrefs.getString("noteprefs_listtextsize", "15");

        // We have to catch the exception here in the case where the user has
        // somehow selected a non-numeric value for the preference.
        try {
            mTextSize=Float.parseFloat(listTextSize);
        }
        catch (NumberFormatException e) {
            Log.e(mContext.getString(R.string.app_name), "malformed text size value in prefs: \"" + listTextSize + "\"");
            mTextSize=15.0F;
        }
		// Example: size 18 gives a sub size of 15, size 15 gives 12, and size 14 stays 14, so
		// sizes below 15 are not reduced.
		mTextSubSize = (mTextSize < 15.0F) ? mTextSize : mTextSize - 3.0F;
    }

    /**
     * Linear scan of the adapter's own cursor, returning -1 when the cursor is null, closed or
     * empty, or the id is absent. It moves that shared cursor, leaving it on the match or past the
     * end.
     */
    public int getPositionForId(long id) {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                if (id == cursor.getLong(cursor.getColumnIndex("_id"))) {
                    return cursor.getPosition();
                }
            } while(cursor.moveToNext());
        }

        return -1;
    }
}
