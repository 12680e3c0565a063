/*
 * Loads an image into an ImageView in the background, either from a local file name or from an
 * http URL cached on disk. Each constructor cancels an earlier task bound to the same view for a
 * different source. It then installs a DownloadedDrawable placeholder pointing back to this task,
 * which is how later tasks find it. For a URL, a missing cache file is fetched by getFromNetwork,
 * which saves it, posts the bitmap to the view and re-saves it as JPEG; a failed fetch or decode
 * calls postRefreshPicUrl, which asks the server for a new URL and downloads that on a new thread.
 */
package com.alvitra.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.model.Constant;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.view.DownloadedDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * Shared cached pool so several image loads run in parallel.
	 */
	public static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();
	
	/**
	 * Weak so a pending task does not keep a discarded view alive; each use goes through get().
	 */
	private final WeakReference<ImageView> mImageViewReference;
	private final String mSourcePath;
	/**
	 * Non-null only through the four-argument constructor; when set, onPostExecute resizes the
	 * view's height to the bitmap.
	 */
	private final Context mContext;

	public DownloadBitmapTask(ImageView imageView, String sourcePath,
			int mDrawableId) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mSourcePath = sourcePath;
		mContext = null;
		// Must run before setImageDrawable replaces the view's drawable, because the earlier task
		// is found through that drawable.
		cancelPotentialDownload(sourcePath, imageView);
		DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
				mDrawableId, this);
		if (imageView != null) {
			imageView.setImageDrawable(downloadedDrawable);
		}
	}

	public DownloadBitmapTask(ImageView imageView, String sourcePath,
			int mDrawableId, Context context) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mSourcePath = sourcePath;
		mContext = context;
		cancelPotentialDownload(sourcePath, imageView);
		DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
				mDrawableId, this);
		if (imageView != null) {
			imageView.setImageDrawable(downloadedDrawable);
		}
	}

	public DownloadBitmapTask(ImageView imageView, String sourcePath,
			String label, int bgColor, int txtColor) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mSourcePath = sourcePath;
		mContext = null;
		cancelPotentialDownload(sourcePath, imageView);
		DownloadedDrawable downloadedDrawable = new DownloadedDrawable(label,
				bgColor, txtColor, this);
		if (imageView != null) {
			imageView.setImageDrawable(downloadedDrawable);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		if (isCancelled()) {
			return null;
		} else {
			// A non-blank source not starting with "http" is a local file name; a blank source
			// falls to the URL branch, where new URL throws and the error is logged.
			if (StringUtil.isNotBlank(mSourcePath)
					&& !mSourcePath.startsWith("http")) {
				
				String targetPath = FileUtil.getLocalFilePath(mSourcePath);
				bitmap = BitmapUtil.getScaledBitmap(targetPath);

			} else {
				try {
					boolean isReload = false;
					URL url = new URL(mSourcePath);
					if (url != null) {
						String filename = FileUtil.getImageFileName(url);
						File file = new File(FileUtil.getLocalFilePath(filename));
						// An existing file serves as the cache; only missing files are downloaded.
						if (!file.exists()) {
							try {
								isReload = getFromNetwork(url);
							} catch (Exception e) {
								isReload = true;
							}
						}
						// isReload is false when the file was cached or the download returned
						// normally; the file is then decoded at the view's current size, and a
						// null decode triggers a refresh.
						if (!isReload) {
							ImageView imageView = mImageViewReference.get();
							if (imageView != null) {
								Point size = new Point(imageView.getWidth(),
										imageView.getHeight());
								bitmap = BitmapUtil.getScaledBitmap(file.getAbsolutePath(),size);
								if (bitmap == null) {
									postRefreshPicUrl();
								}
							}
						} else {
							postRefreshPicUrl();
						}
					}
				} catch (Exception e) {
					MLog.e(e);
				}
			}
		}
		return bitmap;
	}

	public boolean getFromNetwork(URL url) {
		boolean isReload;
		try {
			final DownloadBitmapTask task = this;
			isReload = false;
			String filename = FileUtil.getImageFileName(url);
			HttpURLConnection connection = BaseHttpClient.createConnection(url);
			// Only 200 is handled; any other status returns false without writing a file.
			int status =  connection.getResponseCode();
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				final Bitmap bitmap;
				InputStream in = connection.getInputStream();
				// Written under a ".part" name and renamed when complete, so a cut-off download is
				// not taken for a cached file.
				FileOutputStream fos = FileUtil.openFileOutputStream(filename + ".part", false);
				byte buff[] = new byte[1024];
				while (true) {
					int nRead = in.read(buff);
					// read returns -1 at end of stream; a 0 result also ends the loop.
					if (nRead <= 0)
						break;
					fos.write(buff, 0, nRead);
				}
				fos.flush();
				fos.close();
				new File(FileUtil.getLocalFilePath(filename + ".part"))
						.renameTo(new File(FileUtil.getLocalFilePath(filename)));
				// Decoded at screen size and re-saved as JPEG at quality 70 under the same name,
				// so the cache then holds the scaled, recompressed copy.
				bitmap = getScaledBitmap(filename);
				saveBitmapToSD(bitmap,filename);

				if (task != null && bitmap != null) {
					// Posted to the view because this runs on a background thread, either
					// doInBackground's or the refresh thread.
					mImageViewReference.get().post(new Runnable() {
						@Override
						public void run() {
							mImageViewReference.get().setImageBitmap(bitmap);
						}
					});
				}
				break;
			}
		} catch (Exception e) {
			isReload = true;
		}
		return isReload;
	}

	/**
	 * An IOException is ignored and the file keeps whatever was already written.
	 */
	void saveBitmapToSD(Bitmap bitmap,String filename) {
		FileOutputStream out;
		try {
			out = FileUtil.openFileOutputStream(filename, false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.flush();
			out.close();
		} catch (IOException e) {
		}
	}

	private Bitmap getScaledBitmap(String targetPath) {
		File file = new File(FileUtil.getLocalFilePath(targetPath));
		// A height of 0 means display metrics are not loaded yet, so they are loaded once before
		// width and height are read.
		if(Constant.height == 0){
			SystemServiceUtil.loadDisplayMetrics();
		}
		Bitmap bitmap = BitmapUtil.getScaledBitmap(file.getAbsolutePath(),
				SystemServiceUtil.getWidth(), SystemServiceUtil.getHeight());
		return bitmap;
	}

	private void postRefreshPicUrl() {
		// Sends the current URL; on success the new URL under the response's "url" object is
		// downloaded by getFromNetwork on a new thread, which also posts the bitmap to the view.
		KKHHttpClient
				.newConnection("refreshpicurl/")
				.addParameter("url", mSourcePath)
				.doPost(new KKHIOAgent() {
					public void success(JSONObject jObject) {
						JSONObject jData = jObject.optJSONObject("url");
						final String mUrl = jData.optString("url");
						Thread thread = new Thread() {
							public void run() {
								URL url;
								try {
									url = new URL(mUrl);
									getFromNetwork(url);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}

							};
						};
						thread.start();
					}

					public void failure(Exception e) {

					}
				});
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// A cancelled task's bitmap is dropped so it cannot overwrite a view now bound to another
		// source.
		if (isCancelled()) {
			bitmap = null;
		}
		if (mImageViewReference != null && bitmap != null) {
			final ImageView imageView = mImageViewReference.get();
			if (imageView != null) {
				if (mContext != null) {
					ViewGroup.LayoutParams layoutParams = imageView
							.getLayoutParams();
					// The bitmap's height, passed through DisplayUtil.dip2px, becomes the view's
					// height.
					layoutParams.height = DisplayUtil.dip2px(mContext,
							bitmap.getHeight());
					imageView.setLayoutParams(layoutParams);
				}
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns false and leaves the task running when the view's task already loads the same URL; a
	 * different or null URL cancels it and returns true, as does a view with no task.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		DownloadBitmapTask bitmapDownloaderTask = getDownloadBitmapTask(imageView);
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.mSourcePath;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static DownloadBitmapTask getDownloadBitmapTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getDownloadBitmapTask();
			}
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		// Checks the view's current task again; while this task's own drawable is still set the
		// URLs match, so nothing is cancelled.
		cancelPotentialDownload(this.mSourcePath, mImageViewReference.get());
	}

	public void run() {
		// Runs on the shared pool rather than AsyncTask's serial executor.
		executeOnExecutor(FULL_TASK_EXECUTOR, new Void[]{});
	}

}
