/*
 * Shows one photo attachment, sized to fit its container's width, with a solid placeholder shown
 * until a bitmap is present. bind() picks the best image file already on disk and queues downloads
 * for any missing sizes. It also reads that file's bounds and EXIF orientation so the view can be
 * sized before anything is decoded. The container's global-layout callback records the width and
 * resizes the view and placeholder. setCanBeLoaded, setShouldBeLoaded and layout all call
 * updateLoadState, which starts a BitmapLoadTask or releases the bitmap and task.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrebex.api.CatchObject;
import com.lorrebex.sync.download.DownloadPriority;
import com.lorrebex.sync.download.DownloadTask;
import com.lorrebex.sync.download.DownloaderItem;
import com.lorrebex.sync.download.MediaDownloader;
import com.lorrebex.sync.download.MediaSize;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.Note;
import com.obnonor.util.BitmapUtils;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

public class PhotoView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener {
    
    /* Constants */

    /** How many photos should be loaded at one time? */
    static final Semaphore loadPermits = new Semaphore(2);
    
    /* Variables */
    
    FragmentActivity activity;
    
    /**
     * Its extra, source, sourceId and lastAction fields are read as file paths, and localId
     * identifies the photo to the downloader.
     */
    CatchObject info;
    
    /**
     * Bounds of the chosen file; null when no file was found, and the size getters then fall back
     * to 512.
     */
    BitmapFactory.Options decodeOptions;
    
    /**
     * EXIF orientation of the chosen file; 90 and 270 degree values make the width and height
     * getters swap.
     */
    private int orientation = ExifInterface.ORIENTATION_NORMAL;
    
    /**
     * Chosen by getBestFilename; while null, updateLoadState never starts a load.
     */
    File file;
    
    View loadingView;
    
    /**
     * Non-null from startLoad until unload or a rejected execute; together with bitmap it decides
     * hasBitmapOrTask.
     */
    BitmapLoadTask loadTask;
    
    Bitmap bitmap;
    
    /**
     * Looked up from the activity's fragment manager in bind, and used here only in startLoad's
     * exception messages.
     */
    Note note;
    
    private View container;

    /**
     * Solid rectangle in fillColor shown whenever there is no bitmap; onGlobalLayout replaces it
     * with one sized to the expected final size.
     */
    private ShapeDrawable placeholder;

    private int fillColor;

    private String analyticsCategory;

    /**
     * Loading needs this, shouldBeLoaded and a positive viewWidth all at once; if any one is
     * missing, updateLoadState unloads instead.
     */
    private boolean canBeLoaded;

    private boolean shouldBeLoaded;

    /**
     * Container width from the last layout pass; it stays 0 until the container first has a
     * positive width, which blocks loading.
     */
    private int viewWidth;
    
    long imageId;

    Context context;
    
    /* Constructors */

    public PhotoView(Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupListeners();
    }
    
    /* Initialization */

    private void setupListeners() {
        setOnClickListener(new ImageClickListener(this));
        setOnLongClickListener(new ImageLongClickListener(this));
    }
    
    /* Methods */
    
    /**
     * @param loadingView The view to display while loading and when no image is avilable.
     */
    public void bind(FragmentActivity activity, View container, long imageId, CatchObject info, String analyticsCategory, View loadingView) {
        // bind runs before layout sizing and loading, since the container, info, file and
        // placeholder that they use are all set here.
        this.activity = activity;
        this.note = (Note) this.activity.getSupportFragmentManager()
                .findFragmentById(R.id.note_fragment);
        
        // The listener is removed from any earlier container so a re-bound view responds to layout
        // of only its current container.
        if (this.container != null) {
            this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        this.container = container;
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.analyticsCategory = analyticsCategory;
        this.imageId = imageId;
        
        this.info = info;

        // getBestFilename also queues downloads, so every bind can enqueue new download tasks.
        file = getBestFilename();
        if (file != null) {
            // Bounds and orientation are read now so getExpectedFinalWidth and Height can size the
            // view before any bitmap exists.
            decodeOptions = BitmapUtils.readImageBounds(file.getAbsolutePath());
            orientation = BitmapUtils.readExifOrientation(file.getAbsolutePath());
        }
        
        fillColor = activity.getResources().getColor(R.color.nova_photo_loading_fill);
        placeholder = new ShapeDrawable(new RectShape());
        
        this.loadingView = loadingView;
        placeholder.getPaint().setColor(fillColor);
        if (this.loadingView != null) this.loadingView.setVisibility(View.VISIBLE);
    }
    
    
    public int getBitmapWidth() {
        return decodeOptions != null ? decodeOptions.outWidth : 512;
    }

    public int getBitmapHeight() {
        return decodeOptions != null ? decodeOptions.outHeight : 512;
    }
    
    public int getOrientation() {
        return orientation;
    }
    
    /**
     * Example: a 4000x3000 bitmap with ROTATE_90 is righted to 3000x4000; with viewWidth 1000,
     * scale is 1000/4000 = 0.25 and the width becomes 750. An image no larger than viewWidth is
     * never scaled up.
     */
    public int getExpectedFinalWidth() {
        int w = getRightedWidth();
        int h = getRightedHeight();
        
        // resize the image if the resized value is larger than the viewWidth
        int largerSize = Math.max(w, h);
        if (largerSize > viewWidth) {
            double scale = (double) viewWidth / (double) largerSize;
            w = (int)((double) w * scale);
        }
        
        return w;
    }
    
    /**
     * Uses the same scale as getExpectedFinalWidth, so the aspect ratio is kept apart from int
     * truncation; the example there gives a height of 1000.
     */
    public int getExpectedFinalHeight() {
        int w = getRightedWidth();
        int h = getRightedHeight();
        
        // resize the image if the resized value is larger than the viewWidth
        int largerSize = Math.max(w, h);
        if (largerSize > viewWidth) {
            double scale = (double) viewWidth / (double) largerSize;
            h = (int)((double) h * scale);
        }
        
        return h;
        
    }
    
    public boolean isRotated() {
        return (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270);
    }
    
    /**
     * Width after applying the EXIF rotation: for 90 or 270 degrees the stored height is the width
     * on screen.
     */
    public int getRightedWidth() {
        if (isRotated()) return getBitmapHeight();
        return getBitmapWidth();
    }
    
    
    public int getRightedHeight() {
        if (isRotated()) return getBitmapWidth();
        return getBitmapHeight();
    }
    
    /**
     * Prefers info.extra, then source, then sourceId, then lastAction, and returns null when none
     * is a non-empty path to an existing file. It then queues, for each missing path, the size it
     * stands for: ORIGINAL only on larger-than-normal screens, and LARGE, MEDIUM and SMALL always.
     * Example: on a normal screen with only info.source on disk, it returns that file and enqueues
     * MEDIUM and SMALL downloads.
     */
    public File getBestFilename() {
        final boolean extraExists = info.lastAction != null && info.lastAction.length() > 0 && new File(info.lastAction).exists();
        final boolean sourceExists = info.sourceId != null && info.sourceId.length() > 0 && new File(info.sourceId).exists();
        final boolean mediumExists = info.source != null && info.source.length() > 0 && new File(info.source).exists();
        final boolean largeExists = info.extra != null && info.extra.length() > 0 && new File(info.extra).exists();

        File file = null;

        if (largeExists) {
            file = new File(info.extra);
        } else if (mediumExists) {
            file = new File(info.source);
        } else if (sourceExists) {
            file = new File(info.sourceId);
        } else if (extraExists) {
            file = new File(info.lastAction);
        }
        
        final MediaDownloader downloader = MediaDownloader.getInstance(context);

        // fetch the original if the screen is larger than normal and the largest file is missing
        if (!largeExists && (BitmapUtils.getScreenLayoutBits(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
            DownloaderItem item = new DownloaderItem(context, info.localId);
            item.setImageSize(MediaSize.ORIGINAL);
            item.setPriority(DownloadPriority.HIGH);
            downloader.enqueue(new DownloadTask(downloader, item));
        }

        // queue up high priority loads if the main photo doesn't exist on disk
        if (!mediumExists) {
            DownloaderItem item = new DownloaderItem(context, info.localId);
            item.setImageSize(MediaSize.LARGE);
            item.setPriority(DownloadPriority.HIGH);
            downloader.enqueue(new DownloadTask(downloader, item));
        }
        if (!sourceExists) {
            DownloaderItem item = new DownloaderItem(context, info.localId);
            item.setImageSize(MediaSize.MEDIUM);
            item.setPriority(DownloadPriority.HIGH);
            downloader.enqueue(new DownloadTask(downloader, item));
        }

        // download missing small ones with normal priority in the background
        if (!extraExists) {
            DownloaderItem item = new DownloaderItem(context, info.localId);
            item.setImageSize(MediaSize.SMALL);
            item.setPriority(DownloadPriority.NORMAL);
            downloader.enqueue(new DownloadTask(downloader, item));
        }

        return file;
    }


    /**
     * The image is cleared before recycle so the view never draws a recycled bitmap. Unlike
     * unload, this neither cancels a running task nor shows the placeholder.
     */
    public void unloadBitmap() {
        if (bitmap != null) {
            setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
            logMessage("Unloading bitmap: " + info.localId);
        }
    }

    public void setCanBeLoaded(boolean canBeLoaded) {
        this.canBeLoaded = canBeLoaded;
        updateLoadState();
    }

    public void setShouldBeLoaded(boolean shouldBeLoaded) {
        this.shouldBeLoaded = shouldBeLoaded;
        updateLoadState();
    }

    public boolean hasBitmapOrTask() {
        return bitmap != null || loadTask != null;
    }

    boolean skipLoad = false;

    /**
     * When all conditions hold, it starts a load only if there is no bitmap or task, a file exists
     * and skipLoad is false. Otherwise it releases everything and clears skipLoad.
     */
    private void updateLoadState() {
        if (canBeLoaded && shouldBeLoaded && viewWidth > 0) {
            if (!hasBitmapOrTask() && file != null && !skipLoad) {
                startLoad();
            }
        } else {
            if (hasBitmapOrTask()) unload();
            skipLoad = false;
        }
    }

    private void startLoad() {
        // Callers must first check hasBitmapOrTask; a second load while one is present fails fast.
        if (bitmap != null) throw new IllegalStateException("Bitmap already loaded: " + note.getId());
        if (loadTask != null) throw new IllegalStateException("Loading already in process: " + note.getId());

        try {
            loadTask = new BitmapLoadTask(this);
            loadTask.execute(new Void[0]);
        } catch (RejectedExecutionException e) {
            // An executor that refuses the task leaves loadTask null, so a later updateLoadState
            // can try again.
            loadTask = null;
            Log.e(getContext().getString(R.string.app_name), "unable to load photo data into view", e);
        }
    }

    /**
     * cancel(true) lets the running task be interrupted. The placeholder and loading view come
     * back so the view shows its empty state again.
     */
    private void unload() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            logMessage("Unloaded image: " + info.localId);
        }
        
        // cancel the load task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        setImageDrawable(placeholder);
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGlobalLayout() {
        // determine the size of the view and whether or not the bitmap should be unloaded
        int containerWidth = container.getWidth();
        // Acting only on a new positive width keeps setLayoutParams from looping. The layout pass
        // it triggers reports the same width and does nothing.
        if (containerWidth > 0 && containerWidth != viewWidth) {
            viewWidth = containerWidth;
            
            // resize the view
            int width = getExpectedFinalWidth();
            int height = getExpectedFinalHeight();
            
            setLayoutParams(new FrameLayout.LayoutParams(width,height));
            
            // placeholder is null until bind, so an unbound view is resized but gets no drawable.
            if (placeholder != null) {
                RectShape shape = new RectShape();
                shape.resize(width, height);
                ShapeDrawable drawable = new ShapeDrawable(shape);
                drawable.getPaint().setColor(fillColor);
                drawable.setIntrinsicWidth(width);
                drawable.setIntrinsicHeight(height);
                placeholder = drawable;
            }
            
            // Runs after viewWidth is set, because a zero width blocks loading.
            updateLoadState();

            if (bitmap == null) {
                setImageDrawable(placeholder);
            }
        }

    }

    /**
     * Removing before adding keeps the listener from being registered twice when the view is
     * attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (container != null) {
            ViewTreeObserver observer = container.getViewTreeObserver();
            observer.removeGlobalOnLayoutListener(this);
            observer.addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (container != null) container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Events are sent only after bind has supplied a category.
     */
    final void trackEvent(String action, String label, long value) {
            if (context == null || analyticsCategory == null) return;
            EasyTracker.getInstance().setContext(context);
            EasyTracker.getTracker().sendEvent(analyticsCategory, action, label, Long.valueOf(value));
    }

    /**
     * Debug logging hook; does nothing.
     */
    final void logMessage(String message) {
    }
}
