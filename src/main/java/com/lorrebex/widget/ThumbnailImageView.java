/*
 * An ImageView that remembers the image id, file name and last-modified time of what it currently
 * shows. Callers can then ask isChanged whether a new file needs loading, and reset returns it to
 * the empty values -1, null and 0.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailImageView extends ImageView {

    private long imageId = -1;
    private String filename = null;
    private long lastModified = 0;

    public ThumbnailImageView(Context context) {
        super(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Reports a change when the time differs or the names differ, with two null names counting as
     * equal; imageId is not compared. Example: with "a.jpg" and 5 stored, ("a.jpg", 6) and
     * ("b.jpg", 5) are both changes.
     */
    public boolean isChanged(String filename, long lastModified) {
        boolean changed = lastModified != this.lastModified;
        changed = changed || ((filename != null) ? !filename.equals(this.filename) : this.filename != null ? !this.filename.equals(filename) : false);
        return changed;
    }
    
    public void reset() {
        imageId = -1;
        filename = null;
        lastModified = 0;
    }
}
