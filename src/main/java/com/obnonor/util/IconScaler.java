package com.obnonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

/**
 * Fits drawables into a square bitmap of the system app icon size. One canvas and one bounds Rect
 * are reused, so calls must not overlap.
 */
public class IconScaler {

	private int targetWidth = -1;
	private int targetHeight = -1;
	private final Rect bounds = new Rect();
	private Context context;
	private Canvas canvas = new Canvas();

	public IconScaler(Context context_) {
		Canvas maskCanvas = canvas;
		PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
		Paint.FILTER_BITMAP_FLAG);
		maskCanvas.setDrawFilter(filter);
		context = context_;
		// The target is square: width and height both come from app_icon_size.
		targetWidth = targetHeight = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
	}

	public Drawable scaleToIcon(Drawable icon) {
		int w = targetWidth;
		int h = targetHeight;
		int maxIconWidth = icon.getIntrinsicWidth();
		int maxIconHeight = icon.getIntrinsicHeight();
		// The PaintDrawable gets the target as its intrinsic size, and maxIconWidth/Height are
		// read again, so scaling below uses its new size.
		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(w);
			painter.setIntrinsicHeight(h);
			maxIconWidth = painter.getIntrinsicWidth();
			maxIconHeight = painter.getIntrinsicHeight();
		}
		if (w > 0 && h > 0) {
			// Shrinks when either side is too large, keeping the aspect ratio. For example, a
			// 96x64 icon with a 48 target gives ratio 1.5, h 32, drawn at (0, 8). A square icon is
			// drawn at 48x48.
			if (w < maxIconWidth || h < maxIconHeight) {
				// It's too big, scale it down.
				final float ratio = (float) maxIconWidth / maxIconHeight;
				if (maxIconWidth > maxIconHeight) {
					h = (int) (w/ratio);
				} else if (maxIconHeight > maxIconWidth) {
					w = (int) (h * ratio);
				}
				// Opaque icons use RGB_565, which needs no alpha. Others need ARGB_8888.
				final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
				Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				// The bitmap is always the full target size, with the scaled icon centred inside.
				final Bitmap thumb = Bitmap.createBitmap(targetWidth, targetHeight, c);
				final Canvas canvas = this.canvas;
				canvas.setBitmap(thumb);
				// Copy the old bounds to restore them later
				// If we were to do oldBounds = icon.getBounds(),
				// the call to setBounds() that follows would
				// change the Rect reference returned by getBounds()!
				bounds.set(icon.getBounds());
				int x = (targetWidth - w) / 2;
				int y = (targetHeight - h) / 2;
				icon.setBounds(x, y, x + w, y + h);
				icon.draw(canvas);
				icon.setBounds(bounds);
				icon = new BitmapDrawable(context.getResources(), thumb);
			} else if (maxIconWidth < w && maxIconHeight < h) {
				// It's too small, center it in a bitmap of the target size.
				final Bitmap.Config c = Bitmap.Config.ARGB_8888;
				final Bitmap thumb = Bitmap.createBitmap(targetWidth, targetHeight, c);
				final Canvas canvas = this.canvas;
				canvas.setBitmap(thumb);
				// Copy the old bounds to restore them later
				// If we were to do oldBounds = icon.getBounds(),
				// the call to setBounds() that follows would
				// change the Rect reference returned by getBounds()!
				bounds.set(icon.getBounds());
				// Drawn unscaled and centred. For example, a 32x32 icon with a 48 target lands at
				// (8, 8).
				int x = (targetWidth - maxIconWidth) / 2;
				int y = (targetHeight - maxIconHeight) / 2;
				icon.setBounds(x, y, x + maxIconWidth, y + maxIconHeight);
				icon.draw(canvas);
				icon.setBounds(bounds);
				icon = new BitmapDrawable(context.getResources(), thumb);
			}
		}
		// Returned unchanged when the target size is not positive, or when the icon is neither too
		// large nor smaller on both sides.
		return icon;
	}
	
}
