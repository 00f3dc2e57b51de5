/*
 * Supplies one view for each image media item of a note and caches a view per item in a map, so
 * each item is inflated and bound once and reused on later getView calls. setItems replaces the
 * list and releases the cached views of items that are no longer present by marking their
 * PhotoView as not loadable. getView ignores convertView and detaches a cached view from its
 * previous parent before returning it.
 */
package com.obnonor.util;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.lorrebex.api.CatchObject;
import com.lorrebex.widget.PhotoView;
import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoViewAdapter extends BaseAdapter
{
    FragmentActivity activity;
    /**
     * Keyed by the CatchObject itself, so reuse depends on its equals and hashCode.
     */
    HashMap<CatchObject, View> viewCache = new HashMap<CatchObject, View>();
    LayoutInflater inflater;
    ArrayList<CatchObject> items;
    long noteId;

    public PhotoViewAdapter(long noteId, FragmentActivity activity)
    {
        this.noteId = noteId;
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
    }

    public void setItems(List newItems)
    {
        // The old list is kept so that items missing from the new list can be found and released.
        ArrayList<CatchObject> oldItems = this.items;

        if (newItems != null)
        {
            this.items = new ArrayList<CatchObject>(newItems);

            // Removing each new item from the old list leaves only the dropped ones: with old
            // [A,B,C] and new [B,D], A and C remain and are recycled.
            if (oldItems != null)
                for (CatchObject media : items)
                {
                    oldItems.remove(media);
                }
        }
        else
        {
            // Null clears the list, so every item held before is recycled and getCount becomes 0.
            this.items = null;
        }

        if (oldItems != null)
            for (CatchObject media : oldItems)
            {
                this.recycleView(media);
            }
    }

    void recycleView(CatchObject media)
    {

        // Dropping the cached view means a later getView for the same item inflates and binds a
        // new one.
        View removed = this.viewCache.remove(media);

        if (removed != null)
        {
            PhotoView photoView = (PhotoView) removed.findViewById(R.id.note_photo_view);

            if (photoView != null)
            {
                photoView.setCanBeLoaded(false);
            }
        }
    }

    public int getCount()
    {
        return this.items != null ? this.items.size() : 0;
    }

    public Object getItem(int position)
    {
        // Throws if items is null or the position is out of range; getCount reports 0 in the null
        // case.
        return this.items.get(position);
    }

    public CatchObject getNote(int position)
    {
        return (CatchObject) this.getItem(position);
    }

    public long getItemId(int position)
    {
        CatchObject media = this.getNote(position);
        return media.localId;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        CatchObject media = this.getNote(position);
        // convertView is ignored; views come from the per-item cache instead.
        View photoContainer = getPhotoView(media, parent);
        return photoContainer;
    }

    public View getPhotoView(CatchObject media, ViewGroup parent)
    {
        // Only items whose priority is 1 are accepted; any other item throws
        // IllegalArgumentException.
        if (media.priority != 1)
            throw new IllegalArgumentException("Non-image passed to PhotoViewAdapter.getView");

        View answer = this.viewCache.get(media);

        if (answer != null)
        {
            // A cached view may still be attached to an earlier parent, and an Android view can't
            // be added to a second parent, so it is detached first.
            ViewGroup viewParent = (ViewGroup) answer.getParent();
            if (viewParent != null)
                viewParent.removeView(answer);
        }
        else
        {
            answer = createPhotoView(media, parent);
            this.viewCache.put(media, answer);
        }

        // Flagged items get the alternate frame background; for unflagged items the background is
        // left as it is.
        if (media.flagged)
        {
            FrameLayout frame = (FrameLayout) answer.findViewById(R.id.picture_frame);
            frame.setBackgroundResource(R.drawable.bg_photo_shadow_new);
        }

        return answer;
    }

    private View createPhotoView(CatchObject media, ViewGroup parent)
    {
        // Inflated without a parent; the parent passed to getView is given to bind instead.
        ViewGroup container = (ViewGroup) this.inflater.inflate(R.layout.photo_container, null);
        PhotoView photoView = (PhotoView) container.findViewById(R.id.note_photo_view);
        View loading = container.findViewById(R.id.note_photo_view_hourglass);
        // Binds the item with the note id given at construction and with the hourglass view as its
        // loading indicator.
        photoView.bind(this.activity, parent, this.noteId, media, null, loading);

        return container;
    }
}
