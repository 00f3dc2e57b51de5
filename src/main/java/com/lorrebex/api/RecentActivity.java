/*
 * Carries one activity entry with its server ids, local row and object ids, and display text, and
 * turns it into a Parcel or into ContentValues for a database row. writeToParcel and the Parcel
 * constructor must list the fields in the same order and with the same types, because a Parcel
 * holds no field names. rowId, subject, actor, text, url, thumbnailUrl and the stream, object and
 * invite server ids travel through a Parcel but do not go into toContentValues.
 */
package com.lorrebex.api;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class RecentActivity implements Parcelable {
	public long rowId; // local use
	public String apiId;
	public String type;
	/**
	 * Starts at -1 rather than 0 until a value is assigned.
	 */
	public long activityAt = -1;
	
	public boolean read;
	public String action;
	public int giftedStreams;

    public String subject;
    public String actorName;
    public String actorAvatar;

	/**
	 * Each local id likewise starts at -1 until it is assigned.
	 */
	public long streamId = -1;
	public long noteId = -1;
	public long commentId = -1;
	public long mediaId = -1;
	public long checkItemId = -1;
	
	public String text;
	public String url;
	public String thumbnailUrl;

	// server ids of the stream, object and invite the activity is about
	public String streamApiId;
	public String objectId;
	public String inviteId;
	
	public RecentActivity() {}
	
	public RecentActivity(Parcel parcel) {
		rowId = parcel.readLong();
		apiId = parcel.readString();
		type = parcel.readString();
		activityAt = parcel.readLong();
		
		// The flag was written as 1 or 0, and any nonzero int is read back as true.
		read = (parcel.readInt() != 0);
		action = parcel.readString();
		giftedStreams = parcel.readInt();

        subject = parcel.readString();
        actorName = parcel.readString();
        actorAvatar = parcel.readString();
		
		streamId = parcel.readLong();
		noteId = parcel.readLong();
		commentId = parcel.readLong();
		mediaId = parcel.readLong();
		checkItemId = parcel.readLong();
		
		text = parcel.readString();
		url = parcel.readString();
		thumbnailUrl = parcel.readString();

		streamApiId = parcel.readString();
		objectId = parcel.readString();
		inviteId = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(apiId);
		dest.writeString(type);
		dest.writeLong(activityAt);
		
		// A Parcel has no boolean write here, so the flag is stored as an int.
		dest.writeInt(read ? 1 : 0);
		dest.writeString(action);
		dest.writeInt(giftedStreams);

        dest.writeString(subject);
        dest.writeString(actorName);
        dest.writeString(actorAvatar);
		
		dest.writeLong(streamId);
		dest.writeLong(noteId);
		dest.writeLong(commentId);
		dest.writeLong(mediaId);
		dest.writeLong(checkItemId);

		dest.writeString(text);
		dest.writeString(url);
		dest.writeString(thumbnailUrl);

		dest.writeString(streamApiId);
		dest.writeString(objectId);
		dest.writeString(inviteId);
	}

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("api_id", apiId);
        cv.put("type", type);
        // Values of -1 are written as they are, not turned into null.
        cv.put("activity_at", activityAt);
        // Stored as a Boolean, which SQLite keeps as 1 or 0.
        cv.put("read", read);
        cv.put("action", action);
        cv.put("gifted_streams", giftedStreams);
        cv.put("stream_id", streamId);
        cv.put("note_id", noteId);
        cv.put("comment_id", commentId);
        cv.put("media_id", mediaId);
        cv.put("checkitem_id", checkItemId);

        return cv;
    }

	/**
	 * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new RecentActivityCreator();

	@Override
	public String toString() {
		// Uses the same column names and fields as toContentValues, giving for example
		// "RecentActivity:[type=x api_id=y ... checkitem_id=-1]".
		StringBuilder s = new StringBuilder();
		s.append("RecentActivity:[");
		
		s.append("type" + "=" + type + " ");
		s.append("api_id" + "=" + apiId + " ");
		s.append("activity_at" + "=" + activityAt + " ");
		s.append("read" + "=" + read + " ");
		s.append("action" + "=" + action + " ");
		s.append("gifted_streams" + "=" + giftedStreams + " ");
		
		s.append("stream_id" + "=" + streamId + " ");
		s.append("note_id" + "=" + noteId + " ");
		s.append("comment_id" + "=" + commentId + " ");
		s.append("media_id" + "=" + mediaId + " ");
		s.append("checkitem_id" + "=" + checkItemId);
		
		s.append("]");
		
		return s.toString();
	}
}
