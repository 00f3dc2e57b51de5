/*
 * Loads stored note images as bitmaps sized for the screen or for a requested size, and reports
 * screen metrics used to size them. Image headers are read first with bounds-only decoding, which
 * lets pickClosestPath and pickLargestPath choose among the thumbnail, medium, large and original
 * renditions before any pixels are decoded. Media lookups run loadMediaById or loadMediaByKey,
 * then loadFromCursor, then decodeToFit, decodeToFitSource and decodeScaled, and finally
 * rotateAndScaleExact, which applies the EXIF rotation. Both decode loops subsample by
 * inSampleSize and, after an OutOfMemoryError in decoding or post-processing, retry once with a
 * larger power-of-two sample. ImageSource lets the same decode code read either a file path or a
 * content URI.
 */
package com.obnonor.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotePadProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility functions to load bitmaps from storage.
 */
public class BitmapUtils
{
   /**
    * Columns requested by loadMediaById; loadFromCursor reads only the four path columns from the
    * row.
    */
   private static final String[] PROJECTION_WITH_OWNER =
   {
         "_id",
         "image_thumb",
         "image_medium",
         "image_large",
         "media_original",
         "media_owner_id",
         "media_type_synth"
   };

   /**
    * Columns requested by loadMediaByKey; holds the id plus the four path columns that
    * loadFromCursor reads.
    */
   private static final String[] PROJECTION_SHORT =
   {
         "_id",
         "image_thumb",
         "image_medium",
         "image_large",
         "media_original"
   };

   private static final PorterDuffXfermode SRC_IN_XFERMODE = new
         PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

   /**
    * Determine the generic size for a thumbnail in the given pixel density.
    */
   public static int getThumbnailSize(int density, boolean galleryGrid)
   {
      // Example: an XHIGH display with galleryGrid true gives 192 pixels, and false gives 160.
      switch(density)
      {
         case DisplayMetrics.DENSITY_LOW:
            return galleryGrid ? 64 : 48;

         // TV density shares the HIGH sizes.
         case DisplayMetrics.DENSITY_TV:
         case DisplayMetrics.DENSITY_HIGH:
            return galleryGrid ? 128 : 96;

         case DisplayMetrics.DENSITY_XHIGH:
            return galleryGrid ? 192 : 160;

         case DisplayMetrics.DENSITY_DEFAULT:
         // Densities with no case of their own, such as densities above XHIGH, get the same sizes
         // as the default density.
         default:
            return galleryGrid ? 96 : 64;
      }
   }

   /**
    * Read the image bounds from a file.
    */
   public static BitmapFactory.Options readImageBounds(String imagePath)
   {
      // Null or empty paths return null without touching the file system.
      if (imagePath == null || imagePath.length() == 0)
      {
         return null;
      }

      File imageFile = new File(imagePath);
      // A missing or zero-length file returns null before any decode is tried.
      if (!imageFile.exists() || imageFile.length() == 0)
      {
         return null;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and allocates
      // no pixel memory.
      options.inJustDecodeBounds = true;

      try
      {
         // The stream is closed on success only; an exception on the way leaves the catch blocks
         // below to log it and return null.
         BufferedInputStream bufferedInputStream =
               new BufferedInputStream(new FileInputStream(imagePath), 8192);
         BitmapFactory.decodeStream(bufferedInputStream, null, options);
         bufferedInputStream.close();

         return options;
      }
      catch (FileNotFoundException e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
      catch (IOException e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
      catch (OutOfMemoryError e)
      {
         // The bounds-only pass is not expected to allocate much, but an OutOfMemoryError is still
         // turned into a null result.
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
   }

   /**
    * Read the image bounds from a URI.
    */
   public static BitmapFactory.Options readImageBoundsFromUri(ContentResolver resolver, Uri uri)
   {
      // A null resolver or URI returns null before any stream is opened.
      if (resolver == null || uri == null)
      {
         return null;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      try
      {
         // openInputStream throws FileNotFoundException for a URI that cannot be opened; it is
         // caught below and gives null.
         BufferedInputStream bufferedInputStream =
               new BufferedInputStream(resolver.openInputStream(uri), 8192);
         BitmapFactory.decodeStream(bufferedInputStream, null, options);
         bufferedInputStream.close();

         return options;
      }
      catch (FileNotFoundException e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
      catch (IOException e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
      catch (OutOfMemoryError e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }
   }

   /**
    * Pick the minimal file that satisfies the given width and height.
    */
   public static String pickClosestPath(int desiredWidth, int desiredHeight, String... paths)
   {
      String selectedPath = null;
      // Target pixel count used to measure how far each candidate overshoots the request.
      int desiredPixels = desiredWidth * desiredHeight;
      int minimumOverage = Integer.MAX_VALUE;

      // Null and empty entries are skipped, so callers can pass rendition paths that were never
      // filled in.
      for (String candidate : paths)
      {
         if (candidate == null || candidate.length() == 0)
         {
            continue;
         }

         BitmapFactory.Options options = readImageBounds(candidate);
         // Only files at least as large as the request on both axes are considered, using the raw
         // stored bounds with no EXIF rotation applied.
         if (options != null &&
             options.outWidth >= desiredWidth && options.outHeight >= desiredHeight)
         {
            // Finds the largest power-of-two divisor that keeps both sides at or above the
            // request. Example: a 3000x4000 file against 1080x1920 gives min(2, 2) = 2, so it
            // decodes to 1500x2000 = 3,000,000 pixels, an overage of 926,400; a 1200x2000 file
            // gives divisor 1 and overage 326,400, so it wins.
            int maximumDivisor = Math.min(options.outWidth / desiredWidth,
                  options.outHeight / desiredHeight);
            // Rounds down, for example 3 to 2, so the estimate follows power-of-two subsampling.
            maximumDivisor = previousPowerOfTwo(maximumDivisor);
            int actualWidth = options.outWidth / maximumDivisor;
            int actualHeight = options.outHeight / maximumDivisor;
            int actualPixels = actualWidth * actualHeight;
            int overageSize = actualPixels - desiredPixels;
            // Strict comparison: on equal overage the earlier path in the argument list is kept.
            if (overageSize < minimumOverage)
            {
               minimumOverage = overageSize;
               selectedPath = candidate;
            }
         }
      }

      // Null when no candidate covers the requested size or none could be read.
      return selectedPath;
   }

   /**
    * Pick the largest file out of the given paths.
    */
   public static String pickLargestPath(String... paths)
   {
      String selectedPath = null;
      // Starting at zero means a file whose bounds read as zero or negative is never chosen.
      int maximumPixels = 0;

      for (String candidate : paths)
      {
         if (candidate == null || candidate.length() == 0)
         {
            continue;
         }

         BitmapFactory.Options options = readImageBounds(candidate);
         if (options != null)
         {
            int actualPixels = options.outWidth * options.outHeight;
            // Strict comparison keeps the earlier path when two files have equal pixel counts.
            if (maximumPixels < actualPixels)
            {
               maximumPixels = actualPixels;
               selectedPath = candidate;
            }
         }
      }

      return selectedPath;
   }

   /**
    * Given a media id, load a bitmap from disk for the best resolution that fits on the
    * current screen.
    */
   public static Bitmap loadMediaById(Context context, long mediaId)
   {
      // Negative ids return null without querying the provider.
      if (mediaId < 0)
      {
         return null;
      }

      ContentResolver contentResolver = context.getContentResolver();
      // The id is appended to the per-note images URI as its last path segment.
      Uri mediaUri = ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, mediaId);
      // Oldest-first order decides which row loadFromCursor reads when the query returns more than
      // one.
      Cursor mediaCursor = contentResolver.query(mediaUri, PROJECTION_WITH_OWNER, null, null,
            "media_created_at ASC");
      // loadFromCursor closes the cursor it is given.
      Bitmap scaledBitmap = loadFromCursor(context, mediaCursor);
      return scaledBitmap;
   }

   /**
    * Given a media key, load a bitmap from disk for the best resolution that fits on the
    * current screen.
    */
   public static Bitmap loadMediaByKey(Context context, String mediaKey)
   {
      if (mediaKey == null)
      {
         return null;
      }

      ContentResolver contentResolver = context.getContentResolver();
      // The key is appended as a path segment of the media API URI.
      Uri mediaUri = Uri.withAppendedPath(MediaContract.MEDIA_API_ID_URI, mediaKey);
      // The short projection is enough because only the path columns are read.
      Cursor mediaCursor = contentResolver.query(mediaUri, PROJECTION_SHORT, null, null, null);
      Bitmap scaledBitmap = loadFromCursor(context, mediaCursor);
      return scaledBitmap;
   }

   /**
    * Load the given file scaled to fit the screen.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
   public static Bitmap loadFileForDisplay(Context context, File imageFile)
   {
      // Display.getSize was added in API 13, so older platforms get null instead of a bitmap.
      if (Build.VERSION.SDK_INT < 13 || imageFile == null)
      {
         return null;
      }

      Bitmap scaledBitmap = null;
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Point screenDimensions = new Point();
      // The screen size in pixels as reported by the default display, in its current orientation.
      windowManager.getDefaultDisplay().getSize(screenDimensions);

      // The file is fitted inside the screen with its aspect ratio and EXIF rotation kept.
      scaledBitmap = decodeToFit(imageFile.getAbsolutePath(), screenDimensions.x,
            screenDimensions.y);
      return scaledBitmap;
   }

   /**
    * Given a cursor over the image table, pick the optimal saved size and decode it
    * appropriately.  The cursor is closed here.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
   private static Bitmap loadFromCursor(Context context, Cursor mediaCursor)
   {
      // Same API 13 requirement as loadFileForDisplay, since this method also calls
      // Display.getSize.
      if (Build.VERSION.SDK_INT < 13 || mediaCursor == null)
      {
         return null;
      }

      Bitmap sourceBitmap = null;
      // An empty cursor gives null but still reaches the close below.
      if (mediaCursor.moveToFirst())
      {
         int originalColumn = mediaCursor.getColumnIndex("media_original");
         int largeColumn = mediaCursor.getColumnIndex("image_large");
         int mediumColumn = mediaCursor.getColumnIndex("image_medium");
         int thumbColumn = mediaCursor.getColumnIndex("image_thumb");
         String originalPath = mediaCursor.getString(originalColumn);
         String largePath = mediaCursor.getString(largeColumn);
         String mediumPath = mediaCursor.getString(mediumColumn);
         String thumbPath = mediaCursor.getString(thumbColumn);

         WindowManager windowManager =
               (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         Point screenDimensions = new Point();
         windowManager.getDefaultDisplay().getSize(screenDimensions);

         // The thumbnail is left out here, so the smallest of original, large and medium that
         // covers the screen is tried first.
         String loadedFile =
               pickClosestPath(screenDimensions.x, screenDimensions.y, originalPath, largePath,
               mediumPath);
         // When no rendition covers the screen, the largest readable one is used instead, and the
         // thumbnail counts in this pass.
         if (loadedFile == null)
         {
            loadedFile =
                  pickLargestPath(originalPath, largePath, mediumPath, thumbPath);
         }

         sourceBitmap = (loadedFile != null ?
               decodeToFit(loadedFile, screenDimensions.x, screenDimensions.y) : null);
      }

      // Closed on every path that passes the null and API checks, whether or not a row was found.
      mediaCursor.close();
      return sourceBitmap;
   }

   /**
    * Counts upward until value is a power of two. Example: 3 gives 4 and 5 gives 8; an input that
    * is already a power of two, or zero, is returned unchanged.
    */
   static int nextPowerOfTwo(int value)
   {
      while ((value & (value - 1)) != 0)
      {
         ++value;
      }

      return value;
   }

   /**
    * Counts downward until value is a power of two. Example: 3 gives 2 and 7 gives 4; 1 and 0 are
    * returned unchanged.
    */
   static int previousPowerOfTwo(int value)
   {
      while ((value & (value - 1)) != 0)
      {
         --value;
      }

      return value;
   }

   /**
    * Load a bitmap from the given file, subsample it roughly to the given dimensions and then
    * rotate and scale it to exactly those dimensions.
    */
   public static Bitmap loadScaled(String filePath, int desiredWidth, int desiredHeight)
   {
      // Wraps the path in a FileImageSource so that EXIF orientation is read from the file.
      return decodeScaled(new FileImageSource(filePath), desiredWidth, desiredHeight);
   }

   /**
    * Decode a bitmap from the given image source, subsampled roughly to the given dimensions and
    * then rotated and scaled to exactly those dimensions.
    */
   public static Bitmap decodeScaled(ImageSource source, int desiredWidth, int desiredHeight)
   {
      if (source == null)
      {
         return null;
      }

      BitmapFactory.Options options = source.readBounds();
      if (options == null)
      {
         return null;
      }

      int fileWidth = options.outWidth;
      int fileHeight = options.outHeight;
      // Integer ratio of the longer sides. Example: a 4000x3000 file with a 1000x750 request gives
      // 4000 / 1000 = 4. A source smaller than the request gives 0, which BitmapFactory treats as
      // 1.
      int desiredSize = Math.max(desiredWidth, desiredHeight);
      int sourceSize = Math.max(fileWidth, fileHeight);
      int sampleRate = sourceSize / desiredSize;

      BitmapFactory.Options newOptions = new BitmapFactory.Options();
      // These flags let the decoder reference the input and let the system purge the pixels on
      // platforms that honour them; they have no effect on newer releases.
      newOptions.inInputShareable = true;
      newOptions.inPurgeable = true;
      newOptions.inSampleSize = sampleRate;

      boolean attemptedPatch = false;
      Bitmap newBitmap = null;
      // A decode or post-process OutOfMemoryError sets attemptedPatch and loops once more with a
      // larger sample; a second one returns null.
      do
      {
         try
         {
            // A fresh stream is opened on each pass because decodeStream consumes the stream it
            // reads.
            InputStream sourceStream = source.openStream();
            try
            {
               newBitmap = BitmapFactory.decodeStream(sourceStream, null, newOptions);
            }
            finally
            {
               // Closing in finally releases the stream even when decoding throws
               // OutOfMemoryError.
               sourceStream.close();
            }
         }
         catch (FileNotFoundException e)
         {
            Log.e("Catch",
                  "image utility caught an exception",
                  e);
            return null;
         }
         catch (IOException e)
         {
            Log.e("Catch",
                  "image utility caught an exception",
                  e);
            return null;
         }
         catch (OutOfMemoryError e)
         {
            // Occasionally memory concerns become an issue.  Top the divisor off and try again.
            if (attemptedPatch)
            {
               // The retry has already been used, so the loop gives up.
               Log.e("Catch", "second OutOfMemoryError attempting to load image: "
                     + source.toString() +
                     " [desiredWidth=" + desiredWidth + "x" + desiredHeight +
                     " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize="
                     + newOptions.inSampleSize + "]");
               return null;
            }

            attemptedPatch = true;
            // Example: a sample of 1 becomes nextPowerOfTwo(2) = 2, 2 becomes 4, and 4 becomes 8;
            // the max with 2 ensures the retry subsamples by at least 2.
            newOptions.inSampleSize = nextPowerOfTwo(newOptions.inSampleSize + 1);
            newOptions.inSampleSize = Math.max(newOptions.inSampleSize, 2);

            Log.e("Catch", "OutOfMemoryError attempting to load image: "
                  + source.toString() +
                  " [desiredWidth=" + desiredWidth + "x" + desiredHeight +
                  " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize=" + sampleRate + "]");
         }

         // An OOM during post-processing also triggers a single retry with a larger divisor.
         if (newBitmap != null)
         {
            try
            {
               // Rotates by the EXIF orientation and stretches to exactly desiredWidth by
               // desiredHeight.
               Bitmap postBitmap = rotateAndScaleExact(source, newBitmap, desiredWidth, desiredHeight);
               // The source is recycled only when the result is mutable, so an immutable result is
               // not destroyed if createBitmap handed back the source bitmap itself.
               if (postBitmap.isMutable())
               {
                  newBitmap.recycle();
               }

               return postBitmap;
            }
            catch (OutOfMemoryError e)
            {
               // Frees the sampled pixels before the retry decodes a smaller copy.
               newBitmap.recycle();

               if (attemptedPatch)
               {
                  Log.e("Catch", "second OutOfMemoryError attempting to post-process image: "
                        + source.toString() +
                        " [desiredWidth=" + desiredWidth + "x" + desiredHeight +
                        " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize="
                        + newOptions.inSampleSize + "]");
                  return null;
               }

               attemptedPatch = true;
               newOptions.inSampleSize = nextPowerOfTwo(newOptions.inSampleSize + 1);
               newOptions.inSampleSize = Math.max(newOptions.inSampleSize, 2);

               Log.e("Catch", "OutOfMemoryError attempting to post-process image: "
                     + source.toString() +
                     " [desiredWidth=" + desiredWidth + "x" + desiredHeight +
                     " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize=" + sampleRate + "]");
            }
         }
      } while(attemptedPatch);

      // Reached when the first decode returned null without throwing, which leaves attemptedPatch
      // false and ends the loop.
      return null;
   }

   /**
    * Decode an image with the given content provider context and scale it to fit on the display.
    * The image is downscaled quickly using Bitmap Factory's subsampling operation, and then
    * resized precisely with Android's resizing filter.
    */
   public static Bitmap loadScaledFromUri(ContentResolver resolver, Uri imageUri, int desiredWidth)
   {
      if (resolver == null || imageUri == null)
      {
         return null;
      }

      // Non-exact mode rounds the sample size and forces at least 2 whenever the image is larger
      // than desiredWidth.
      return decodeFittedSource(new UriImageSource(resolver, imageUri), desiredWidth, false);
   }

   /**
    * Decode an image from the given file and scale it so that its larger dimension equals the
    * given size.
    */
   public static Bitmap decodeFitted(String filePath, int displayWidth, boolean exact)
   {
      return decodeFittedSource(new FileImageSource(filePath), displayWidth, exact);
   }

   /**
    * Decode an image from the given ImageSource, subsampled with respect to the given size and
    * available memory, then rotated and scaled so that its larger dimension equals the given
    * size.
    */
   public static Bitmap decodeFittedSource(ImageSource source, int displayWidth, boolean exact)
   {
      if (source == null)
      {
         return null;
      }

      // The first step is to get the resolution.
      BitmapFactory.Options options = source.readBounds();
      if (options == null)
      {
         return null;
      }

      // The second step is to pick the best inSample size, based on the requested size and on a
      // cap on the number of decoded pixels.
      int fileWidth = options.outWidth;
      int fileHeight = options.outHeight;
      int fileRawPixels = fileWidth * fileHeight;
      int fileMaxPixels = Math.max(fileWidth, fileHeight);
      // Ratio of the longer file side to the target size. Example: a 3000-pixel side with
      // displayWidth 1000 gives 3.0.
      double subsampleRate = (double) fileMaxPixels / displayWidth;
      int maxMemoryPixels = 4096 * 1024;
      int sampleSize = 1;
      // Exact mode truncates, so 2.9 becomes 2 and the decoded image stays at or above the target;
      // a smaller image gives 0, which BitmapFactory treats as 1.
      if (exact)
      {
         sampleSize = (int) subsampleRate;
      }
      else if (fileMaxPixels > displayWidth)
      {
         // Example: 1400 against 1000 gives 1.4, which rounds to 1 and is bumped to 2, so a larger
         // image is always subsampled in this mode.
         sampleSize = (int) Math.round(subsampleRate);
         if (sampleSize == 1 && fileMaxPixels > displayWidth)
         {
            ++sampleSize;
         }
      }

      // If the image will still be too large, then subsample more.
      if (fileRawPixels > maxMemoryPixels)
      {
         // Caps decoding near 4096*1024 = 4,194,304 pixels. Example: 4000x3000 = 12,000,000, and
         // the integer division gives 2; sqrt(2) rounds up to 2, so the sample becomes at least 2.
         sampleSize = Math.max(sampleSize, (int) Math.ceil(Math.sqrt(fileRawPixels / maxMemoryPixels)));
      }

      BitmapFactory.Options newOptions = new BitmapFactory.Options();
      newOptions.inJustDecodeBounds = false;
      newOptions.inInputShareable = true;
      newOptions.inPurgeable = true;
      newOptions.inSampleSize = sampleSize;
      // Same single-retry scheme as decodeScaled: the first OutOfMemoryError raises the sample
      // size and the second returns null.
      boolean attemptedPatch = false;
      Bitmap sampledBitmap = null;
      Bitmap finalBitmap = null;
      do
      {
         try
         {
            // Reopened on each pass because decodeStream consumes the stream.
            InputStream sourceStream = source.openStream();
            try
            {
               sampledBitmap = BitmapFactory.decodeStream(sourceStream, null, newOptions);
            }
            finally
            {
               sourceStream.close();
            }
         }
         catch (OutOfMemoryError e)
         {
            // Occasionally memory concerns become an issue.  Top the divisor off and try again.
            if (attemptedPatch)
            {
               Log.e("Catch", "second OutOfMemoryError attempting to load image: "
                     + source.toString() +
                     " [maxDimension=" + displayWidth +
                     " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize="
                     + newOptions.inSampleSize + "]");
               return null;
            }

            // Example: a sample of 3 becomes nextPowerOfTwo(4) = 4; a sample of 1 becomes 2.
            attemptedPatch = true;
            newOptions.inSampleSize = nextPowerOfTwo(newOptions.inSampleSize + 1);
            newOptions.inSampleSize = Math.max(newOptions.inSampleSize, 2);

            Log.e("Catch", "OutOfMemoryError attempting to load image: " + source.toString() +
                  " [maxDimesnsion=" + displayWidth + " " +
                  "fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize="
                  + sampleSize + "]");
            // continue in a do-while jumps to the condition, which is now true, so the decode runs
            // again.
            continue;
         }
         catch (Exception e)
         {
            // Any other failure, including I/O errors, gives up at once without a retry.
            Log.e("Catch",
                  "image utility caught an exception",
                  e);
            return null;
         }

         // Retry once on OOM during rotation and scaling too.
         try
         {
            // A null decode skips post-processing; without an earlier retry the loop then ends and
            // returns null.
            if(sampledBitmap != null)
            {
               // Scales uniformly so the longer side equals displayWidth, after applying EXIF
               // rotation.
               finalBitmap = rotateAndScale(source, sampledBitmap, displayWidth);
               // As in decodeScaled, the sampled bitmap is recycled only when the result is a
               // mutable copy.
               if (finalBitmap != null && finalBitmap.isMutable())
               {
                  sampledBitmap.recycle();
               }

               // Leaves the retry loop as soon as post-processing finishes without an error.
               break;
            }
         }
         catch (OutOfMemoryError e)
         {
            // Frees the sampled pixels before the smaller retry.
            sampledBitmap.recycle();
            if (attemptedPatch)
            {
               Log.e("Catch", "second OutOfMemoryError attempting to post-process image: "
                     + source.toString() +
                     " [maxDimension=" + displayWidth +
                     " fileWidth=" + fileWidth + "x" + fileHeight + " sampleSize="
                     + newOptions.inSampleSize + "]");
               return null;
            }

            attemptedPatch = true;
            newOptions.inSampleSize = nextPowerOfTwo(newOptions.inSampleSize + 1);
            newOptions.inSampleSize = Math.max(newOptions.inSampleSize, 2);

            Log.e("Catch", "OutOfMemoryError attempting to post-process image: "
                  + source.toString() +
                  " [maxDimension=" + displayWidth +
                  " fileWidth=" + fileWidth + "x" +  fileHeight + " sampleSize="
                  + sampleSize + "]");
            continue;
         }
      } while (attemptedPatch);

      // Null when decoding produced nothing or rotateAndScale failed.
      return finalBitmap;
   }

   /**
    * Wraps the path in a FileImageSource so decodeToFitSource can read the file's EXIF
    * orientation.
    */
   public static Bitmap decodeToFit(String filePath, int maxWidth, int maxHeight)
   {
      return decodeToFitSource(new FileImageSource(filePath), maxWidth, maxHeight);
   }

   /**
    * Decode an image from the given ImageSource, scaled with its aspect ratio kept so that it is
    * as large as possible without exceeding maxWidth or maxHeight (taking EXIF rotation into
    * account).
    */
   public static Bitmap decodeToFitSource(ImageSource source, int maxWidth, int maxHeight)
   {
      if (source == null)
      {
         return null;
      }

      // The first step is to get the resolution.
      BitmapFactory.Options options = source.readBounds();
      if (options == null)
      {
         return null;
      }

      int fileWidth = options.outWidth;
      int fileHeight = options.outHeight;

      // Only sources with a file path can report EXIF data; URI sources without one are treated as
      // unrotated.
      if (source.getFilePath() != null) // Swap the width and the height if the image is rotated.
      {
         int orientation = readExifOrientation(source.getFilePath());

         switch (orientation)
         {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
               int swap = fileWidth;
               fileWidth = fileHeight;
               fileHeight = swap;
         }
      }

      // Calculate the scale to fit.
      double heightScale = (double) maxHeight / fileHeight;
      // Each axis gets the ratio that would make that side fill its limit exactly.
      double widthScale = (double) maxWidth / fileWidth;
      // The smaller ratio keeps both sides within bounds. Example: a 4000x3000 file rotated 90
      // degrees is treated as 3000x4000; inside 1080x1920, heightScale 0.48 and widthScale 0.36
      // give scale 0.36 and a 1080x1440 target.
      double scale = Math.min(heightScale, widthScale);
      // The target is already in displayed orientation, which matches the axis swap
      // rotateAndScaleExact makes for 90 and 270 degrees.
      Bitmap finalBitmap = decodeScaled(source, (int) (fileWidth * scale), (int) (fileHeight * scale));

      return finalBitmap;
   }

   /**
    * Get the screen density.
    */
   public static int getScreenDensity(Context context)
   {
      // densityDpi is the value getThumbnailSize switches on.
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(metrics);

      return metrics.densityDpi;
   }

   /**
    * Helper for getting the screen size bits.
    */
   public static int getScreenLayoutBits(Context context)
   {
      // Keeps only the size bits of screenLayout and drops the other layout flags packed into the
      // same int.
      return context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
   }

   /**
    * Get a readable name for the current screen size.
    */
   public static String getScreenSizeName(Context context)
   {
      switch (getScreenLayoutBits(context))
      {
         case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return "small";
         case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return "normal";
         case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return "large";
         case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return "xlarge";
         default:
            return "undefined";
      }
   }

   /**
    * Check if a media path exists or not.
    */
   public static boolean isExistingFile(String filePath)
   {
      // new File(null) throws NullPointerException, so getMediaPath checks for null and empty
      // paths before calling this.
      File mediaFile = new File(filePath);
      return mediaFile != null && mediaFile.exists();
   }

   /**
    * Retrieve the correct media path for the given media ID, based on content type and display.
    */
   public static String getMediaPath(Context context, long mediaId, String content)
   {
      String filePath = null;
      ContentResolver resolver = context.getContentResolver();
      // Looks up the media row by id under the general media URI.
      Uri mediaUri = ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId);
      Cursor mediaCursor =
            resolver.query(mediaUri, NotePadProvider.mediaFileProjection, null, null, null);
      // No cursor or no row gives null.
      if (mediaCursor != null)
      {
         if (mediaCursor.moveToFirst())
         {
            String fileA, fileB, fileC, fileD;
            boolean fileAExists, fileBExists, fileCExists, fileDExists;
            int fileAIndex, fileBIndex, fileCIndex, fileDIndex;

            // Look up column indices.
            fileAIndex = mediaCursor.getColumnIndex("image_thumb");
            fileBIndex = mediaCursor.getColumnIndex("image_medium");
            fileCIndex = mediaCursor.getColumnIndex("image_large");
            fileDIndex = mediaCursor.getColumnIndex("media_original");

            // Get strings.
            fileA = mediaCursor.getString(fileAIndex);
            fileB = mediaCursor.getString(fileBIndex);
            fileC = mediaCursor.getString(fileCIndex);
            fileD = mediaCursor.getString(fileDIndex);

            // Check if the files exist or not.
            fileAExists = ((fileA != null && fileA.length() > 0) && (isExistingFile(fileA)));
            fileBExists = ((fileB != null && fileB.length() > 0) && (isExistingFile(fileB)));
            fileCExists = ((fileC != null && fileC.length() > 0) && (isExistingFile(fileC)));
            fileDExists = ((fileD != null && fileD.length() > 0) && (isExistingFile(fileD)));

            // Gallery views prefer the smallest existing rendition: thumbnail, then medium, large
            // and original.
            if ("gallery".equals(content))
            {
               if (fileAExists)
               {
                  filePath = fileA;
               }
               else if (fileBExists)
               {
                  filePath = fileB;
               }
               else if (fileCExists)
               {
                  filePath = fileC;
               }
               else if(fileDExists)
               {
                  filePath = fileD;
               }
            }
            else if ("imagezoom".equals(content) || "export".equals(content))
            {
               // Zoom and export prefer full resolution: original, then large, medium and
               // thumbnail.
               if (fileDExists)
               {
                  filePath = fileD;
               }
               else if (fileCExists)
               {
                  filePath = fileC;
               }
               else if (fileBExists)
               {
                  filePath = fileB;
               }
               else if(fileAExists)
               {
                  filePath = fileA;
               }
            }
            else
            {
               // Any other content value, including null, prefers medium, then original, large and
               // thumbnail.
               if (fileBExists)
               {
                  filePath = fileB;
               }
               else if (fileDExists)
               {
                  filePath = fileD;
               }
               else if (fileCExists)
               {
                  filePath = fileC;
               }
               else if(fileAExists)
               {
                  filePath = fileA;
               }
            }
         }
         // Closed whether or not a row was found.
         mediaCursor.close();
      }

      // Null when no listed rendition exists on disk.
      return filePath;
   }

   /**
    * Read the orientation from the Exif data of an image.
    */
   public static int readExifOrientation(String filePath)
   {
      // Any path that cannot supply EXIF data counts as normal orientation, so callers apply no
      // rotation.
      if (filePath == null || filePath.length() == 0)
      {
         return ExifInterface.ORIENTATION_NORMAL;
      }

      File sourceFile = new File(filePath);
      if (!sourceFile.exists() || sourceFile.length() == 0)
      {
         return ExifInterface.ORIENTATION_NORMAL;
      }

      try
      {
         // getAttributeInt returns the default when the orientation tag is absent.
         ExifInterface exif = new ExifInterface(filePath);
         return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                           ExifInterface.ORIENTATION_NORMAL);
      }
      catch (IOException ioe)
      {
         // Unreadable Exif data is treated as normal orientation.
         return ExifInterface.ORIENTATION_NORMAL;
      }
   }

   /**
    * Rotate an image based on Exif orientation data in a file referenced by an image source, and
    * scale it so that its larger dimension equals maxSize, preserving the existing aspect ratio.
    */
   public static Bitmap rotateAndScale(ImageSource source, Bitmap rawImage, int maxSize)
   {
      // Load the image orientation from the EXIF data.
      String filePath = source.getFilePath();
      // URI sources without a file path skip the EXIF read.
      int orientation = (filePath != null ? readExifOrientation(filePath) :
            ExifInterface.ORIENTATION_NORMAL);
      float rotation = 0.0f;

      // Mirrored and other orientation values leave rotation at zero.
      switch (orientation)
      {
         case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180.0f;
            break;

         case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90.0f;
            break;

         case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270.0f;
            break;
      }

      // Perform the rotation and scale.
      Matrix bitmapTransform = new Matrix();
      if (rotation != 0.0f)
      {
         // Rotates about the centre; createBitmap places the result using the transformed bounds,
         // so the pivot does not shift the output.
         bitmapTransform.postRotate(rotation, (float) rawImage.getWidth() / 2.0f,
               (float) rawImage.getHeight() / 2.0f);
      }
      // The longer raw side maps to maxSize, and rotation does not change which side is longer.
      // Example: 2000x1500 with maxSize 1000 gives 0.5 and a 1000x750 result, or 750x1000 after a
      // 90-degree turn.
      float scale = (float) maxSize / Math.max(rawImage.getWidth(),
            rawImage.getHeight());
      bitmapTransform.postScale(scale, scale);

      Bitmap workingBitmap = null;
      try
      {
         // Filtering set to true smooths the scaled pixels; any exception here is logged and gives
         // null.
         workingBitmap = Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(),
               rawImage.getHeight(), bitmapTransform, true);
      }
      catch (Exception e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }

      return workingBitmap;
   }

   /**
    * Rotate an image based on Exif orientation data in a file referenced by an image source, and
    * scale it to exactly the desired width and height.
    */
   public static Bitmap rotateAndScaleExact(ImageSource source, Bitmap rawImage,
                                            int desiredWidth, int desiredHeight)
   {
      // Load the image orientation from the EXIF data.
      String filePath = source.getFilePath();
      // URI sources without a file path are treated as unrotated.
      int orientation = (filePath != null ? readExifOrientation(filePath) :
            ExifInterface.ORIENTATION_NORMAL);
      float rotation = 0.0f;
      boolean swapDimensions = false;

      switch(orientation)
      {
         case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180.0f;
            swapDimensions = false;
            break;

         case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90.0f;
            swapDimensions = true;
            break;

         case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270.0f;
            swapDimensions = true;
            break;

         default:
            rotation = 0.0f;
            swapDimensions = false;
            break;
      }

      // Perform the rotation and scale.
      Matrix bitmapTransform = new Matrix();
      if (rotation != 0.0f)
      {
         bitmapTransform.postRotate(rotation, (float) rawImage.getWidth() / 2.0f,
               (float) rawImage.getHeight() / 2.0f);
      }

      // The scale runs after the rotation, so for 90 and 270 degrees the raw height becomes the
      // output width. Example: a 400x300 raw image rotated 90 degrees is 300x400, and 600x800
      // gives scaleX 600/300 = 2 and scaleY 800/400 = 2.
      float scaleX = (float) desiredWidth /
            (swapDimensions ? rawImage.getHeight() : rawImage.getWidth());
      float scaleY = (float) desiredHeight /
            (swapDimensions ? rawImage.getWidth() : rawImage.getHeight());
      bitmapTransform.postScale(scaleX, scaleY);

      Bitmap workingBitmap = null;
      try
      {
         // Only IllegalArgumentException is caught; an OutOfMemoryError passes to the caller's
         // retry logic in decodeScaled.
         workingBitmap = Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(),
               rawImage.getHeight(), bitmapTransform, true);
      }
      catch (IllegalArgumentException e)
      {
         Log.e("Catch", "image utility caught an exception", e);
         return null;
      }

      return workingBitmap;
   }
}
