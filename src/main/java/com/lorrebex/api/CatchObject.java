package com.lorrebex.api;

import android.content.ContentValues;

import java.io.File;
import java.util.ArrayList;

import com.obnonor.util.TimeConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record for every object type (note, comment, check item, media); toContentValues picks the
 * columns by type, and equality depends on localId alone.
 */
public class CatchObject {

    /**
     * Sole basis of equals and hashCode; reset leaves it untouched and copyFrom does not copy it,
     * so a copied object keeps its own identity.
     */
    public long localId;

    /** The API id */
    public String apiId;

    /** The owner of the object (if shared) */
    public String ownerId;

    /** The display name of the owner */
    public String ownerName;

    public String serverModifiedAt;

    /**
     * The object type
     * Values are "note", "comment", "image", "audio", "checkitem", etc.
     */
    public String type;

    /** Timestamps for object creation or modification. */
    public long createdAt;
    public long modifiedAt;

    /** Server timestamp for object deletion */
    public String serverDeletedAt;

    /**
     * Set to -1 by reset; written as parent_id for notes, comments and check items.
     */
    public long parentId;

    public String parentApiId;

    public boolean isPublic;

    /**
     * The object text.
     */
    public String text;

    public long sortOrder;

    public boolean synced;

    public LocationInfo location;

    public boolean visible;

    public boolean flagged;

    public int priority;

    /**
     * If this is a media object:
     * <ul>
     *    <li>data is the File containing the data</li>
     *    <li>contentType is the media MIME type</li>
     *    <li>size is the size of the media</li>
     *    <li>filename is the filename for the media</li>
     * </ul>
     */
    public File data;

    /** The MIME type of the media (maps to media_mime_type) */
    public String contentType;

    /** The size of the media attachment */
    public long size;

    /** The filename of the media attachment, if any */
    public String filename;

    public String extra;

    public String source;

    public String sourceId;

    public String noteAnnotation;

    public boolean loadingComments;

    /** If this is a check item, this is whether the item has been checked; 1=checked, 0=unchecked. */
    public boolean checked;

    /** If this is a check item that has been checked, this is the API id of the user that checked it. */
    public String checkedById;

    /** If this is a check item that has been checked, this is the display name of the user that checked it. */
    public String checkedByName;

    /** If this is a check item, this is the position within the list of check items. */
    public long position;

    /** The tags for this note */
    public ArrayList tags;

    /** The annotations for this object */
    public JSONObject annotations;

    /** The stream ids for this note */
    public ArrayList streamApiIds;

    /** The pending operation, as needed */
    public int pendingOp;

    /** Shared from the older (v2) service */
    public boolean legacyV2Share;

    /** For a media row: the thumbnail path, and whether the voice hint is set */
    public String lastAction;
    public boolean lastActionDone;

    /**
     * reset sets every field but localId to its empty value; localId starts at 0.
     */
    public CatchObject() {
        super();

        reset();
    }

    /**
     * Convenience method to indicate if this object is media
     * @return true if the object type is "image", "audio", "attachment", or "video"
     */
    public boolean isMedia() {
        // A null type gives false, since equals is called on the literals.
        return "image".equals(type) || "audio".equals(type) ||
                "attachment".equals(type) || "video".equals(type);
    }

    /**
     * Convenience method to indicate if this object is a check item
     * @return true if the object type is "checkitem"
     */
    public boolean isCheckItem() {
        return "checkitem".equals(type);
    }

    /**
     * Convenience method to calculate whether this object is deleted on the server
     * @return true if this object has been deleted on the server
     */
    public boolean isServerDeleted() {
        // Empty text and "0" both count as not deleted, so a serverDeletedAt of "0" leaves the
        // object live.
        return (serverDeletedAt != null && serverDeletedAt.length() > 0 && !serverDeletedAt.equals("0"));
    }

    /**
     * Convenience method to add a note tag
     * @param tag the tag to add
     */
    public void addTag(String tag) {
        // Created on first use; duplicates are kept and order follows the calls.
        if (tags == null) {
            tags = new ArrayList();
        }

        tags.add(tag);
    }

    /**
     * Convenience method to add a String annotation to this object
     */
    public void putAnnotation(String key, String value) throws JSONException {
        // An existing value under the same key is replaced.
        if (annotations == null) {
            annotations = new JSONObject();
        }

        annotations.put(key, value);
    }

    /**
     * Convenience method to add a double annotation to this object
     */
    public void putAnnotation(String key, double value) throws JSONException {
        // JSONObject rejects NaN and infinite doubles with JSONException.
        if (annotations == null) {
            annotations = new JSONObject();
        }

        annotations.put(key, value);
    }

    /**
     * Convenience method to add a boolean annotation to this object
     */
    public void putAnnotation(String key, boolean value) throws JSONException {
        if (annotations == null) {
            annotations = new JSONObject();
        }

        annotations.put(key, value);
    }

    /**
     * Created on first use; duplicate ids are not filtered.
     */
    public void addStreamId(String streamId) {
        if (streamApiIds == null) {
            streamApiIds = new ArrayList();
        }

        streamApiIds.add(streamId);
    }

    /**
     * Does nothing when other is null. Lists, annotations, location and data are shared by
     * reference, so later changes through either object show in both.
     */
    public void copyFrom(CatchObject other) {
        if (other != null) {
            apiId = other.apiId;
            ownerId = other.ownerId;
            ownerName = other.ownerName;
            serverModifiedAt = other.serverModifiedAt;
            type = other.type;
            createdAt = other.createdAt;
            modifiedAt = other.modifiedAt;
            serverDeletedAt = other.serverDeletedAt;
            parentId = other.parentId;
            parentApiId = other.parentApiId;
            isPublic = other.isPublic;
            text = other.text;
            sortOrder = other.sortOrder;
            synced = other.synced;
            location = other.location;
            visible = other.visible;
            priority = other.priority;
            data = other.data;
            contentType = other.contentType;
            size = other.size;
            filename = other.filename;
            extra = other.extra;
            source = other.source;
            sourceId = other.sourceId;
            noteAnnotation = other.noteAnnotation;
            loadingComments = other.loadingComments;
            checked = other.checked;
            checkedById = other.checkedById;
            checkedByName = other.checkedByName;
            position = other.position;
            tags = other.tags;
            annotations = other.annotations;
            streamApiIds = other.streamApiIds;
            pendingOp = other.pendingOp;
        }
    }

    /**
     * type must be non-null, or type.equals throws. A type matching no branch returns empty
     * values. JSONException comes from annotation values that cannot be read as the expected type.
     */
    public ContentValues toContentValues() throws JSONException {
        ContentValues ret = new ContentValues();
        if (type.equals("note") || type.equals("comment")) {

            ret.put("parent_id", parentId);
            ret.put("nodeid", apiId);
            // A missing parent is stored as an empty string rather than null.
            ret.put("parent_nodeid", (this.parentApiId != null) ? this.parentApiId : "");
            // The owner columns are written only when both id and name are known; otherwise they
            // are left out rather than set to null.
            if (this.ownerId != null && this.ownerName != null) {
                ret.put("owner_id", this.ownerId);
                ret.put("owner",    this.ownerName);
            }

            ret.put("created", this.createdAt);
            ret.put("timestamp",  this.modifiedAt);
            ret.put("text",  (this.text != null) ? this.text : "");
            // When not public, note_mode is left out, not set to another value.
            if (this.isPublic) {
                ret.put("note_mode", "public");
            }
            ret.put("server_modified_at", this.serverModifiedAt);
            ret.put("api_pending_op", this.pendingOp);
            // Every column derived from annotations is always written, with false or 0 when its
            // key is absent, so values from an earlier save are overwritten.
            if (this.annotations != null && this.annotations.length() > 0) {
                ret.put("annotations", this.annotations.toString());
                if (this.annotations.has("catch:starred")) {
                    ret.put("annotation_starred", this.annotations.getBoolean("catch:starred"));
                } else {
                    ret.put("annotation_starred", false);
                }

                if (this.annotations.has("catch:reminder_at")) {
                    String reminderAt = this.annotations.getString("catch:reminder_at");
                    TimeConverter tc = new TimeConverter();
                    // The reminder column holds whatever TimeConverter.parseTime returns for the
                    // annotation string.
                    ret.put("reminder", tc.parseTime(reminderAt));
                } else {
                    ret.put("reminder", 0L);
                }

                if (this.annotations.has("location:latitude")) {
                    ret.put("latitude", this.annotations.getDouble("location:latitude"));
                } else {
                    ret.put("latitude", 0d);
                }

                if (this.annotations.has("location:longitude")) {
                    ret.put("longitude", this.annotations.getDouble("location:longitude"));
                } else {
                    ret.put("longitude", 0d);
                }

                if (this.annotations.has("location:speed")) {
                    ret.put("speed", this.annotations.getDouble("location:speed"));
                } else {
                    ret.put("speed", 0d);
                }

                if (this.annotations.has("location:bearing")) {
                    ret.put("bearing", this.annotations.getDouble("location:bearing"));
                } else {
                    ret.put("bearing", 0d);
                }

                if (this.annotations.has("location:altitude")) {
                    ret.put("altitude", this.annotations.getDouble("location:altitude"));
                } else {
                    ret.put("altitude", 0d);
                }

                if (this.annotations.has("location:accuracy")) {
                    // The annotation key location:accuracy maps to the column accuracy_position.
                    ret.put("accuracy_position", this.annotations.getDouble("location:accuracy"));
                } else {
                    ret.put("accuracy_position", 0d);
                }

                if (this.annotations.has("location:altitude_accuracy")) {
                    // The annotation key location:altitude_accuracy maps to the column
                    // accuracy_altitude.
                    ret.put("accuracy_altitude", this.annotations.getDouble("location:altitude_accuracy"));
                } else {
                    ret.put("accuracy_altitude", 0d);
                }

            } else {
                // With no annotations, the stored JSON is cleared and every derived column is
                // reset.
                ret.put("annotations", (String) null);
                ret.put("annotation_starred", false);
                ret.put("reminder", 0L);
                ret.put("latitude", 0d);
                ret.put("longitude", 0d);
                ret.put("speed", 0d);
                ret.put("bearing", 0d);
                ret.put("altitude", 0d);
                ret.put("accuracy_position", 0d);
                ret.put("accuracy_altitude", 0d);
            }
        } else if (type.equals("checkitem")) {

            // Check items use api_id and modified, not nodeid and timestamp; checked is stored as
            // 1 or 0.
            ret.put("api_id", this.apiId);
            ret.put("parent_id", this.parentId);
            ret.put("created", this.createdAt);
            ret.put("modified", this.modifiedAt);
            ret.put("server_modified_at", this.serverModifiedAt);
            ret.put("text", (this.text != null) ? this.text : "");
            ret.put("checked", (this.checked) ? 1 : 0);
            ret.put("position", this.position);
            if(this.ownerId != null && this.ownerName != null) {
                ret.put("owner_id", this.ownerId);
                ret.put("owner", this.ownerName);
            }
            if(this.checkedById != null && this.checkedByName != null) {
                ret.put("checked_by_id", this.checkedById);
                ret.put("checked_by", this.checkedByName);
            }
            // When there are no annotations the column is left out rather than set to null.
            if (this.annotations != null && this.annotations.length() > 0) {
                ret.put("annotations", this.annotations.toString());
            }
            ret.put("api_pending_op", this.pendingOp);

        } else if (isMedia()) {

            // Media columns carry a media_ prefix; a missing parent becomes an empty string.
            ret.put("media_api_id", this.apiId);
            ret.put("media_parent_api_id", ((this.parentApiId != null) ? this.parentApiId : ""));
            ret.put("media_mime_type", this.contentType);
            ret.put("media_created_at", this.createdAt);
            ret.put("media_size", this.size);
            ret.put("filename", this.filename);
            ret.put("media_server_modified_at", this.serverModifiedAt);
            ret.put("media_pending_op", this.pendingOp);

            if (this.annotations != null && this.annotations.length() > 0) {
                ret.put("media_annotations", this.annotations.toString());

                if (this.annotations.has("catch:voicehint")) {
                    // Stored as 1 or 0; an absent key gives 0.
                    ret.put("voice_hint",
                            (this.annotations.getBoolean("catch:voicehint") ? 1 : 0));
                } else {
                    ret.put("voice_hint", 0);
                }
            } else {
                ret.put("media_annotations", (String) null);
                ret.put("voice_hint", 0);  // No annotations means no voice hint
            }
        }
        // Empty when no branch matched the type.
        return ret;
    }

    /**
     * Set all fields to "empty" values
     */
    public void reset() {
        // Fields used for all data types
        parentId = -1;
        // Numeric -1 marks unset for timestamps, sortOrder, size, position and parentId; localId
        // and flagged keep their values.
        apiId           = null;
        legacyV2Share   = false;
        lastAction      = null;
        lastActionDone  = false;
        ownerId         = null;
        ownerName       = null;
        serverModifiedAt = null;
        type            = null;
        createdAt       = -1;
        modifiedAt      = -1;
        serverDeletedAt = null;
        parentApiId     = null;
        isPublic        = false;
        text            = null;
        sortOrder       = -1;
        synced          = false;
        location        = null;
        // Objects are visible unless set otherwise.
        visible         = true;
        priority        = 0;

        // For media object
        data            = null;
        contentType     = null;
        size            = -1;
        filename        = null;
        extra           = null;

        // For source
        source          = null;
        sourceId        = null;

        // For others
        noteAnnotation  = null;
        loadingComments = false;
        checked         = false;
        checkedById     = null;
        checkedByName   = null;
        position        = -1;

        tags            = null;
        annotations     = null;
        streamApiIds    = null;
        pendingOp       = 0;
    }

    /**
     * Two objects that were never given a localId (both 0) compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CatchObject) {
            return ((CatchObject) o).localId == localId;
        }

        return false;
    }

    /**
     * The cast keeps only the low 32 bits, so ids 1 and 4294967297 both hash to 1; this still
     * agrees with equals.
     */
    public int hashCode() {
        // The lowest 32 bits of the localId serve as the hash.
        return (int) localId;
    }

    /**
     * Returns an empty string for a null type or a type matching no branch.
     */
    public String toString() {
        String ret = new String();

        if ("note".equals(this.type)) {
            ret += "note object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " tags: " + tags +
                    " annotations: " + ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("comment".equals(this.type)) {
            ret += "comment object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("image".equals(this.type)) {
            ret += "image object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " data: " +
                    ((data == null) ? "null" : data.getPath()) + " content_type: " + contentType +
                    " size: " + size + " filename: " + filename + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("attachment".equals(this.type)) {
            ret += "file attachment object with: _id: " + localId + " apiId: " + apiId +
                    " ownerId: " + ownerId + " ownerName: " + ownerName +
                    " serverModifiedTime: " + serverModifiedAt + " createdAt: " + createdAt +
                    " modifiedAt: " + modifiedAt + " serverDeletedAt: " + serverDeletedAt +
                    " parentId: " + parentId + " parentApiId: " + parentApiId + " text: " + text +
                    " data: " + ((data == null) ? "null" : data.getPath()) + " content_type: " +
                    contentType + " size: " + size + " filename: " + filename + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("audio".equals(this.type)) {
            ret += "audio object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " data: " +
                    ((data == null) ? "null" : data.getPath()) + " content_type: " + contentType +
                    " size: " + size + " filename: " + filename + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("video".equals(this.type)) {
            ret += "video object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " data: " +
                    ((data == null) ? "null" : data.getPath()) + " content_type: " + contentType +
                    " size: " + size + " filename: " + filename + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds;
        } else if ("checkitem".equals(this.type)) {
            ret += "checkitem object with: _id: " + localId + " apiId: " + apiId + " ownerId: " +
                    ownerId + " ownerName: " + ownerName + " serverModifiedTime: " +
                    serverModifiedAt + " createdAt: " + createdAt + " modifiedAt: " + modifiedAt +
                    " serverDeletedAt: " + serverDeletedAt + " parentId: " + parentId +
                    " parentApiId: " + parentApiId + " text: " + text + " checked: " + checked +
                    " checkedById: " + checkedById + " checkedByName: " + checkedByName + " annotations: " +
                    ((annotations != null) ? annotations.toString() : "null") + " streamApiIds: " + streamApiIds +
                    " position: " + position;
        }

        return ret;
    }

    /**
     * Maps a MIME type to an object type. When treatAsAudio is set, every non-image type maps to "audio".
     */
    public static String typeForMimeType(String contentType, boolean treatAsAudio) {
        // Order matters: images are checked before treatAsAudio, and "application/ogg" is caught
        // as audio before the generic application/ rule. A null or unmatched type such as
        // "font/woff" gives null, even with treatAsAudio set.
        if (contentType != null) {
            if (contentType.startsWith("image/")) {
                return "image";
            } else if (treatAsAudio || contentType.startsWith("audio/") || contentType.equals("application/ogg")) {
                return "audio";
            } else if (contentType.startsWith("video/")) {
                return "video";
            } else if (contentType.startsWith("application/") || contentType.startsWith("text/")) {
                return "attachment";
            }
        }

        return null;
    }

}
