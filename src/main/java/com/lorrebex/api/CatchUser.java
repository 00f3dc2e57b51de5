/*
 * Holds a user's API id and display name, and copies both into ContentValues under user_id and
 * user_name; reset sets both back to null.
 */
package com.lorrebex.api;

import android.content.ContentValues;

public class CatchUser {
    /** The API id */
    public String userId;

    /** The display name of the user */
    public String userName;

    public CatchUser() {
        super();
        reset();
    }

    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues();

        ret.put("user_id", this.userId);
        ret.put("user_name", this.userName);

        return ret;
    }

    public void reset() {
        userId = null;
        userName = null;
    }
}
