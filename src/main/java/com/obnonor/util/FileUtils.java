package com.obnonor.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the media, capture and cache files of the app, and copying and moving them.
 * A boolean {@code external} argument asks for a file on external storage (readable by other
 * apps such as the camera, the player or a share target) when it is mounted.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/** Files in the cache folders older than this are removed by {@link #clearCaches}. */
	private static final long CACHE_MAX_AGE = 24L * 60 * 60 * 1000;

	private static boolean isExternalMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The media folder on external storage, made if needed; null when it is not available. */
	public static File getExternalMediaDir(Context context) {
		if (context == null || !isExternalMounted()) {
			return null;
		}
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			return null;
		}
		dir = new File(dir, "media");
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	private static File getCacheDir(Context context, boolean external) {
		File dir = null;
		if (external && isExternalMounted()) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	private static String extensionFor(String mimeType) {
		String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		return ext == null ? "" : "." + ext;
	}

	private static File createIn(File dir, String prefix, String mimeType) {
		if (dir == null) {
			return null;
		}
		try {
			return File.createTempFile(prefix, extensionFor(mimeType), dir);
		} catch (IOException e) {
			Log.e(TAG, "cannot create a file in " + dir, e);
			return null;
		}
	}

	/** A new empty file for the camera or a picked image to be written into. */
	public static File createCaptureFile(Context context, String mimeType, boolean external) {
		return createIn(getCacheDir(context, external), "capture", mimeType);
	}

	/** A new empty temporary file, e.g. for a recording in progress. */
	public static File createTempFile(Context context, String mimeType, boolean external) {
		return createIn(getCacheDir(context, external), "tmp", mimeType);
	}

	/** A new empty file in the external cache folder. */
	public static File createCacheFile(Context context) {
		return createIn(getCacheDir(context, true), "cache", null);
	}

	/** The cache file of the given name (not created). */
	public static File getCacheFile(Context context, String name, boolean external) {
		File dir = getCacheDir(context, external);
		return (dir == null || name == null) ? null : new File(dir, new File(name).getName());
	}

	/** A new empty file in the external media folder. */
	public static File createMediaFile(Context context, String mimeType) {
		return createMediaFile(context, mimeType, true);
	}

	/** A new empty file in the media folder, external or internal. */
	public static File createMediaFile(Context context, String mimeType, boolean external) {
		File dir = external ? getExternalMediaDir(context) : context.getFilesDir();
		return createIn(dir, "m", mimeType);
	}

	/** A file in dir named fileName (or after the type), with a number added while the name is taken. */
	public static File createDestinationFile(Context context, File dir, String fileName, String mimeType) {
		if (fileName == null || fileName.length() == 0) {
			fileName = "file" + extensionFor(mimeType);
		}
		fileName = new File(fileName).getName();
		String ext = getFileExtension(fileName);
		String base = ext.length() > 0 ? fileName.substring(0, fileName.length() - ext.length() - 1) : fileName;
		String suffix = ext.length() > 0 ? "." + ext : "";
		File file = new File(dir, fileName);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "-" + i + suffix);
		}
		return file;
	}

	/** The text after the last dot of the file name, or "" when there is none. */
	public static String getFileExtension(String path) {
		if (path == null) {
			return "";
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	private static boolean copy(InputStream in, File target) throws IOException {
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return true;
	}

	/** Copies source to target; false when it fails. */
	public static boolean copyFile(Context context, File source, File target) {
		if (source == null || target == null) {
			return false;
		}
		try {
			return copy(new FileInputStream(source), target);
		} catch (IOException e) {
			Log.e(TAG, "copy " + source + " to " + target + " failed", e);
			return false;
		}
	}

	/** Copies what the uri holds to target; false when it fails. */
	public static boolean copyUriToFile(Context context, Uri uri, File target) {
		if (uri == null || target == null) {
			return false;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			return in != null && copy(in, target);
		} catch (IOException e) {
			Log.e(TAG, "copy " + uri + " to " + target + " failed", e);
			return false;
		}
	}

	/** Moves source to target, by renaming or else by copying and deleting. */
	public static boolean moveFile(Context context, File source, File target) {
		if (source == null || target == null) {
			return false;
		}
		if (source.renameTo(target)) {
			return true;
		}
		if (copyFile(context, source, target)) {
			source.delete();
			return true;
		}
		target.delete();
		return false;
	}

	/** Removes the cache files: all of them, or those older than a day. */
	public static void clearCaches(Context context, boolean cleanAll) {
		long oldest = System.currentTimeMillis() - CACHE_MAX_AGE;
		clearDir(context.getCacheDir(), cleanAll, oldest);
		if (isExternalMounted()) {
			clearDir(context.getExternalCacheDir(), cleanAll, oldest);
		}
	}

	private static void clearDir(File dir, boolean cleanAll, long oldest) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				clearDir(file, cleanAll, oldest);
			} else if (cleanAll || file.lastModified() < oldest) {
				file.delete();
			}
		}
	}
}
