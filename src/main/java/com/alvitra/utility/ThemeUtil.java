/*
 * Holds the platform default typeface as the app font and sets it on a given TextView through
 * setSystemTypeface.
 */
package com.alvitra.utility;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ThemeUtil {


	static final Typeface mDefaultFont = Typeface.DEFAULT;

	public static void applyTheme(View v){
	}

	public static void setSystemTypeface(TextView textView) {
		textView.setTypeface(getDefaultFont());
	}

	public static void applyTheme(ViewGroup vp){
	}

	public static Typeface getDefaultFont() {
		return mDefaultFont;
	}
}
