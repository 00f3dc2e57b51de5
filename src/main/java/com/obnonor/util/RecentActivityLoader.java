/*
 * Builds the recent-activity feed from unread activity rows. loadActivities copies each row of the
 * joined activities query into a RecentActivity, and buildActivityItems turns those into
 * RecentActivityItem entries. createItem picks a builder by type and action, and the collapse
 * methods fold later matching rows into the first one, counting them and removing them from the
 * shared pending list. latestTimestamp carries a group's newest time from a collapse method to the
 * builder that called it, so those two steps must stay back to back. Items are then sorted with a
 * DescendingDateComparator given this loader.
 */
package com.obnonor.util;

import android.content.Context;
import android.database.Cursor;

import com.lorrebex.api.RecentActivity;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.RecentActivityItem;
import com.obnonor.notes.provider.ActivitiesContract;

import java.util.ArrayList;
import java.util.Collections;

public class RecentActivityLoader {
	
    /**
     * Projection for the joined query. The last three columns are aliased so loadActivities can
     * look them up as note_owner, stream_owner and stream_name.
     */
    private static final String[] ACTIVITY_COLUMNS =
            new String[] {"_id",
                            "api_id",
                            "type",
                            "action",
                            "activity_at",
                            "gifted_streams",
                            "read",
                            "stream_id",
                            "note_id",
                            "users._id AS note_owner",
                            "streams.stream_created_by AS stream_owner",
                            "streams.stream_name AS stream_name"};

    /**
     * Public selections for unread rows by category. Each ? takes a stream or note id, the gift
     * selection takes none, and each one adds read == 0.
     */
    public static String STREAM_UNREAD_SELECTION = 
            "stream_id == ? AND " +
    		"(type == \"stream\" OR " +
    		"(type == \"note\" AND " +
    		"action == \"deleted\")) AND " +
    		"read == 0";
    
    /**
     * Matches every non-note type for the note, plus note rows whose action is added.
     */
    public static String NOTE_UNREAD_SELECTION = 
            "note_id == ? AND " +
    		"(type != \"note\" OR " +
    		"action == \"added\") AND " +
    		"read == 0";
    
    public static String COMMENT_UNREAD_SELECTION = 
            "note_id == ? AND " +
            "type == \"comment\" AND " +
    		"read == 0";
    
    public static String MEDIA_UNREAD_SELECTION = 
            "note_id == ? AND " +
            "(type == \"image\" OR " +
            "type == \"attachment\" OR " + 
            "type == \"audio\") AND " +
    		"read == 0";
    
    public static String CHECKITEM_UNREAD_SELECTION = 
            "note_id == ? AND " +
            "type == \"checkitem\" AND " +
    		"read == 0";
    
    public static String GIFT_UNREAD_SELECTION = 
            "type == \"gift\" AND " +
    		"action == \"referral-free-space\" AND " +
            "read == 0";

    
    private Context context;
    /**
     * Newest activityAt of the group collapsed last, or -1 before any collapse. It is written by
     * collapseSimilar/collapseGifts and read right after by the item builders.
     */
    long latestTimestamp = -1;
    /**
     * The list walked by buildActivityItems; the collapse methods remove folded rows from it.
     */
    private ArrayList pending;
    /**
     * When true, the builders pass null text. The upgrade item is the exception and always gets
     * text.
     */
    boolean suppressText = false;
    
    public RecentActivityLoader(Context context, boolean suppressText) {
        this.context = context;
        this.suppressText = suppressText;
    }
    
    /**
     * Reads unread rows only, so buildActivityItems' own read check drops nothing here. The cursor
     * is closed in finally even if a column read throws.
     */
    public ArrayList loadActivities() {

        Cursor cursor = context.getContentResolver().query(
        		ActivitiesContract.ACTIVITIES_JOINED_URI,
                ACTIVITY_COLUMNS,
                "read == 0",
                null,
                null);
        ArrayList activities = new ArrayList(cursor.getCount());

        try {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the row loop.
                int idCol = cursor.getColumnIndex("_id");
                int apiIdCol = cursor.getColumnIndex("api_id");
                int typeCol = cursor.getColumnIndex("type");
	            int activityAtCol = cursor.getColumnIndex("activity_at");
	            int isReadCol = cursor.getColumnIndex("read");
	            int actionCol = cursor.getColumnIndex("action");
	            int giftCol = cursor.getColumnIndex("gifted_streams");
	            int streamIdCol = cursor.getColumnIndex("stream_id");
	            int noteIdCol = cursor.getColumnIndex("note_id");
	            int noteOwnerCol =
	            		cursor.getColumnIndex("note_owner");
	            int streamOwnerCol =
	            		cursor.getColumnIndex("stream_owner");
	            int streamNameCol = cursor.getColumnIndex("stream_name");

                do {
                    RecentActivity a = new RecentActivity();
                    a.rowId = cursor.getLong(idCol);
                    a.apiId = cursor.getString(apiIdCol);
                    a.type = cursor.getString(typeCol);
	                a.activityAt = cursor.getLong(activityAtCol);
	                a.read = cursor.getInt(isReadCol) != 0;
	                a.action = cursor.getString(actionCol);
	                a.giftedStreams = cursor.getInt(giftCol);
	                a.streamId = cursor.getLong(streamIdCol);
	                a.noteId = cursor.getLong(noteIdCol);
	                // The note owner, stream owner and stream name land in text, url and
	                // thumbnailUrl. The builders use thumbnailUrl as the stream name in their
	                // templates.
	                a.text = cursor.getString(noteOwnerCol);
	                a.url = cursor.getString(streamOwnerCol);
	                a.thumbnailUrl = cursor.getString(streamNameCol);

                    activities.add(a);
                } while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
        }

        return buildActivityItems(activities);
    }


    /**
     * pending and activities are the same list, so rows removed by a collapse shrink
     * activities.size() and are never visited as starting rows. Example: unread image-added rows
     * A, B and C on one note give one item for A with count 3, and the loop ends after i = 0. Rows
     * that are read, or that createItem rejects, produce no item.
     */
    public ArrayList buildActivityItems(ArrayList activities) {
        pending = activities;
        ArrayList items = new ArrayList(activities.size());
        RecentActivityItem item;
        for (int i = 0; i < activities.size(); i++) {
            if (!((RecentActivity) (pending.get(i))).read) {
            	item = createItem((RecentActivity) pending.get(i), i);
                if (item != null) {
                	items.add(item);
                }
	        }
        }

        // Sorting runs after all collapsing, so each item already holds its group's latest
        // timestamp.
        Collections.sort(items, new DescendingDateComparator(this));

        return items;
    }

    /**
     * Returns false for the type/action pairs createItem builds items for, except upgrade rows,
     * which return true. Any other pair, including unknown types, also returns true. A null type
     * or action throws NullPointerException.
     */
    public static boolean isDisplayable(RecentActivity item) {
        return item.type.equals("stream") ?
        			!item.action.equals("deleted") :
        	   item.type.equals("note") ?
        	   		!item.action.equals("added") && !item.action.equals("deleted") :
        	   item.type.equals("comment") ?
        	   		!item.action.equals("added") : 
	    	   item.type.equals("image") ?
	    	   		!item.action.equals("added") : 
	    	   item.type.equals("attachment") ?
	    	   		!item.action.equals("added") : 
	    	   item.type.equals("audio") ?
	    	   		!item.action.equals("added") : 
	    	   item.type.equals("checkitem") ?
	    	   		!item.action.equals("added") :
        	   item.type.equals("gift") ?
        			!item.action.equals("referral-free-space") :
        		   true;
    }

    /**
     * Returns null for any pair not listed, such as a stream row that is not deleted; upgrade rows
     * always get an item. Note, comment, media, checkitem and gift rows collapse their later
     * matches as a side effect.
     */
    RecentActivityItem createItem(RecentActivity item, int index) {

        if (item.type.equals("stream")) {

            if (item.action.equals("deleted")) {

                return createStreamDeleteItem(item);

            }

        } else if (item.type.equals("note")) {

            if (item.action.equals("added")) {

                return createNoteItem(item,
                							index,
                							R.string.activity_note_add,
                							R.string.activity_note_add_single);

            } else if (item.action.equals("deleted")) {

                return createNoteItem(item,
                							index,
                							R.string.activity_note_delete,
                							R.string.activity_note_delete_single);
            }

        } else if (item.type.equals("comment")) {

            if (item.action.equals("added")) {

                return createCountedItem(item,
		        							index,
		        							R.string.activity_comment_add,
		        							R.string.activity_comment_add_single);
            }

        } else if (item.type.equals("image")) {

            if (item.action.equals("added")) {

                return createCountedItem(item,
		        							index,
		        							R.string.activity_image_add,
		        							R.string.activity_image_add_single);
            }

        } else if (item.type.equals("attachment")) {

            if (item.action.equals("added")) {

                return createCountedItem(item,
		        							index,
		        							R.string.activity_attachment_add,
		        							R.string.activity_attachment_add_single);
            }

        } else if (item.type.equals("audio")) {

            if (item.action.equals("added")) {

                return createCountedItem(item,
		        							index,
		        							R.string.activity_audio_add,
		        							R.string.activity_audio_add_single);
            }

        } else if (item.type.equals("checkitem")) {

            if (item.action.equals("added")) {

                return createCountedItem(item,
		        							index,
		        							R.string.activity_checkitem_add,
		        							R.string.activity_checkitem_add_single);
            }

        } else if (item.type.equals("gift")) {

            if (item.action.equals("referral-free-space")) {

                return createGiftItem(item,
		                        			index,
		                        			R.string.activity_referral_free_space_add,
		                        			R.string.activity_referral_free_space_single);
            }

        } else if (item.type.equals("upgrade")) {

            return createUpgradeItem(item, index);
        }

        return null;

    }

    /**
     * Uses the row's own time, since nothing is collapsed.
     */
    RecentActivityItem createStreamDeleteItem(RecentActivity item) {
        String template = suppressText ? null :
                context.getString(R.string.activity_stream_delete, item.thumbnailUrl);
        return new RecentActivityItem(template, item, item.activityAt);
    }

    /**
     * The count shown is the row plus those folded into it. Example: two later note rows with the
     * same stream and action give collapsedCount 2, so the multi string gets 3 and the stream
     * name.
     */
    RecentActivityItem createNoteItem(RecentActivity item, int index, int multiResId, int singleResId) {
        int collapsedCount = collapseSimilar(index, item);
        String template = suppressText ? null :
                (collapsedCount + 1) == 1 ? context.getString(singleResId, item.thumbnailUrl) :
                context.getString(multiResId, collapsedCount + 1, item.thumbnailUrl);
        return new RecentActivityItem(template, item, latestTimestamp);
    }

    /**
     * Same counting as createNoteItem, but the strings take no stream name.
     */
    RecentActivityItem createCountedItem(RecentActivity item, int index, int multiResId, int singleResId) {
        int collapsedCount = collapseSimilar(index, item);
        String template = suppressText ? null :
                (collapsedCount + 1) == 1 ? context.getString(singleResId) :
                context.getString(multiResId, collapsedCount + 1);
        return new RecentActivityItem(template, item, latestTimestamp);
    }

    /**
     * Counts gifted streams rather than rows. Example: a row with 1 and later rows with 2 and 3
     * give 1 + 5 = 6 and the multi string. A lone row with 1 uses the single string.
     */
    RecentActivityItem createGiftItem(RecentActivity item,
    									int index,
    									int multiResId,
    									int singleResId) {
        int collapsedCount = collapseGifts(index, item);
        String template = suppressText ? null :
                (item.giftedStreams + collapsedCount) == 1 ? context.getString(singleResId) :
                	context.getString(multiResId, item.giftedStreams + collapsedCount);
        return new RecentActivityItem(template, item, latestTimestamp);
    }

    private RecentActivityItem createUpgradeItem(RecentActivity item, int index) {
        // Ignores suppressText and index; the text names the app.
        String template = context.getString(R.string.activity_new_version_available, context.getString(R.string.app_name));
        return new RecentActivityItem(template, item, item.activityAt);
    }

    // returns number collapsed
    int collapseSimilar(int startIndex, RecentActivity item) {
        // Folds each later row with the same stream, type and action into item, removing it from
        // pending. Non-note rows must also share the note; note rows group by stream only. j--
        // keeps the loop from skipping the row that shifts into the removed slot.
        RecentActivity otherItem;
        int collapsed = 0;
        // Starts from the item's own time, so a lone row keeps it.
        latestTimestamp = item.activityAt;

        for (int j = startIndex + 1; j < pending.size(); j++) {
            otherItem = (RecentActivity) pending.get(j);

            if (otherItem.streamId == item.streamId && 
            		(item.type.equals("note") || otherItem.noteId == item.noteId) && 
            		otherItem.type.equals(item.type) && 
            		otherItem.action.equals(item.action)) {
                collapsed++;
                latestTimestamp = Math.max(latestTimestamp, otherItem.activityAt);
                pending.remove(j);
                j--;
            }
        }

        return collapsed;
    }

    // returns number collapsed
    int collapseGifts(int startIndex, RecentActivity item) {
        // Gift rows fold regardless of stream or note. collapsed sums their giftedStreams, not
        // their count, and matching rows leave pending as in collapseSimilar.
        RecentActivity otherItem;
        int collapsed = 0;
        latestTimestamp = item.activityAt;

        for (int j = startIndex + 1; j < pending.size(); j++) {
            otherItem = (RecentActivity) pending.get(j);

            if (otherItem.type.equals("gift") && otherItem.action.equals("referral-free-space")) {
                collapsed += otherItem.giftedStreams;
                latestTimestamp = Math.max(latestTimestamp, otherItem.activityAt);
                pending.remove(j);
                j--;
            }
        }

        return collapsed;
    }
}
