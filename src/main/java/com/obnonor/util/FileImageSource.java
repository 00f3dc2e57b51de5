/*
 * Supplies image bounds, a stream and its own path for a file on disk. Because getFilePath returns
 * a path, decoders can read EXIF orientation from the file.
 */
package com.obnonor.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileImageSource extends ImageSource
{
   File file;

   public FileImageSource(String filePath)
   {
      file = new File(filePath);
   }

   @Override
   public BitmapFactory.Options readBounds()
   {
      // Reuses BitmapUtils.readImageBounds, so a missing or empty file gives null.
      return BitmapUtils.readImageBounds(file.getPath());
   }

   @Override
   public InputStream openStream()
   {
      try
      {
         return new FileInputStream(file);
      }
      catch (FileNotFoundException e)
      {
         Log.e("Catch", "failed to open image file: " + file, e);
         // A missing file is logged and gives null instead of throwing.
         return null;
      }
   }

   @Override
   public String getFilePath()
   {
      return file.getPath();
   }

   @Override
   public String toString()
   {
      return getFilePath();
   }
}
