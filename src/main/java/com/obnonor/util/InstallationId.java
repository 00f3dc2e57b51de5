/*
 * Supplies a per-installation random UUID that is kept in a file in the app's private files
 * directory. The first call creates the file, records a first-launch event and writes a new UUID;
 * later calls read the file, and the value is cached in a static field for the life of the
 * process. The method is synchronized so concurrent first calls cannot both create the file. With
 * a null context and nothing cached it returns null, and any failure is rethrown as
 * RuntimeException.
 */
package com.obnonor.util;

import android.content.Context;

import com.obnonor.notes.NotesApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId
{
   private static String installationId = null;

   public synchronized static String getInstallationId(Context context)
   {
      if ((installationId == null) && (context != null))
      {
         File installation = new File(context.getFilesDir(), "CatchInstallationUUID");
         try
         {
            if(!installation.exists())
            {
               // track that we have a new installation
               NotesApplication.trackEvent(context, "FirstLaunch3");
               // writeNewId deletes a partly written file on I/O failure, so the next call starts
               // again.
               writeNewId(installation);
            }

            installationId = readText(installation);
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }

      return installationId;
   }

   private static String readText(File installation) throws IOException
   {
      RandomAccessFile f = new RandomAccessFile(installation, "r");
      // Reads the whole file, which holds only the UUID text.
      byte[] bytes = new byte[(int)f.length()];
      f.readFully(bytes);
      f.close();

      // Decodes with the platform default charset, the same one getBytes used when writing.
      return new String(bytes);
   }

   private static void writeNewId(File installation) throws IOException
   {
      FileOutputStream out = new FileOutputStream(installation);
      try
      {
         try
         {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e)
      {
         installation.delete();
         throw e;
      }
   }
}
