/*
 * Stateless conversions. Overloads without a Context read the density and screen width from
 * SystemServiceUtil and resources from ResUtil; the Context overloads use that context's metrics.
 * getLines and getImageSize build on dip2px for layout estimates, and both span setters replace
 * the TextView's whole text.
 */
package com.alvitra.utility;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * dp/px/sp conversion and text measuring, using the screen metrics of SystemServiceUtil unless a
 * Context is given.
 */
public class DisplayUtil {

	public static int dip2px(float dpValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives
		// 27.5 + 0.5 = 28.
		return (int) (dpValue * SystemServiceUtil.getDensity() + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Same rounding in reverse, e.g. 28 px at density 2.75 gives 10.18 + 0.5, which truncates to
	 * 10.
	 */
	public static int px2dip(float pxValue) {
		return (int) (pxValue / SystemServiceUtil.getDensity() + 0.5f);
	}

	public static float sp2px(Context context, float spValue) {
		// Unlike dip2px this keeps the float and includes the user's font scale.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Number of lines text takes at textSizeSp in a view as wide as the screen less marginDp
	 * (always at least 1).
	 */
	public static int getLines(int textSizeSp, String text, int marginDp) {
		if (StringUtil.isBlank(text)) {
			return 1;
		}
		Paint paint = new Paint();
		// The sp size is turned into px so measureText returns px comparable to the screen width.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
				ResUtil.getResources().getDisplayMetrics()));
		float textWidth = paint.measureText(text);
		int viewWidth = SystemServiceUtil.getWidth() - dip2px(marginDp);
		// Width only, ignoring word wrapping and newlines. For example, 900 px of text in a 1000
		// px view gives 1 line, and 1001 px gives 2.
		int lines = (int) Math.ceil(textWidth / viewWidth);
		return lines < 1 ? 1 : lines;
	}

	/**
	 * Colours the characters from start to end (exclusive) of content and shows it in textView.
	 */
	public static void setColorOfTextInTextView(TextView textView, String content, int start,
			int end, int colorResId) {
		SpannableString spannable = new SpannableString(content);
		// start and end must lie within content, or setSpan throws IndexOutOfBoundsException.
		spannable.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(colorResId)),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannable);
	}

	/**
	 * As setColorOfTextInTextView, and also scales that part by the relative size proportion.
	 */
	public static void setSizeAndColorOfTextInTextView(TextView textView, String content,
			int start, int end, float proportion, int colorResId) {
		SpannableString spannable = new SpannableString(content);
		spannable.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(colorResId)),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A proportion of 1.5 draws that part at 150% of the view's text size.
		spannable.setSpan(new RelativeSizeSpan(proportion), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannable);
	}

	/**
	 * Fits a width x height image into a maxwidth x maxheight dp box keeping its ratio; the result
	 * ("width", "height") is in px. With an unknown size the whole box is used.
	 */
	public static Map<String, Integer> getImageSize(int width, int height, int maxwidth,
			int maxheight) {
		Map<String, Integer> imageSize = new HashMap<String, Integer>();
		// A zero side means the size is unknown, so there is no ratio to keep.
		if (width != 0 && height != 0) {
			// The height at the full box width, in integer dp. For example, 400x300 in a 200x200
			// box gives 200*300/400 = 150, which fits, so the result is 200x150 dp.
			int maxHeight = maxwidth * height / width;
			if (maxHeight <= maxheight) {
				imageSize.put("width", dip2px(maxwidth));
				imageSize.put("height", dip2px(maxHeight));
			} else {
				// Height-bound case. For example, 300x600 in 200x200 gives 200*600/300 = 400,
				// which is too tall, so the width is 200*300/600 = 100 and the result is 100x200
				// dp.
				int maxWidth = maxheight * width / height;
				imageSize.put("width", dip2px(maxWidth));
				imageSize.put("height", dip2px(maxheight));
			}
		} else {
			imageSize.put("width", dip2px(maxwidth));
			imageSize.put("height", dip2px(maxheight));
		}
		return imageSize;
	}
}
