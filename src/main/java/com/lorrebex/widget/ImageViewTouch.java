package com.lorrebex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that shows its bitmap whole, zooms with a pinch or a double tap, pans while
 * zoomed, and tells its ZoomListener the pan position and scale after each change.
 */
public class ImageViewTouch extends ImageView {

	static final float	MIN_SCALE		= 0.5F;
	static final float	MAX_SCALE		= 4.0F;
	private static final float	SCALE_BACK_MS	= 300.0F;

	/** Runs the zoom animation steps (ZoomAnimationRunnable posts itself here). */
	final Handler		handler			= new Handler();
	final ScaleHandler	scaleHandler	= new ScaleHandler(this);

	/** Fits the bitmap into the view. */
	private final Matrix	baseMatrix		= new Matrix();
	/** The user's zoom and pan on top of the base matrix. */
	private final Matrix	suppMatrix		= new Matrix();
	private final Matrix	displayMatrix	= new Matrix();
	private final float[]	matrixValues	= new float[9];

	private Bitmap			bitmap;
	/** A bitmap set before the view had a size, shown after the first layout. */
	private Runnable		onLayoutRunnable;
	private ZoomListener	zoomListener;
	private ScaleGestureDetector	scaleDetector;
	private GestureDetector	gestureDetector;
	private float			lastX;
	private float			lastY;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ImageView.ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener(this));
		gestureDetector = new GestureDetector(context, new DoubleTapListener(this));
	}

	public void setZoomListener(ZoomListener listener) {
		zoomListener = listener;
	}

	/**
	 * Shows the bitmap; with reset, at scale 1 and unpanned. Before the view is laid out, the
	 * call is kept and run after layout.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		if (getWidth() <= 0) {
			onLayoutRunnable = new BitmapSetRunnable(this, bitmap, reset);
			return;
		}
		setBitmap(bitmap, reset);
	}

	void setBitmap(Bitmap bitmap, boolean reset) {
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
		fitBaseMatrix();
		if (reset) {
			suppMatrix.reset();
		}
		center();
		setImageMatrix(getDisplayMatrix());
		notifyZoom();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (onLayoutRunnable != null) {
			Runnable r = onLayoutRunnable;
			onLayoutRunnable = null;
			post(r);
		} else if (bitmap != null) {
			fitBaseMatrix();
			center();
			setImageMatrix(getDisplayMatrix());
		}
	}

	/** The zoom on top of the fitted image: 1 when the image is shown whole. */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/** Zooms to the given scale around the point (cx, cy) of the view. */
	void zoomTo(float scale, float cx, float cy) {
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, cx, cy);
		center();
		setImageMatrix(getDisplayMatrix());
		notifyZoom();
	}

	/** Zooms to the given scale around (cx, cy) in steps over durationMs. */
	void zoomToAnimated(float scale, float cx, float cy, float durationMs) {
		float startScale = getScale();
		float scaleDelta = (scale - startScale) / durationMs;
		handler.post(new ZoomAnimationRunnable(this, durationMs, System.currentTimeMillis(), startScale,
				scaleDelta, cx, cy));
	}

	/** Zooms back to the given scale around the view's centre. */
	void scaleBack(float scale) {
		zoomToAnimated(scale, getWidth() / 2.0F, getHeight() / 2.0F, SCALE_BACK_MS);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// One finger pans a zoomed image.
				if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && getScale() > 1.0F) {
					suppMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					center();
					setImageMatrix(getDisplayMatrix());
					notifyZoom();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger pans on from where it is.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
		}
		return true;
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/** Fits the bitmap inside the view, centred, keeping its proportions. */
	private void fitBaseMatrix() {
		baseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float scale = Math.min(viewWidth / w, viewHeight / h);
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - w * scale) / 2.0F, (viewHeight - h * scale) / 2.0F);
	}

	/** The bitmap's bounds on screen, or null without a bitmap. */
	private RectF getImageRect() {
		if (bitmap == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}

	/** Keeps the image centred where it is smaller than the view, and at the edges otherwise. */
	private void center() {
		RectF rect = getImageRect();
		if (rect == null) {
			return;
		}
		suppMatrix.postTranslate(centerDelta(rect.left, rect.right, getWidth()),
				centerDelta(rect.top, rect.bottom, getHeight()));
	}

	private static float centerDelta(float start, float end, float size) {
		float length = end - start;
		if (length < size) {
			return (size - length) / 2.0F - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void notifyZoom() {
		if (zoomListener == null) {
			return;
		}
		float position = 0;
		RectF rect = getImageRect();
		if (rect != null && rect.width() > getWidth()) {
			position = -rect.left / (rect.width() - getWidth());
		}
		zoomListener.onPositionChanged(position, getScale());
	}
}
