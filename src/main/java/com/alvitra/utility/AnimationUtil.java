/*
 * Builds vertical slide animations measured in the view's own height. One moves a view down by its
 * full height over 500 ms. The other moves it up by its full height over 2000 ms.
 */
package com.alvitra.utility;

import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	private static final String TAG = AnimationUtil.class.getSimpleName();
	
	/**
	 * 向下移动 自己整个的 高度  toYDelta 为正数
	 */
	public static TranslateAnimation moveToViewBottom() {
		TranslateAnimation mHiddenAction = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		mHiddenAction.setDuration(500);
		return mHiddenAction;
	}
	
	/**
	 * 向上移动 自己整个的 高度  toYDelta 为负数
	 */
	public static TranslateAnimation moveToViewLocation() {
		// The Y target is -1.0 of the view's height, so a 200 px tall view ends 200 px above where
		// it was laid out.
		TranslateAnimation mHiddenAction = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		mHiddenAction.setDuration(2000);
		return mHiddenAction;
	}
}
