/*
 * Supplies image bounds and streams for a content-resolver URI. getFilePath returns a path only
 * for file: URIs, so EXIF rotation is applied just for those. Other schemes return null and are
 * treated as unrotated.
 */
package com.obnonor.util;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

class UriImageSource extends ImageSource
{
   ContentResolver resolver;
   Uri uri;

   public UriImageSource(ContentResolver resolver, Uri uri)
   {
      this.resolver = resolver;
      this.uri = uri;
   }

   @Override
   public BitmapFactory.Options readBounds()
   {
      // A missing resolver or URI, or a URI that cannot be opened, gives null.
      return BitmapUtils.readImageBoundsFromUri(resolver, uri);
   }

   @Override
   public InputStream openStream()
   {
      try
      {
         return resolver.openInputStream(uri);
      }
      catch (FileNotFoundException e)
      {
         // An unopenable URI is logged and gives null instead of throwing.
         Log.e("Catch", "failed to open image stream: " + uri);
         return null;
      }
   }

   @Override
   public String getFilePath()
   {
      String scheme = uri.getScheme();
      if ("file".equals(scheme))
      {
         // For a file: URI the path component is the file-system path.
         return uri.getPath();
      }

      return null;
   }

   @Override
   public String toString()
   {
      return uri.toString();
   }
}
