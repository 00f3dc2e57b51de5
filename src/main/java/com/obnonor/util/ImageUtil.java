/*
 * Loads, shrinks, rotates and decorates bitmaps for notes, and picks which stored image file to
 * show. Decoding from a file path or content Uri reads image bounds first, derives a subsample
 * factor from the requested maximum dimension, then decodes and uprights the pixels from EXIF
 * orientation through rightedBitmap. Intermediate bitmaps are recycled only when a later step
 * returned a different object. Failures are logged and turned into null, or into the input bitmap
 * for rounded corners. Density and screen-layout helpers read display values by reflection, and
 * the layout size is cached in a static field after the first nonzero result.
 */
package com.obnonor.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lorrebex.sync.download.DownloadTask;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.notes.provider.NotePadProvider;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

public class ImageUtil {
	private static final String LOGCAT_NAME = "Catch"; //$NON-NLS-1$
	private static final String LOGCAT_MESSAGE = "image utility caught an exception"; //$NON-NLS-1$

	/**
	 * Buffer size for every BufferedInputStream opened on image files or content streams here.
	 */
	private static final int BUFFER_SIZE = 8192;

	/*
	 * The standard screen densities defined by Android.
	 */
	public static final int DENSITY_LOW = 120;
	public static final int DENSITY_MEDIUM = 160;
	public static final int DENSITY_HIGH = 240;

	/**
	 * Base size that getMaxThumbnailDimension reduces by fixed steps for each screen density.
	 */
	public static final int MAX_SMALL_IMAGE_DIMENSION = 128;

	public static final int MAX_MEDIUM_IMAGE_DIMENSION = 800;

	/**
	 * Low density gives 64 for media and 48 otherwise, high density gives 128 or 96, and medium or
	 * any unlisted density gives 96 or 64.
	 */
	public static int getMaxThumbnailDimension(int densityDpi, boolean media) {
		
		int dimension = MAX_SMALL_IMAGE_DIMENSION;
		
		switch(densityDpi) {
			case DENSITY_LOW:
				dimension = (media? MAX_SMALL_IMAGE_DIMENSION - 64 : MAX_SMALL_IMAGE_DIMENSION - 80);
				break;
	
			case DENSITY_HIGH:
				dimension = (media? MAX_SMALL_IMAGE_DIMENSION : MAX_SMALL_IMAGE_DIMENSION - 32);
				break;
	
			case DENSITY_MEDIUM:
			default:
				dimension = (media? MAX_SMALL_IMAGE_DIMENSION - 32 : MAX_SMALL_IMAGE_DIMENSION - 64);
		}
		
		return dimension;
	}



	/**
	 * Decodes only the header, so outWidth and outHeight are filled and no pixels are allocated;
	 * returns null when the file cannot be opened or read, or when memory runs out.
	 */
	public static BitmapFactory.Options getImageSizeFromFile(String _imageFileName) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(_imageFileName), BUFFER_SIZE);
			BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();
		} catch (FileNotFoundException fnfe) {
			Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, fnfe); 
			bitmapOptions = null;
		} catch (IOException ioe) {
			Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ioe);
			bitmapOptions = null;
		} catch (OutOfMemoryError oome) {
			Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
			DownloadTask.closeQuietly(input);
			bitmapOptions = null;
		}
		return bitmapOptions;
	}

	/**
	 * Returns null for a null or empty path. On the high-quality path it decodes the whole file,
	 * scales it with processImageFromBitmap and then rotates it; if that full decode runs out of
	 * memory, bitmap stays null and control falls through to the subsampled decode.
	 */
	public static Bitmap loadImageFromFile(String _imageFileName, int _maxDimension, boolean _highQuality) {
		Bitmap bitmap = null;
		if ((_imageFileName == null) || (_imageFileName.length() == 0)) {
		} else {
			
			if (_highQuality) {

				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inInputShareable = true;
				bitmapOptions.inPurgeable = true;
		
				BufferedInputStream input = null;
				try {
					input = new BufferedInputStream(new FileInputStream(_imageFileName), BUFFER_SIZE);
					bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
					input.close();
				} catch (FileNotFoundException fnfe) {
					Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, fnfe); 
					return null;
				} catch (IOException ioe) {
					Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ioe);
					return null;
				} catch (OutOfMemoryError oome) {
					DownloadTask.closeQuietly(input);
					bitmap = null;
				}
				if (bitmap != null) {

					Bitmap scaledBitmap = processImageFromBitmap(bitmap, _maxDimension);
					Bitmap correctedBitmap = rightedBitmap(_imageFileName, scaledBitmap);
					// createScaledBitmap and rightedBitmap may hand back the very object they were
					// given, so each intermediate is recycled only when it is not the bitmap being
					// returned.
					if ((scaledBitmap != null) && (scaledBitmap != bitmap) && (scaledBitmap != correctedBitmap)) {
						scaledBitmap.recycle();
					}
					if (bitmap != correctedBitmap) {
						bitmap.recycle();
					}
					return correctedBitmap;

				}

			}

			// full decode was not requested or failed, decode a subsampled image instead
			BitmapFactory.Options bitmapOptions = getImageSizeFromFile(_imageFileName);
			if (bitmapOptions == null) {
				bitmap = null;
			} else {
				// inSampleSize is the rounded ratio, e.g. a 3000x2000 file with a limit of 800
				// gives 3.75, rounded to 4, decoding about 750x500. A 1100-pixel file gives 1.375,
				// rounded to 1, so the result is only roughly bounded by the limit.
				int scale = 1;
				int maxDimension = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight);
				if (maxDimension > _maxDimension) {
					float factor = ((float)maxDimension) / _maxDimension;
					scale = Math.round(factor);
				}
				// Reuses the options from the bounds pass, so the bounds-only flag must be cleared
				// here or no pixels would be decoded.
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inSampleSize = scale;
				bitmapOptions.inInputShareable = true;
				bitmapOptions.inPurgeable = true;


				BufferedInputStream input = null;
				try {
					input = new BufferedInputStream(new FileInputStream(_imageFileName), BUFFER_SIZE);
					bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
					input.close();

					// rightedBitmap returns null if rotation runs out of memory; the decoded
					// bitmap is then recycled and null is returned.
					Bitmap correctedBitmap = rightedBitmap(_imageFileName, bitmap);
					if (bitmap != correctedBitmap) {
						bitmap.recycle();
					}
					bitmap = correctedBitmap;
				} catch (FileNotFoundException fnfe) {
					Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, fnfe); 
					return null;
				} catch (IOException ioe) {
					Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ioe);
					return null;
				} catch (OutOfMemoryError oome) {
					Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
					DownloadTask.closeQuietly(input);
					return null;
				}
			}
		}
		return bitmap;
	}

	

	/**
	 * Scales proportionally so the longer side equals the limit, e.g. 1600x1200 with a limit of
	 * 800 gives a factor of 0.5 and 800x600. Smaller images keep their size. Returns null for null
	 * input or when memory runs out.
	 */
	public static Bitmap processImageFromBitmap(Bitmap _bitmap, int _maxDimension) {
		Bitmap scaledBitmap = null;
		if (_bitmap == null) {
		} else {
			int originalWidth = _bitmap.getWidth();
			int originalHeight = _bitmap.getHeight();
			
			int maxDimension = Math.max(originalWidth, originalHeight);
			float newWidth = originalWidth;
			float newHeight = originalHeight;
			if (maxDimension > _maxDimension) {
				// calculate new width and height
				float factor = ((float)_maxDimension) / maxDimension;
				newWidth = factor * originalWidth;
				newHeight = factor * originalHeight;
			}

			try {
				scaledBitmap = Bitmap.createScaledBitmap(_bitmap, Math.round(newWidth), Math.round(newHeight), false);
			} catch (OutOfMemoryError oome) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
			}

		}
		return scaledBitmap;
	}

	/**
	 * Follows the same two-pass bounds-then-subsample scheme as loadImageFromFile, but reads
	 * through the ContentResolver, and returns null if either argument is null or any step fails.
	 */
	public static Bitmap processImageFromUri(ContentResolver _contentResolver, Uri _uri, int _maxDimension) {

		Bitmap bitmap = null;
		if ((_contentResolver == null) || (_uri == null)) {
		} else {

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			
			BufferedInputStream input = null;
			try {
				input = new BufferedInputStream(_contentResolver.openInputStream(_uri), BUFFER_SIZE);
				BitmapFactory.decodeStream(input, null, bitmapOptions);
				input.close();
			} catch (FileNotFoundException fnfe) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, fnfe); 
				return null;
			} catch (IOException ioe) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ioe);
				return null;
			} catch (OutOfMemoryError oome) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
				DownloadTask.closeQuietly(input);
				return null;
			}
			int scale = 1;
			int maxDimension = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight);
			if (maxDimension > _maxDimension) {
				float factor = ((float)maxDimension) / _maxDimension;
				scale = Math.round(factor);
			}
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inSampleSize = scale;
			bitmapOptions.inInputShareable = true;
			bitmapOptions.inPurgeable = true;
			
			

			try {
				// The first stream was consumed by the bounds decode, so the Uri is opened again
				// for the real decode.
				input = new BufferedInputStream(_contentResolver.openInputStream(_uri), BUFFER_SIZE);
				bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
				input.close();

				// only file uris can be checked for their orientation
				Bitmap correctedBitmap = bitmap;
				if ("file".equals(_uri.getScheme())) { //$NON-NLS-1$
					correctedBitmap = rightedBitmap(_uri.getPath(), bitmap);
				}
				if (bitmap != correctedBitmap) {
					bitmap.recycle();
				}
				bitmap = correctedBitmap;
				
			} catch (FileNotFoundException fnfe) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, fnfe); 
				return null;
			} catch (IOException ioe) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ioe);
				return null;
			} catch (OutOfMemoryError oome) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
				DownloadTask.closeQuietly(input);
				return null;
			}
		}
		return bitmap;
	}


	/**
	 * Shared SRC_IN mode: the bitmap's pixels are kept only where the rounded rectangle was
	 * already drawn.
	 */
	private static final PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	/**
	 * Draws into a new ARGB_8888 bitmap of the same size and leaves the input untouched; if that
	 * allocation fails, the input is returned as is.
	 */
	public static Bitmap getRoundedCornerBitmap(int densityDpi, Bitmap bitmap) {
		Bitmap output = null;
		if (bitmap == null) {
			
		} else {
			try {
				output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (IllegalArgumentException ia) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, ia); 
				return bitmap;
			} catch (OutOfMemoryError oome) {
				Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, oome);
				return bitmap;
			}


			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			// Corner radius grows with density: 3 for low, 9 for high, and 6 for medium or any
			// other value.
			float ovalMinor = 6.0f;
			switch(densityDpi) {
				case DENSITY_LOW:
					ovalMinor = 3.0f;
					break;
				case DENSITY_MEDIUM:
				default:
					ovalMinor = 6.0f;
					break;
				case DENSITY_HIGH:
					ovalMinor = 9.0f;
					break;
			}
			
			// Clears the canvas to fully transparent, then paints the rounded mask that the
			// following SRC_IN draw clips the bitmap to.
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawRoundRect(rectF, ovalMinor, ovalMinor, paint);

			paint.setXfermode(xferMode);
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		return output;
	}

	/**
	 * Defaults to 160. On SDK 3 and below that value is kept; otherwise the densityDpi field is
	 * read by reflection, and any failure leaves 160.
	 */
	public static int calculateDensityDpi(Context context) {

		int densityDpi = 160;		

		if (Integer.parseInt(Build.VERSION.SDK) <= 3) {
			densityDpi = 160; // no densityDpi field on these versions, assume medium density
			
		} else {

			DisplayMetrics metrics = new DisplayMetrics();

			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
	
			try {
				Field field = DisplayMetrics.class.getDeclaredField("densityDpi"); //$NON-NLS-1$
				densityDpi = field.getInt(metrics);
			} catch (Exception iae) {
			}
		}

		return densityDpi;
	}

	
	/**
	 * Returns the cached value once one is stored. Otherwise it masks the size bits out of
	 * Configuration.screenLayout, read by reflection, falling back to normal size on SDK 3 and
	 * below or on any failure. densityDpi is not read.
	 */
	public static int getScreenLayoutSize(Context context, int densityDpi) {

		if (screenLayoutSize > 0) return screenLayoutSize;
		
		int size = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		
		if (Integer.parseInt(Build.VERSION.SDK) <= 3) {
			size = Configuration.SCREENLAYOUT_SIZE_NORMAL;
			
		} else {
			Configuration config = context.getResources().getConfiguration();
	
			try {
				Field field = Configuration.class.getDeclaredField("screenLayout"); //$NON-NLS-1$
				size = field.getInt(config) & Configuration.SCREENLAYOUT_SIZE_MASK;
			} catch (Exception iae) {
			}
		}
		
		return (screenLayoutSize = size);
	}
	
	/**
	 * Cache for getScreenLayoutSize; zero means not yet computed, so a computed size of zero is
	 * recomputed on every call.
	 */
	private static int screenLayoutSize = 0;


	/**
	 * Keys for the bestFor argument of getBestImageFilename; each selects a preference order among
	 * the stored image sizes.
	 */
	public static final String BEST_FOR_EDITOR = "editor"; //$NON-NLS-1$
	public static final String BEST_FOR_EXPORT = "export"; //$NON-NLS-1$
	public static final String BEST_FOR_GALLERY = "gallery"; //$NON-NLS-1$
	public static final String BEST_FOR_IMAGEZOOM = "imagezoom"; //$NON-NLS-1$
	public static final String BEST_FOR_NOTEVIEW = "noteview"; //$NON-NLS-1$

	/**
	 * Queries the media row for imageId and treats null or empty columns as absent. Returns null
	 * if there is no row or no usable path.
	 */
	public static String getBestImageFilename(Context context, long imageId, String bestFor) {
		String bestFilename = null;
		
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(NotePad.Media.CONTENT_URI, imageId), NotePadProvider.mediaFileProjection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String thumb = cursor.getString(cursor.getColumnIndex("image_thumb")); //$NON-NLS-1$
				String medium = cursor.getString(cursor.getColumnIndex("image_medium")); //$NON-NLS-1$
				String large = cursor.getString(cursor.getColumnIndex("image_large")); //$NON-NLS-1$
				String original = cursor.getString(cursor.getColumnIndex("media_original")); //$NON-NLS-1$
				
				boolean hasThumb = false;
				boolean hasMedium = false;
				boolean hasLarge = false;
				boolean hasOriginal = false;
				
				if ((thumb != null) && (thumb.length() > 0)) {
					hasThumb = true;
				}
				if ((medium != null) && (medium.length() > 0)) {
					hasMedium = true;
				}
				if ((large != null) && (large.length() > 0)) {
					hasLarge = true;
				}
				if ((original != null) && (original.length() > 0)) {
					hasOriginal = true;
				}
				
				// Gallery prefers the smallest file: thumb, medium, large, original.
				if (BEST_FOR_GALLERY.equals(bestFor)) {
					if (hasThumb) {
						bestFilename = thumb;
					} else if (hasMedium) {
						bestFilename = medium;
					} else if (hasLarge) {
						bestFilename = large;
					} else if (hasOriginal) {
						bestFilename = original;
					}
				} else  if (BEST_FOR_IMAGEZOOM.equals(bestFor) || BEST_FOR_EXPORT.equals(bestFor)) {
					if (hasOriginal) {
						bestFilename = original;
					} else if (hasLarge) {
						bestFilename = large;
					} else if (hasMedium) {
						bestFilename = medium;
					} else if (hasThumb) {
						bestFilename = thumb;
					}
				} else {
					// Any other key, including editor, noteview or null, prefers medium, then
					// original, large, thumb.
					if (hasMedium) {
						bestFilename = medium;
					} else if (hasOriginal) {
						bestFilename = original;
					} else if (hasLarge) {
						bestFilename = large;
					} else if (hasThumb) {
						bestFilename = thumb;
					}
				}			
			}
			cursor.close();
		}

		return bestFilename;
	}	
	public static boolean noteHasPhotos(Context context, long noteId) {
		return (getPhotoCountForNote(context, noteId) > 0);
	}
	
	private static final String[] PROJECTION_MEDIA_JOINED = { "_id", "image_thumb", "image_medium", "image_large", "media_original", "media_owner_id", "media_type_synth", }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	/**
	 * Counts the rows returned for the note's images Uri, giving 0 when the query returns no
	 * cursor.
	 */
	public static int getPhotoCountForNote(Context context, long noteId) {
		int photoCount = 0;
		
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(NotePad.Media.CONTENT_IMAGES_FOR_NOTE_URI, noteId), PROJECTION_MEDIA_JOINED, null, null, null);
		if (cursor != null) {
			photoCount = cursor.getCount();
			cursor.close();
		}

		return photoCount;
	}
	

	/**
	 * Standard EXIF orientation codes; normal is also the fallback whenever no orientation can be
	 * read.
	 */
	private static final int EXIF_ORIENTATION_NORMAL_FOR_ADAPTOR = 1;
	private static final int EXIF_ORIENTATION_ROTATE_90_FOR_ADAPTOR = 6;
	private static final int EXIF_ORIENTATION_ROTATE_180_FOR_ADAPTOR = 3;
	private static final int EXIF_ORIENTATION_ROTATE_270_FOR_ADAPTOR = 8;


	/**
	 * Set once in the static block. It stays false if the wrapper's availability check throws
	 * anything, including linkage errors, so later calls never touch the wrapper.
	 */
	private static boolean mExifInterfaceAvailable = false;

	static {
		try {
			WrapExifInterface.checkAvailable();
			mExifInterfaceAvailable = true;
		} catch (Throwable t) {
			mExifInterfaceAvailable = false;
		}
	}

	/**
	 * Reads the EXIF Orientation tag only above SDK 4, for a non-null name, when the wrapper is
	 * available. I/O errors and a missing method both fall back to 1.
	 */
	public static int getImageOrientation(String filename) {
		int orientation = EXIF_ORIENTATION_NORMAL_FOR_ADAPTOR;
		if (Integer.parseInt(Build.VERSION.SDK) > 4) {
			if (filename != null) {
				if (mExifInterfaceAvailable) {
					try {
						WrapExifInterface exif = new WrapExifInterface(filename);
						orientation = exif.getAttributeInt("Orientation", EXIF_ORIENTATION_NORMAL_FOR_ADAPTOR); //$NON-NLS-1$
					} catch (IOException ioe) {	
					} catch (NoSuchMethodError nsme) {
					}
				}
			}
		}
		return orientation;
	}

	/**
	 * Maps orientation 6, 3 and 8 to 90, 180 and 270 degrees. Returns null when no turn is needed
	 * or the file size cannot be read, which lets rightedBitmap skip creating a new bitmap.
	 */
	public static Matrix getImageRightingMatrix(String filename) {
		Matrix matrix = null;
		if (filename != null) {
			float turnDegrees = 0f;
			int orientation = getImageOrientation(filename);
			switch (orientation) {
				case EXIF_ORIENTATION_NORMAL_FOR_ADAPTOR: {
					turnDegrees = 0f;
					break;
				}
				case EXIF_ORIENTATION_ROTATE_90_FOR_ADAPTOR: {
					turnDegrees = 90f;
					break;
				}
				case EXIF_ORIENTATION_ROTATE_180_FOR_ADAPTOR: {
					turnDegrees = 180f;
					break;
				}
				case EXIF_ORIENTATION_ROTATE_270_FOR_ADAPTOR: {
					turnDegrees = 270f;
					break;
				}
			}
			if (turnDegrees != 0f) {
				BitmapFactory.Options options = getImageSizeFromFile(filename);
				if (options != null) {
					matrix = new Matrix();
					// Pivots at the center of the file's stored dimensions, read from its header.
					matrix.postRotate(turnDegrees, options.outWidth / 2f, options.outHeight / 2f);
				}			
			}
		}
		return matrix;
	}
	
	
	
	/**
	 * Returns the input unchanged when either argument is null or no rotation is needed, a new
	 * rotated bitmap otherwise, and null if that allocation runs out of memory. The input is not
	 * recycled here.
	 */
	public static Bitmap rightedBitmap(String filename, Bitmap bitmap) {
		Bitmap righted = bitmap;
		
		if (filename != null) {
			if (bitmap != null) {
				Matrix matrix = getImageRightingMatrix(filename);
				if (matrix != null) {
					try {
						righted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					} catch (OutOfMemoryError e) {
						Log.e(LOGCAT_NAME, LOGCAT_MESSAGE, e);
						righted = null;
					}
				}
			}
		}

		return righted;
	}


}
