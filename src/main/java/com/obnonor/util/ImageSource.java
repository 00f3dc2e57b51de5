package com.obnonor.util;

import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Source of image data: its bounds, a stream of its contents and, if any, its file path.
 */
abstract class ImageSource
{
   public abstract BitmapFactory.Options readBounds();
   public abstract InputStream openStream();
   public abstract String getFilePath();
}
