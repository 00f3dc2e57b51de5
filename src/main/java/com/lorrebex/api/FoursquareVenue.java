/*
 * Holds a venue's id, name, address and rank, and moves it between processes as a Parcelable, into
 * and out of note metadata strings as JSON, and into sorted order by rank. fromJson and addToJson
 * read and write only the "foursquare:id" and "location:name" keys, so address and rank are lost
 * in a JSON round trip but kept through a Parcel.
 */
package com.lorrebex.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareVenue implements Parcelable, Comparable {
    public String id = "";
    public String name = "";
    public String address = "";
    public Integer rank = 0;

    @Override
    public int compareTo(Object foreignObject) {
        // Comparing against anything other than a FoursquareVenue throws ClassCastException here.
        FoursquareVenue thisObj = (FoursquareVenue) foreignObject;
        return compareByRank(thisObj);
    }

    public int compareByRank(FoursquareVenue thisObj) {
        // Ascending by rank: a venue with rank 2 sorts before one with rank 5.
        return this.rank.compareTo(thisObj.rank);
    }

    /* START PARCELABLE IMPLEMENTATION */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(address);
        // The write order here must match the read order in the Parcel constructor, since a Parcel
        // holds no field names.
        out.writeInt(rank);
    }

    public static final Parcelable.Creator CREATOR = new FoursquareVenueCreator();

    FoursquareVenue(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.rank = in.readInt();
    }

    /* END PARCELABLE IMPLEMENTATION */

    public FoursquareVenue(String i, String n){
        // address stays "" and rank stays 0 from the field initializers.
        this.id = i;
        this.name = n;
    }

    public static FoursquareVenue fromJson(String metadata) {
        JSONObject json = null;
        FoursquareVenue venue = null;

        if (metadata != null) {
            try {
                json = new JSONObject(metadata);
                // Both keys are needed; if either one is missing the method returns null.
                if (json.has("foursquare:id") && json.has("location:name")){
                    String id = json.getString("foursquare:id");
                    String name = json.getString("location:name");

                    if(id != null && name != null) {
                        venue = new FoursquareVenue(id, name);
                    }
                }
            } catch (JSONException e) { /* pass */ };
        }

        return venue;
    }

    public static String addToJson(FoursquareVenue venue, String metadata) throws JSONException {
        JSONObject json = null;
        String result = null;

        if (metadata != null) {
            // Unlike fromJson, malformed metadata here throws JSONException to the caller. Keys
            // already in the metadata are kept and only the two venue keys are overwritten.
            json = new JSONObject(metadata);
        } else {
            json = new JSONObject();
        }

        // A null venue gives null, not the original metadata.
        if (json != null && venue != null) {
            json.put("foursquare:id", venue.id);
            json.put("location:name", venue.name);
            result = json.toString();
        }

        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
