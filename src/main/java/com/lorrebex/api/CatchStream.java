package com.lorrebex.api;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stream with its metadata; toContentValues maps it to stream_ columns.
 */
public class CatchStream {
    public long localId;

    /** The API id */
    public String apiId;

    public String serverModifiedAt;

    /** The stream name */
    public String name;

    /** The username associated with the stream's owner */
    public String userId;

    /** A display-friendly name of the username associated with the stream's owner */
    public String userName;

    /** The stream position specified by the user */
    public int position;

    /** All annotations for this stream */
    public JSONObject annotations;

    /** Timestamps for stream creation or modification. */
    public long createdAt;  // Client-side stream creation time
    public long modifiedAt; // Client-side stream modification time

    /** Server timestamps for stream creation or deletion. */
    public String serverCreatedAt;  // Server-side creation time
    public String serverDeletedAt;  // Server-side deletion time

    /** The number of contributors */
    public int contributorCount;

    /** The contributors */
    public ArrayList contributors;

    /** The number of objects in the stream */
    public int objectCount;

    /** The objects in the stream */
    public ArrayList objects;

    /** The pending operation, if any, on the stream */
    public int pendingOp;

    public CatchStream() {
        reset();
    }

    public boolean isServerDeleted() {
        return (serverDeletedAt != null && serverDeletedAt.length() > 0 &&
                !serverDeletedAt.equals("0"));
    }

    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues();

        ret.put("stream_api_id", this.apiId);
        ret.put("stream_pending_op", this.pendingOp);
        ret.put("stream_name", (this.name != null) ? this.name : "");
        ret.put("stream_created_at", this.createdAt);
        ret.put("stream_modified_at", this.modifiedAt);
        // A non-null serverModifiedAt must be numeric, or Long.valueOf throws
        // NumberFormatException; null is stored as 0.
        ret.put("stream_server_modified_at",
                (this.serverModifiedAt != null) ? Long.valueOf(this.serverModifiedAt) : 0L);

        // Only -1 is skipped; the reset value Integer.MAX_VALUE is written.
        if (this.position != -1) {
            ret.put("stream_position", this.position);
        }

        // Set the annotation data and parse the color, if set.

        if (this.annotations != null && this.annotations.length() > 0) {
            ret.put("stream_annotations", this.annotations.toString());

            // The color column is written only for a present, non-null color.
            if (this.annotations.has("user:color") &&
                    !this.annotations.isNull("user:color")) {

                String colorCode = null;
                try {
                    colorCode = this.annotations.getString("user:color");
                } catch (JSONException e) {
                    // No color code to set.
                }

                if (colorCode != null) {
                    ret.put("stream_color_code", colorCode);
                }
            }
        } else {
            // Clears the annotations but leaves stream_color_code out, not null.
            ret.put("stream_annotations", (String) null);
        }

        return ret;
    }

    public void reset() {
        localId = -1;
        // The id is reset to the string "-1", not null.
        apiId = "-1";
        serverModifiedAt = null;
        name = null;
        userId = null;
        userName = null;
        annotations = null;
        position = Integer.MAX_VALUE;
        createdAt = -1;
        modifiedAt = -1;
        serverCreatedAt = null;
        serverDeletedAt = null;
        contributorCount = -1;
        contributors = null;
        objectCount = -1;
        objects = null;
        pendingOp = 0;
    }

    public String toString() {
        String ret = new String();

        ret += "apiId:" + apiId +
                " serverModifiedTime:" + serverModifiedAt +
                " name:" + name +
                " userId:" + userId +
                " userName:" + userName +
                " position:" + position +
                " createdAt:" + createdAt +
                " modifiedAt:" + modifiedAt +
                " serverCreatedAt:" + serverCreatedAt +
                " serverDeletedAt:" + serverDeletedAt +
                " contributorCount:" + contributorCount +
                " contributors:" + contributors +
                " objectCount:" + objectCount +
                " objects:" + objects +
                " annotations: " + ((annotations != null) ? annotations.toString() : "null");

        return ret;
    }

    /**
     * Empty input or JSON that fails to parse leaves annotations null, with no error raised.
     */
    public void setAnnotations(String jsonAnnotations) {
        if (jsonAnnotations == null || jsonAnnotations.length() == 0) {
            annotations = null;
        } else {
            try {
                annotations = new JSONObject(jsonAnnotations);
            } catch (JSONException e) {
                annotations = null;
            }
        }
    }

    /**
     * Convenience method to return the color code for the stream. This simply returns null
     * if it is not set.
     * @return the color code of the stream
     */
    public String getColor() {
        String ret = null;

        if (this.annotations != null && this.annotations.has("user:color") &&
                !this.annotations.isNull("user:color")) {
            try {
                ret = this.annotations.getString("user:color");
            } catch (JSONException e) {
                // No color code to set.
            }
        }

        return ret;
    }

    /**
     * Convenience method to update the color for the stream. This removes the annotation if the
     * color code is null. No other annotations are modified or introduced.
     * @param colorCode the color code, or null
     */
    public void setColor(String colorCode) {
        // Create an annotations object if one doesn't exist
        if (this.annotations == null) {
            // Created even when clearing a color; an empty object is saved as null annotations.
            this.annotations = new JSONObject();
        }

        if (colorCode != null) {
            try {
                this.annotations.put("user:color", colorCode);
            } catch (JSONException e) {
                // Leave the annotation unchanged.
            }
        } else {
            this.annotations.remove("user:color");
        }
    }

    /**
     * Null passes through; values of up to 64 characters are returned unchanged.
     */
    public static String truncate(String value) {
        String ret = value;
        int maxLength = 64;

        if (value != null && value.length() > maxLength) {
            ret = value.substring(0, maxLength);
        }

        return ret;
    }
}
