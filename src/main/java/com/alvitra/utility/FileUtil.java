/*
 * Every path starts from getDir, which picks external app storage or internal storage and creates
 * the directory on every call. getDirPath, getLocalFilePath and the stream openers append a bare
 * name to it. Names come either from createFileName or from the last segment of a url, so one url
 * always maps to the same local file.
 */
package com.alvitra.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.alvitra.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app keeps its pictures, voices and downloads as plain files in one directory (getDir());
 * the rest of the code passes around file names inside it.
 */
public class FileUtil {

	/**
	 * The app's file directory on external storage, or in internal storage when there is none.
	 */
	public static File getDir() {
		Context context = MyApplication.getInstance();
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The directory path with a trailing separator, so a file name can be appended.
	 */
	public static String getDirPath() {
		return getDir().getAbsolutePath() + File.separator;
	}

	public static String getLocalFilePath(String fileName) {
		return getDirPath() + fileName;
	}

	/**
	 * The local file as a uri for the image loader ("file://...").
	 */
	public static String getLocalFilePathForImageLoader(String fileName) {
		return "file://" + getLocalFilePath(fileName);
	}

	/**
	 * The file of that name in the app directory, created empty if it does not exist yet.
	 */
	public static File createTempFile(String fileName) {
		File file = new File(getDir(), fileName);
		try {
			// createNewFile returns false and leaves an existing file untouched, so its contents
			// survive.
			file.createNewFile();
		} catch (IOException e) {
			MLog.e(e);
		}
		return file;
	}

	/**
	 * A uri other apps (the camera) can write to: a FileProvider uri from Android N on, a file
	 * uri before.
	 */
	public static Uri getUriFromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the package name plus ".provider". getUriForFile throws
			// IllegalArgumentException when no provider with that authority covers the file's
			// directory.
			return FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName() + ".provider", file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * A picture name made unique by the current time, e.g. "IMG_1500000000000.jpg".
	 */
	public static String createFileName() {
		return createFileName("IMG", "jpg");
	}

	public static String createFileName(String prefix) {
		return createFileName(prefix, "jpg");
	}

	/**
	 * "prefix_time.extension"; only the last path part of prefix is used, so a path may be given.
	 */
	public static String createFileName(String prefix, String extension) {
		// For example, ("dir/VOICE", "amr") gives "VOICE_1500000000000.amr".
		return String.format("%s_%d.%s", new File(prefix).getName(), System.currentTimeMillis(),
				extension);
	}

	/**
	 * The last part of the url's path (no query), which names the local copy of the picture.
	 */
	public static String getImageFileName(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getImageFileName(String url) {
		try {
			return getImageFileName(new URL(url));
		} catch (MalformedURLException e) {
			// Text that is not a url falls back to everything after its last slash, query
			// included.
			return url.substring(url.lastIndexOf('/') + 1);
		}
	}

	public static String getAudioFileName(URL url) {
		// Audio files are named by the same rule as pictures.
		return getImageFileName(url);
	}

	public static String getAudioFileName(String url) {
		return getImageFileName(url);
	}

	/**
	 * Opens the named file of the app directory, or gives null when it cannot be opened.
	 */
	public static FileInputStream getFileInputStream(String fileName) {
		try {
			// Gives null only when the file is missing or cannot be opened; callers such as
			// UploadFile.getValue test for that.
			return new FileInputStream(getLocalFilePath(fileName));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static FileOutputStream openFileOutputStream(String fileName, boolean append)
			throws FileNotFoundException {
		// append false truncates an existing file; a file that cannot be created throws
		// FileNotFoundException.
		return new FileOutputStream(getLocalFilePath(fileName), append);
	}
}
