/*
 * Static helpers with no state beyond constants. Avatars go through drawCircularImage.
 * saveAndCompressFile chains getScaledBitmap and saveBitmapToSD, which writes through FileUtil
 * into the app directory. saveImageToGallery inserts through MediaStore and then calls scanPhotos.
 */
package com.alvitra.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: name avatars, scaled decoding, saving into the app directory or the gallery,
 * QR codes and view snapshots.
 */
public class BitmapUtil {

	/**
	 * JPEG quality used by the two-argument saveBitmapToSD.
	 */
	private static final int DEFAULT_QUALITY = 70;

	/**
	 * The requested QR width and height in px; create2DCode reads the real size back from the
	 * matrix.
	 */
	private static final int QR_CODE_SIZE = 400;

	/**
	 * Six fully opaque ARGB colours that drawCircularImage picks from by hash.
	 */
	private static final int[] AVATAR_COLORS = { 0xFF54BD00, 0xFF3FA9F5, 0xFFF7931E, 0xFF8CC63F,
			0xFFED6D5C, 0xFF9E7BD8 };

	/**
	 * A round placeholder as big as the view, showing the last character of name.
	 */
	public static Bitmap createCircularImageByName(String name, ImageView imageView) {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// A view that is not laid out yet reports 0, so a 40 dp square is drawn instead.
		if (width <= 0 || height <= 0) {
			width = DisplayUtil.dip2px(40);
			height = width;
		}
		return drawCircularImage(name, width, height);
	}

	/**
	 * The same placeholder at widthDp x heightDp.
	 */
	public static Bitmap createCircularImageByName(String name, int widthDp, int heightDp) {
		return drawCircularImage(name, DisplayUtil.dip2px(widthDp), DisplayUtil.dip2px(heightDp));
	}

	private static Bitmap drawCircularImage(String name, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Only the last character of the trimmed name is shown, e.g. "ab c" gives "c". A blank
		// name gives empty text, so only the circle is drawn.
		String text = StringUtil.isBlank(name) ? "" : name.trim().substring(name.trim().length() - 1);
		// The colour follows the name, so one person always gets the same one.
		paint.setColor(AVATAR_COLORS[(text.hashCode() & 0x7FFFFFFF) % AVATAR_COLORS.length]);
		// Half the shorter side, so the circle fits inside a bitmap that is not square.
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
		paint.setColor(Color.WHITE);
		// The text size equals the radius, so the letter stays in proportion to the circle at any
		// size.
		paint.setTextSize(radius);
		paint.setTextAlign(Paint.Align.CENTER);
		// ascent is negative and descent positive, so subtracting their mean from the centre puts
		// the middle of the glyph box on the circle's centre.
		float baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, width / 2f, baseline, paint);
		return bitmap;
	}

	/**
	 * Decodes the picture at path no bigger than needed for the screen; null if it cannot be read.
	 */
	public static Bitmap getScaledBitmap(String path) {
		return getScaledBitmap(path, SystemServiceUtil.getWidth(), SystemServiceUtil.getHeight());
	}

	public static Bitmap getScaledBitmap(String path, Point size) {
		return getScaledBitmap(path, size.x, size.y);
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the picture at least width x
	 * height; a size of 0 decodes it whole.
	 */
	public static Bitmap getScaledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass: with inJustDecodeBounds no pixels are allocated; only outWidth and outHeight
		// are filled, and they are -1 when the file cannot be decoded.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			// Doubles while the next halving still covers both target sides. For example,
			// 4000x3000 for 1000x700 goes to 2 (2000x1500), then to 4 (1000x750), and stops
			// because 500 < 1000. An unreadable file has -1 sizes, so the loop never runs and the
			// second decode returns null.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		// Always a power of two, which the decoder uses exactly.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void saveBitmapToSD(Bitmap bitmap, String fileName) {
		saveBitmapToSD(bitmap, DEFAULT_QUALITY, fileName);
	}

	/**
	 * Writes the bitmap as JPEG at quality into the named file of the app directory.
	 */
	public static void saveBitmapToSD(Bitmap bitmap, int quality, String fileName) {
		FileOutputStream out = null;
		try {
			// append is false, so an existing file of that name is overwritten.
			out = FileUtil.openFileOutputStream(fileName, false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (IOException e) {
			// Failures are only logged; callers such as saveAndCompressFile still get the file
			// name back.
			MLog.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					MLog.e(e);
				}
			}
		}
	}

	/**
	 * Saves a screen-sized JPEG copy of the picture at path under a new name in the app directory
	 * and returns that name; null when the picture cannot be read.
	 */
	public static String saveAndCompressFile(String path) {
		Bitmap bitmap = getScaledBitmap(path);
		if (bitmap == null) {
			return null;
		}
		String fileName = FileUtil.createFileName();
		saveBitmapToSD(bitmap, fileName);
		return fileName;
	}

	/**
	 * Adds the bitmap to the system gallery and tells the user.
	 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		// Empty title and description; the result is a content uri string, or null when the insert
		// failed.
		String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "",
				"");
		if (uri != null) {
			scanPhotos(context, uri);
			ToastUtil.showShort(context, "图片已保存到相册");
		} else {
			ToastUtil.showShort(context, "保存图片失败");
		}
	}

	/**
	 * Asks the media scanner to pick up the picture (a content or file uri).
	 */
	public static void scanPhotos(Context context, String uri) {
		if (uri != null) {
			// Broadcasts a media scan request for the given uri.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
		}
	}

	/**
	 * A black-on-white QR code of content.
	 */
	public static Bitmap create2DCode(String content) throws WriterException {
		// Throws WriterException when the content cannot be encoded, and the caller must handle
		// it.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE,
				QR_CODE_SIZE);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major layout: pixel (x, y) sits at y * width + x, matching the stride passed
				// to setPixels below.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Draws the view as it is laid out; null when it has no size yet.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Bitmap.createBitmap throws for a zero size, so an unmeasured view gives null instead.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		// Draws the view and its children as they are at this moment, background included.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
