/*
 * Wraps Universal Image Loader to load images synchronously or into ImageViews, turning non-http
 * paths into local file URIs. Display calls use one fallback image for loading, empty URI and
 * failure, and cache in memory and on disk. When an http load fails, the URL is posted to
 * refreshpicurl/. The returned URL is stored in urlMap under its image file name, and the view is
 * loaded again with refresh turned off, so a second failure does not start another round.
 */
package com.alvitra.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

import org.json.JSONObject;

public class ImageManager {

	/**
	 * Maps an image file name to the URL used for it. getUrlPath adds the first URL it sees for a
	 * name, and a refresh response overwrites it. Static, so every caller shares it.
	 */
	private static HashMap<String, String> urlMap = new HashMap<String, String>();

	/**
	 * The same id is shown while loading, for an empty URI and on failure. RGB_565 uses 2 bytes
	 * per pixel instead of 4. EXACTLY scales the decode to the target size.
	 */
	public static DisplayImageOptions getImageOptions(int imageStatusId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageStatusId)
				.showImageForEmptyUri(imageStatusId)
				.showImageOnFail(imageStatusId).cacheInMemory(true)
				.cacheOnDisk(true).resetViewBeforeLoading(false)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		return options;
	}

	/**
	 * Drawable variant, used when a caller supplies its own bitmap as the placeholder.
	 */
	private static DisplayImageOptions getImageOptions(Drawable imageStatus) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageStatus)
				.showImageForEmptyUri(imageStatus).showImageOnFail(imageStatus)
				.cacheInMemory(true).cacheOnDisk(true)
				.resetViewBeforeLoading(false).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		return options;
	}

	public static Bitmap loadImageSync(String urlString) {
		return loadImageSync(urlString, false);
	}

	public static Bitmap loadImageSync(String urlString, boolean isChatImg) {
		String urlPath = "";

		if (StringUtil.isNotBlank(urlString)) {
			urlPath = urlString;
		}

		if (StringUtil.isNotBlank(urlPath) && !urlPath.startsWith("http")) {
			if (isChatImg) {
				urlPath = String.format("file://%s", urlString);
			} else {
				urlPath = FileUtil.getLocalFilePathForImageLoader(urlPath);
			}
		}
		// Blocks the calling thread until the image is decoded.
		return ImageLoader.getInstance().loadImageSync(urlPath);
	}
	
	/**
	 * Same path rules as the non-chat case; the size bounds the decoded bitmap.
	 */
	public static Bitmap loadImageSync(String urlString, ImageSize size) {
		String urlPath = "";
		
		if (StringUtil.isNotBlank(urlString)) {
			urlPath = urlString;
		}
		
		if (StringUtil.isNotBlank(urlPath) && !urlPath.startsWith("http")) {
			urlPath = FileUtil.getLocalFilePathForImageLoader(urlPath);
		}
		
		return ImageLoader.getInstance().loadImageSync(urlPath, size);
	}

	public static void imageLoader(String urlString, ImageView mProfilePic) {
		imageLoader(urlString, mProfilePic, false);
	}

	public static void imageLoader(String urlString, ImageView mProfilePic,
			boolean isChatImg) {
		imageLoader(urlString, mProfilePic, isChatImg, true);
	}
	
	/**
	 * Returns early without loading when there is no view. This variant always uses broken_image
	 * as the fallback and never reads urlMap.
	 */
	private static void imageLoader(String urlString, final ImageView mProfilePic,
			boolean isChatImg, final boolean isRefresh) {
		if (mProfilePic == null) {
			return;
		}

		String urlPath = "";

		if (StringUtil.isNotBlank(urlString)) {
			urlPath = urlString;
		}

		if (StringUtil.isNotBlank(urlPath) && !urlPath.startsWith("http")) {
			if (isChatImg) {
				urlPath = String.format("file://%s", urlString);
			} else {
				urlPath = FileUtil.getLocalFilePathForImageLoader(urlPath);
			}
		}

		ImageLoader.getInstance().displayImage(urlPath, mProfilePic,
				getImageOptions(R.drawable.broken_image),
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Only http URIs are refreshed. A failed local file just keeps the
						// fallback, and a retry arrives with isRefresh false, so it stops here.
						if (imageUri != null && imageUri.startsWith("http") && isRefresh) {
							postRefreshPicUrl(imageUri, (ImageView) view);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});
	}

	public static void imageLoader(String urlString, final ImageView mProfilePic,
			final int imageStatusId) {
		imageLoader(urlString, mProfilePic, imageStatusId, true);
	}
	
	public static void imageLoaderNoUrlMap(String urlString, final ImageView mProfilePic,
			final int imageStatusId) {
		imageLoaderNoUrlMap(urlString, mProfilePic, imageStatusId, true);
	}
	
	/**
	 * Passes the URL through untouched: no urlMap lookup and no local-path conversion. A refresh
	 * after failure still writes urlMap, and its retry goes through the urlMap-aware int variant.
	 */
	private static void imageLoaderNoUrlMap(String urlString, final ImageView mProfilePic,
			final int imageStatusId, final boolean isRefresh) {
		if (mProfilePic == null) {
			return;
		}

		String urlPath = urlString;
		
		ImageLoader.getInstance().displayImage(urlPath, mProfilePic,
				getImageOptions(imageStatusId),
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (imageUri != null && imageUri.startsWith("http") && isRefresh) {
							postRefreshPicUrl(imageUri, (ImageView) view, imageStatusId);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});
	}
	
	/**
	 * Resolves the path through getUrlPath, so a URL that was refreshed earlier is replaced by its
	 * stored new URL before loading.
	 */
	private static void imageLoader(String urlString, final ImageView mProfilePic,
			final int imageStatusId, final boolean isRefresh) {
		if (mProfilePic == null) {
			return;
		}

		String urlPath = getUrlPath(urlString);
		
		ImageLoader.getInstance().displayImage(urlPath, mProfilePic,
				getImageOptions(imageStatusId),
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (imageUri != null && imageUri.startsWith("http") && isRefresh) {
							postRefreshPicUrl(imageUri, (ImageView) view, imageStatusId);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});
	}

	public static void imageLoader(String urlString, final ImageView mProfilePic,
			final Bitmap bitmap) {
		imageLoader(urlString, mProfilePic, bitmap, true);
	}
	
	/**
	 * Example: the first call with an http URL whose file name is F stores F to that URL and
	 * returns it. After a refresh stores F to a new URL, a later call with the old URL returns the
	 * new one. Blank input returns "". Non-http input becomes a local path and is never stored.
	 */
	private static String getUrlPath(String urlString) {
		String urlPath = "";

		if (StringUtil.isNotBlank(urlString)) {
			urlPath = urlString;
		}

		if (StringUtil.isNotBlank(urlPath)) {
			if (!urlPath.startsWith("http")) {
				urlPath = FileUtil.getLocalFilePathForImageLoader(urlPath);
			} else {
				String fileName = FileUtil.getImageFileName(urlString);
				if (urlMap.get(fileName) != null) {
					urlPath = urlMap.get(fileName);
				} else {
					urlMap.put(fileName, urlPath);
				}
			}
		}
		
		return urlPath;
	}
	
	/**
	 * A supplied bitmap is wrapped in a BitmapDrawable as loading, empty and failure image. A null
	 * bitmap falls back to broken_image.
	 */
	private static void imageLoader(String urlString, final ImageView mProfilePic,
			final Bitmap bitmap, final boolean isRefresh) {
		if (mProfilePic == null) {
			return;
		}

		DisplayImageOptions displayImageOptions = null;
		if (bitmap == null) {
			displayImageOptions = getImageOptions(R.drawable.broken_image);
		} else {
			displayImageOptions = getImageOptions(new BitmapDrawable(ResUtil.getResources(), bitmap));
		}
		
		String urlPath = getUrlPath(urlString);
		
		ImageLoader.getInstance().displayImage(urlPath, mProfilePic,
				displayImageOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (imageUri != null && imageUri.startsWith("http") && isRefresh) {
							postRefreshPicUrl(imageUri, (ImageView) view, bitmap);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});
	}
	
	/**
	 * Reads the nested url.url string from the response and records it under its file name, so
	 * getUrlPath serves it for later loads of that image.
	 */
	private static String getUrlPathAndRefresh(JSONObject json) {
		String urlPath = json.optJSONObject("url").optString("url");
		String fileName = FileUtil.getImageFileName(urlPath);
		urlMap.put(fileName, urlPath);
		
		return urlPath;
	}

	/**
	 * On success the view is reloaded through the chat-less, refresh-off variant with the new URL.
	 * Only the success callback is handled here.
	 */
	public static void postRefreshPicUrl(String imageUrl, final ImageView mProfilePic) {
		KKHVolleyClient.newConnection("refreshpicurl/").addParameter("url", imageUrl)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						String urlPath = getUrlPathAndRefresh(json);
						imageLoader(urlPath, mProfilePic, false, false);
					}
				});		
	}
	
	/**
	 * Retries through the int variant with refresh off, keeping the caller's fallback image id.
	 */
	private static void postRefreshPicUrl(String imageUrl, final ImageView mProfilePic, final int imageStatusId) {
		KKHVolleyClient.newConnection("refreshpicurl/").addParameter("url", imageUrl)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						String urlPath = getUrlPathAndRefresh(json);
						imageLoader(urlPath, mProfilePic, imageStatusId, false);
					}
				});		
	}
	
	/**
	 * Retries through the bitmap variant with refresh off, keeping the caller's placeholder
	 * bitmap.
	 */
	private static void postRefreshPicUrl(String imageUrl, final ImageView mProfilePic, final Bitmap bitmap) {
		KKHVolleyClient.newConnection("refreshpicurl/").addParameter("url", imageUrl)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						String urlPath = getUrlPathAndRefresh(json);
						imageLoader(urlPath, mProfilePic, bitmap, false);
					}
				});		
	}

}
