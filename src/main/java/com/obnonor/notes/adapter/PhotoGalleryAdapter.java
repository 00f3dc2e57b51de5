/*
 * Supplies image views for a Gallery from a cursor of media rows in two modes chosen by bestFor:
 * "noteview" for larger in-note display, and anything else, "gallery" by default, for square
 * cropped thumbnails. calculateParams derives the view size, scale type and whether images go
 * through ImageLoader. It reruns after each content change, because in noteview mode the size
 * depends on how many rows the cursor holds. getView resolves the best image file for a row's
 * `_id` and loads it, or shows a missing or offline placeholder when the file is absent under
 * external storage. Observers on the cursor requery it on content changes and forward data set
 * changes to the adapter's own observers.
 */
package com.obnonor.notes.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.FileUtils;
import com.obnonor.util.ImageLoader;
import com.obnonor.util.ImageUtil;
import com.obnonor.util.TextUtil;

import java.io.File;

public class PhotoGalleryAdapter extends BaseAdapter {

    /**
     * Tag set on every image view that getView returns.
     */
    public static final String GALLERY_ITEM = "gallery_item";

    /**
     * Only the note text is needed, for the caption made by getItemText.
     */
    private static final String[] PROJECTION_NOTE = new String[] {
        "text"
    };

    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * Shared by all methods; each one positions it itself before reading.
     */
    private Cursor mCursor;

    /**
     * Pixel limit for decoding images and for the loader.
     */
    private int mMaxDimension;
    private Gallery.LayoutParams mDisplayParams;

    private boolean mAdjustViewBounds = false;
    private boolean mUseImageLoader = false;

    private ScaleType mScaleType = ScaleType.CENTER;

    /**
     * Mode string, also passed to ImageUtil.getBestImageFilename to choose which file variant to
     * show.
     */
    private String mBestFor;

    /**
     * Prefix that decides whether a missing photo gets a placeholder; the fallback string applies
     * when no external media directory is found.
     */
    private String mExternalStoragePath;

    public PhotoGalleryAdapter(Context context, Cursor cursor, String bestFor) {
        mContext = context;
        mCursor = cursor;

        mCursor.registerContentObserver(new PhotoGalleryContentObserver());
        mCursor.registerDataSetObserver(new PhotoGalleryDataSetObserver());

        // A null bestFor selects gallery mode.
        mBestFor = bestFor == null ? "gallery" : bestFor;

        File extDir = FileUtils.getExternalMediaDir(mContext);
        mExternalStoragePath = (extDir != null) ? extDir.getPath() : "could_not_locate_external_media_dir";

        calculateParams();
    }

    /**
     * Noteview examples: with several photos on a layout size below 4, a portrait width of 480
     * gives 320 and a landscape width of 800 gives 266; on a larger layout, landscape 1280 gives
     * 256 and portrait 800 gives 400. A single photo wraps its content and is decoded up to 800.
     */
    private void calculateParams() {

        // photos to be viewed in full-size
        if ("noteview".equals(mBestFor)) {
            // Prepare photo gallery params
            if(mCursor.getCount() > 1) {
                Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int maxDimension;
                // check the device's screen layout size
                int densityDpi = ImageUtil.calculateDensityDpi(mContext);
                int layoutSize = ImageUtil.getScreenLayoutSize(mContext, densityDpi);
                if (layoutSize < 4) {
                    // test for orientation
                    if (display.getWidth() > display.getHeight()) {
                        // landscape
                        maxDimension = display.getWidth() / 3;
                    }
                    else {
                        // portrait
                        maxDimension = display.getWidth() * 2 / 3;
                    }
                }
                else {
                    // Get current screen orientation
                    Configuration config = mContext.getResources().getConfiguration();

                    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                        maxDimension = display.getWidth() / 5;
                    }else{
                        maxDimension = display.getWidth() / 2;
                    }
                }
                mDisplayParams = new Gallery.LayoutParams(maxDimension, maxDimension);
                mMaxDimension = mDisplayParams.height;
            } else {
                mMaxDimension = 800;
                mDisplayParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                        Gallery.LayoutParams.WRAP_CONTENT);
            }

            // In noteview mode images keep their aspect ratio instead of filling a fixed square.
            mAdjustViewBounds = true;

        // gallery photos
        } else {
            // Gallery mode: square thumbnails at the density-based maximum, cropped to fill and
            // loaded through ImageLoader.
            mMaxDimension = ImageUtil.getMaxThumbnailDimension(ImageUtil.calculateDensityDpi(mContext), true);
            mDisplayParams = new Gallery.LayoutParams(mMaxDimension, mMaxDimension);
            mScaleType = ScaleType.CENTER_CROP;
            mUseImageLoader = true;
        }

        // The loader is created only once the gallery branch has set the flag.
        if (mUseImageLoader) {
            mImageLoader = new ImageLoader(mMaxDimension, false, ImageUtil.calculateDensityDpi(mContext));
        }
    }

    @Override
    public int getCount() {
        // A null or closed cursor reports an empty gallery.
        return (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the cursor itself, positioned at the row, so a caller must read it before
        // anything else moves it.
        if (mCursor != null && !mCursor.isClosed()) mCursor.moveToPosition(position);
        return mCursor;
    }

    /**
     * Linear scan that returns -1 when the id is absent or the cursor is unusable, and leaves the
     * shared cursor moved.
     */
    public int getPositionForId(long id) {
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
            int idxId = mCursor.getColumnIndex("_id");
            do {
                if (id == mCursor.getLong(idxId)) {
                    return mCursor.getPosition();
                }
            } while(mCursor.moveToNext());
        }

        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the row can't be reached; the id is read as an int and widened to long.
        return (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) ?
                mCursor.getInt(mCursor.getColumnIndex("_id")) : 0;
    }

    /**
     * Looks up the owning note through the row's media_owner_id and returns its short text, or
     * null when the row or the note is not found.
     */
    public String getItemText(int i) {
        String text = null;
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(i)) {
            Cursor ncur = mContext.getContentResolver().query(ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, mCursor.getLong(mCursor.getColumnIndex("media_owner_id"))),
                    PROJECTION_NOTE, null, null, null);
            if (ncur != null) {
                if (ncur.moveToFirst()) {
                    text = TextUtil.generateShortText(ncur.getString(ncur.getColumnIndex("text")));
                }
                // The note cursor is closed here once read; the media cursor stays open.
                ncur.close();
            }
        }
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItemHolder holder;
        // Creates a fresh ImageView only when there is no view to recycle.
        if(convertView == null){
            holder = new GalleryItemHolder();
            holder.imageView = new ImageView(mContext);
            convertView = holder.imageView;
            convertView.setTag(holder);
        } else {
            holder = (GalleryItemHolder) convertView.getTag();
        }

        // Must set layout params again, in case we're recycling an old view
        holder.imageView.setLayoutParams(mDisplayParams);
        holder.imageView.setScaleType(mScaleType);
        holder.imageView.setAdjustViewBounds(mAdjustViewBounds);
        holder.imageView.setTag(GALLERY_ITEM);

        // If the row can't be reached, the view is returned with its layout settings only.
        if(mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)){
            try {
                long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

                String photo = ImageUtil.getBestImageFilename(mContext, id, mBestFor);

                if (photo != null) {
                    File photoFile = new File(photo);

                    if (photoFile.exists()) {
                        if (mUseImageLoader) {
                            mImageLoader.load(photo, holder.imageView);
                        } else {
                            // Decodes at the full limit, then retries at half size if the first
                            // decode returns null.
                            Bitmap bitmap = ImageUtil.loadImageFromFile(photo, mMaxDimension, false);
                            if (bitmap == null)
                                bitmap = ImageUtil.loadImageFromFile(photo, mMaxDimension/2, false);
                            holder.imageView.setImageBitmap(bitmap);
                            // The shadow background is added only on the direct-decode path.
                            holder.imageView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.gallery_shadow));
                        }

                    } else if (photo.startsWith(mExternalStoragePath)) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            holder.imageView.setImageResource(R.drawable.sd_image_missing);
                        } else {
                            holder.imageView.setImageResource(R.drawable.sd_image_offline);
                        }
                    }
                }
            } catch (StaleDataException e) {
                // Ignore stale cursor data
            }

        }

        return holder.imageView;
    }

    /**
     * Requeries, then recomputes the parameters, because a new row count can change the noteview
     * size.
     */
    private void onContentChanged() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.requery();
            calculateParams();
        }
    }

    /**
     * Forwards the cursor's changed and invalidated events to the adapter's own observers so the
     * Gallery refreshes.
     */
    private class PhotoGalleryDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        };
        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        };
    }

    private class PhotoGalleryContentObserver extends ContentObserver {
        public PhotoGalleryContentObserver() {
            // The Handler binds to the constructing thread's looper, so onChange runs on that
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Self notifications are delivered too, so changes the cursor itself reports also
            // trigger a requery.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private static class GalleryItemHolder {
        ImageView imageView;
    }
}
