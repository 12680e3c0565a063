/*
 * Queries the MediaStore for image file paths, newest modified first, and groups them into
 * FileTraversal entries: one entry holding every path, then one entry per parent folder name.
 * Folder entries keep the order in which each folder's first picture appears, so the folder with
 * the most recently modified picture comes first. imgExcute is separate from the listing: it
 * decodes a scaled bitmap on a background task and delivers it on the main thread through
 * IImgCallBack, together with the ImageView it was requested for.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.alvitra.model.FileTraversal;
import com.alvitra.widget.IImgCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the pictures of the phone's gallery by folder and loads their thumbnails.
 */
public class ImageFileUtil {

	private static final String ALL_PHOTOS = "所有图片";

	private static final int THUMBNAIL_SIZE = 200;

	private Activity mActivity;

	public ImageFileUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Entry 0 holds every picture (newest first) under "所有图片"; after it comes one entry per
	 * folder, named after the folder. Empty when the gallery has no pictures.
	 */
	public ArrayList<FileTraversal> localImgFileList() {
		ArrayList<FileTraversal> list = new ArrayList<FileTraversal>();
		FileTraversal all = new FileTraversal();
		all.setFilename(ALL_PHOTOS);
		// A LinkedHashMap keeps folders in first-seen order, which follows the newest-first cursor
		// order. Folders are keyed by name only, so two directories with the same name in
		// different places merge into one entry.
		Map<String, FileTraversal> folders = new LinkedHashMap<String, FileTraversal>();
		Cursor cursor = mActivity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// A row without a path is skipped entirely, so it reaches neither the all
					// entry nor any folder entry.
					if (StringUtil.isBlank(path)) {
						continue;
					}
					all.getFileContent().add(path);
					String folder = new File(path).getParentFile().getName();
					FileTraversal traversal = folders.get(folder);
					if (traversal == null) {
						traversal = new FileTraversal();
						traversal.setFilename(folder);
						folders.put(folder, traversal);
					}
					traversal.getFileContent().add(path);
				}
			} finally {
				// The finally block closes the cursor even if reading a row throws.
				cursor.close();
			}
		}
		// Both the all entry and the folders are added only when at least one path was read, so an
		// empty gallery gives an empty list instead of an empty all entry.
		if (!all.getFileContent().isEmpty()) {
			list.add(all);
			list.addAll(folders.values());
		}
		return list;
	}

	public List<FileTraversal> LocalImgFileList() {
		return localImgFileList();
	}

	/**
	 * Loads a thumbnail of the picture at path off the main thread and hands it to callBack
	 * together with imageView.
	 */
	public void imgExcute(final ImageView imageView, final IImgCallBack callBack, String path) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				// Runs on a worker thread; THUMBNAIL_SIZE is passed as both the width and the
				// height.
				return BitmapUtil.getScaledBitmap(params[0], THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the main thread, so the callback may update the view; result is whatever
				// getScaledBitmap returned.
				callBack.resultImgCall(imageView, result);
			}
		}.execute(path);
	}
}
