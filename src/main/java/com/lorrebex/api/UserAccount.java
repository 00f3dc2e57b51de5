/*
 * Fills public account fields from the server's user JSON, starting from the defaults set by
 * reset, and copies the default stream's name, color and position into the streams provider row
 * with id 1. loadFromJson requires user.id and user.access_token; every other key is optional, and
 * a missing or unreadable value leaves that field at its reset default. parseDate and formatDate
 * wrap TimeConverter for the server's date strings.
 */
package com.lorrebex.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.util.TimeConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

    public long userId;
    public long createdAt;
    public String accessToken;
    public String email;
    public String username;
    public String accountDescription;
    public String accountPlanStore;
    public int accountLevel;
    public long periodLimit;
    public long periodUsage;
    public long periodStart;
    public long periodEnd;
    public long subscriptionEnd;
    public long uploadSize;
    public long storageUsed;
    public long storageLimit;
    public int streamsTotal;
    public int streamsUnused;
    public int streamsBase;
    public int streamsPurchased;
    public int streamsGifted;
    public boolean orgAdmin;
    public String orgId;
    public String orgName;
    public String allowedContentTypes;
    public String allowedFileExtensions;

    public UserAccount() {
        reset();
    }

    /**
     * Returns false, without resetting, when context or json is null, and false with all fields
     * reset when user.id or user.access_token cannot be read. It returns true otherwise, including
     * when json has no "user" key, in which case every field holds its reset value.
     */
    public boolean loadFromJson(Context context, JSONObject json) {
        if (context != null && json != null) {
            // Resetting first keeps values from an earlier load from surviving when this JSON
            // lacks their keys.
            reset();
        } else {
            return false;
        }

        if (json.has("user")) {
            JSONObject jsonUser = null;
            // One converter serves both the created_at and the subscription end parses.
            TimeConverter jsonTimeConverter = new TimeConverter();

            try {
                jsonUser = json.getJSONObject("user");
                userId = jsonUser.getLong("id");
                accessToken = jsonUser.getString("access_token");
            } catch (JSONException e) {
                Crittercism.a(e);
                // userId may already be set when access_token fails, so reset clears it and no
                // partial identity is left.
                reset();
                return false;
            }

            // username, email and created_at are read without a has check, so a missing key
            // throws, is passed to Crittercism.a, and leaves the reset value ("" or -1).
            try {
                username = jsonUser.getString("user_name");
            } catch (JSONException e) {
                Crittercism.a(e);
            }

            try {
                email = jsonUser.getString("email");
            } catch (JSONException e) {
                Crittercism.a(e);
            }

            try {
                String jsonDate = jsonUser.getString("created_at");
                createdAt = jsonTimeConverter.parseTime(jsonDate);
            } catch (JSONException e) {
                Crittercism.a(e);
            }

            if (jsonUser.has("account_level")) {
                try {
                    accountLevel = jsonUser.getInt("account_level");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
            }

            if (jsonUser.has("account_level_desc")) {
                try {
                    accountDescription = jsonUser.getString("account_level_desc");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
            }

            // The key must be present and not JSON null; otherwise subscriptionEnd stays -1.
            if (jsonUser.has("account_subscription_end_advisory") && !jsonUser.isNull("account_subscription_end_advisory")) {
                try {
                    String jsonDate = jsonUser.getString("account_subscription_end_advisory");
                    subscriptionEnd = jsonTimeConverter.parseTime(jsonDate);
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
            }

            if (jsonUser.has("default_stream_name") && !jsonUser.isNull("default_stream_name")) {
                String streamName = null;
                try {
                    streamName = jsonUser.getString("default_stream_name");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                // An empty name is ignored, so the local stream name is never blanked from the
                // server.
                if (streamName != null && streamName.length() > 0) {
                    // The default-stream values from the user JSON are applied to the streams row
                    // with id 1.
                    Uri streamUri = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, 1L);
                    Cursor streamCursor = context.getContentResolver().query(streamUri, NotePadProvider.streamDetailProjection, null, null, null);
                    // A null cursor or an empty result means the row is left unchanged; the cursor
                    // is closed only when non-null.
                    if (null != streamCursor) {
                        if (streamCursor.moveToFirst()) {
                            int streamIndex = streamCursor.getColumnIndex("stream_name");
                            int streamPendingOpIndex = streamCursor.getColumnIndex("stream_pending_op");
                            String localName = streamCursor.getString(streamIndex);
                            int streamPendingOp = streamCursor.getInt(streamPendingOpIndex);
                            // only overwrite the local default stream when it has no pending operation
                            if (streamPendingOp == 0
                                    && !streamName.equals(localName)) {
                                ContentValues values = new ContentValues();
                                values.put("stream_name", streamName);
                                // Writing only when the names differ avoids an update when the
                                // local row already matches.
                                context.getContentResolver().update(streamUri, values, null, null);
                            }
                        }
                        streamCursor.close();
                    }
                }
            }

            // Follows the same steps as the name block: a non-empty code overwrites
            // stream_color_code on row 1 only when that row has no pending operation and the codes
            // differ.
            if (jsonUser.has("default_stream_color") && !jsonUser.isNull("default_stream_color")) {
                String streamCode = null;
                try {
                    streamCode = jsonUser.getString("default_stream_color");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                if (streamCode != null && streamCode.length() > 0) {
                    Uri streamUri = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, 1L);
                    Cursor streamCursor = context.getContentResolver().query(streamUri, NotePadProvider.streamDetailProjection, null, null, null);
                    if (null != streamCursor) {
                        if (streamCursor.moveToFirst()) {
                            int streamIndex = streamCursor.getColumnIndex("stream_color_code");
                            int streamPendingOpIndex = streamCursor.getColumnIndex("stream_pending_op");
                            String localCode = streamCursor.getString(streamIndex);
                            int streamPendingOp = streamCursor.getInt(streamPendingOpIndex);
                            if (streamPendingOp == 0
                                    && !streamCode.equals(localCode)) {
                                ContentValues values = new ContentValues();
                                values.put("stream_color_code", streamCode);
                                context.getContentResolver().update(streamUri, values, null, null);
                            }
                        }
                        streamCursor.close();
                    }
                }
            }

            if (jsonUser.has("default_stream_position") && !jsonUser.isNull("default_stream_position")) {
                // Integer.MAX_VALUE is the value kept when getInt throws; no check on it follows
                // before the comparison below.
                int streamPos = Integer.MAX_VALUE;
                try {
                    streamPos = jsonUser.getInt("default_stream_position");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                Uri streamUri = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, 1L);
                Cursor streamCursor = context.getContentResolver().query(streamUri, NotePadProvider.streamDetailProjection, null, null, null);
                if (null != streamCursor) {
                    if (streamCursor.moveToFirst()) {
                        int streamIndex = streamCursor.getColumnIndex("stream_position");
                        int localPos = streamCursor.getInt(streamIndex);
                        // Unlike name and color, position ignores stream_pending_op; instead the
                        // local position is kept whenever the preference push_stream_positions_v3
                        // is true.
                        boolean isDiverged = PreferenceManager
                                .getDefaultSharedPreferences(context).getBoolean("push_stream_positions_v3", false);
                        // Example: server 3, local 5, preference false or absent, so
                        // stream_position becomes 3; with the preference true it stays 5.
                        if (!isDiverged && streamPos != localPos) {
                            ContentValues values = new ContentValues();
                            values.put("stream_position", Integer.valueOf(streamPos));
                            context.getContentResolver().update(streamUri, values, null, null);
                        }
                    }
                    streamCursor.close();
                }
            }

            if (jsonUser.has("account_plan_store") && !jsonUser.isNull("account_plan_store")) {
                String planStore = null;
                try {
                    planStore = jsonUser.getString("account_plan_store");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                // An empty store string is ignored, so accountPlanStore keeps its reset value "".
                if (planStore != null && planStore.length() > 0) {
                    accountPlanStore = planStore;
                }
            }

            // If "org" is present but not an object, getJSONObject throws, userOrg stays null and
            // the org fields keep their reset values.
            if (jsonUser.has("org")) {
                JSONObject userOrg = null;
                try {
                    userOrg = jsonUser.getJSONObject("org");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                // Each of admin, id and name is optional on its own; a missing or null one leaves
                // just that field unchanged.
                if (userOrg != null) {
                    if (userOrg.has("admin") && !userOrg.isNull("admin")) {
                        try {
                            orgAdmin = userOrg.getBoolean("admin");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (userOrg.has("id") && !userOrg.isNull("id")) {
                        try {
                            orgId = userOrg.getString("id");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (userOrg.has("name") && !userOrg.isNull("name")) {
                        try {
                            orgName = userOrg.getString("name");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                }
            }

            // A present, non-null entry replaces the default JSON-array text from reset; otherwise
            // the defaults stay.
            if (jsonUser.has("account_capabilities")) {
                JSONObject jsonLimits = null;
                try {
                    jsonLimits = jsonUser.getJSONObject("account_capabilities");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                if (jsonLimits != null) {
                    if (jsonLimits.has("allowed_content_types") && !jsonLimits.isNull("allowed_content_types")) {
                        try {
                            allowedContentTypes = jsonLimits.getString("allowed_content_types");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("allowed_file_extensions") && !jsonLimits.isNull("allowed_file_extensions")) {
                        try {
                            allowedFileExtensions = jsonLimits.getString("allowed_file_extensions");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                }
            }

            // Only totals, the stream splits, upload size and storage figures are read here;
            // streamsUnused and the period fields are not set anywhere in this method and keep
            // their reset values.
            if (jsonUser.has("account_limits")) {
                JSONObject jsonLimits = null;
                try {
                    jsonLimits = jsonUser.getJSONObject("account_limits");
                } catch (JSONException e) {
                    Crittercism.a(e);
                }
                if (jsonLimits != null) {
                    if (jsonLimits.has("streams_total") && !jsonLimits.isNull("streams_total")) {
                        try {
                            // streamsTotal stays -1 when the key is absent, which keeps an unknown
                            // total apart from a real 0.
                            streamsTotal = jsonLimits.getInt("streams_total");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("streams_base") && !jsonLimits.isNull("streams_base")) {
                        try {
                            streamsBase = jsonLimits.getInt("streams_base");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("streams_purchased") && !jsonLimits.isNull("streams_purchased")) {
                        try {
                            streamsPurchased = jsonLimits.getInt("streams_purchased");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("streams_gifted") && !jsonLimits.isNull("streams_gifted")) {
                        try {
                            streamsGifted = jsonLimits.getInt("streams_gifted");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("upload_size") && !jsonLimits.isNull("upload_size")) {
                        try {
                            // Without this key uploadSize keeps the nonzero reset default, not -1.
                            uploadSize = jsonLimits.getLong("upload_size");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("storage_used") && !jsonLimits.isNull("storage_used")) {
                        try {
                            storageUsed = jsonLimits.getLong("storage_used");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                    if (jsonLimits.has("storage_limit") && !jsonLimits.isNull("storage_limit")) {
                        try {
                            storageLimit = jsonLimits.getLong("storage_limit");
                        } catch (JSONException e) {
                            Crittercism.a(e);
                        }
                    }
                }
            }
        }

        // Reached for any JSON whose required user fields were read, whatever optional keys
        // failed.
        return true;
    }

    /**
     * Sets each field to its starting value: -1 marks an unknown id, time, count or limit, the
     * stream splits start at 0, the org flag at false and strings at "". It only touches this
     * object, never the streams provider.
     */
    public void reset() {
        userId = -1;
        email = "";
        username = "";
        createdAt = -1;
        accessToken = "";
        streamsTotal = -1;
        streamsUnused = -1;
        streamsBase = 0;
        streamsPurchased = 0;
        streamsGifted = 0;
        uploadSize = 20971520L;
        periodLimit = -1;
        periodUsage = -1;
        periodStart = -1;
        periodEnd = -1;
        subscriptionEnd = -1;
        accountLevel = -1;
        accountDescription = "";
        accountPlanStore = "";
        storageUsed = -1;
        storageLimit = -1;
        orgAdmin = false;
        orgName = "";
        orgId = "";
        // The defaults are JSON array text, not parsed lists; the backslashes make JSON escapes
        // for "/".
        allowedContentTypes = "[\"audio\\/*\", \"application\\/ogg\", \"image\\/*\", \"video\\/*\"]";
        allowedFileExtensions = "[\".3gp\", \".3gpp\", \".amr\", \".bmp\", \".gif\", \".jpg\", \".jpe\", \".jpeg\", \".mp3\", \".mp4\", \".m4a\", \".png\", \".rtf\", \".tif\", \".tiff\", \".txt\", \".wav\"]";
    }

    @Override
    public String toString() {
        // Covers identity, plan, period, storage and token fields; the org, stream-count and
        // allowed-type fields are not included.
        String out = "email=\""+email+"\" "
                  +"id="+userId+" "
                  +"username=\""+username+"\" "
                  +"accountCreatedOn="+createdAt+" "
                  +"accountLevel="+accountLevel+" "
                  +"accountDescription=\""+accountDescription+"\" "
                  +"accountPlanStore=\""+accountPlanStore+"\" "
                  +"periodLimit="+periodLimit+" "
                  +"periodUsage="+periodUsage+" "
                  +"periodStart="+periodStart+" "
                  +"periodEnd="+periodEnd+" "
                  +"subscriptionEnd="+subscriptionEnd+" "
                  +"uploadSize="+uploadSize+" "
                  +"storageUsed="+storageUsed+" "
                  +"storageLimit="+storageLimit+" "
                  +"auth_token="+accessToken;
        return out;
    }

    /**
     * Reads an RFC 3339 date of the server; 0 when empty or invalid.
     */
    public static long parseDate(String date) {
        // Creates a new converter on every call.
        return new TimeConverter().parseTime(date);
    }

    /**
     * Writes a time as an RFC 3339 date in UTC, the form the server takes.
     */
    public static String formatDate(long time) {
        // Creates a new converter on every call, as parseDate does.
        return new TimeConverter().formatTime(time);
    }

}
