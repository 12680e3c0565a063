/*
 * Holds two stateless PageTransformer implementations. ViewPager calls transformPage for each
 * attached page on every scroll step, and these set only scale and alpha.
 */
package com.alvitra.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformers for ViewPager.setPageTransformer. position is the page's offset from the
 * centre in page widths: 0 is the current page, -1 one page to the left, 1 one to the right.
 */
public class ViewPagerTransformer {

    /**
     * Side pages shrink (down to 85 %) and fade as they move away from the centre.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            // Pages more than one page away are hidden, and their scale is left as last set.
            if (position < -1 || position > 1) {
                view.setAlpha(0);
                return;
            }
            // Scale falls linearly with distance but stops at 0.85, from |position| 0.15 on. E.g.
            // position 0.1 gives 0.9.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // Alpha maps scale 0.85..1 onto 0.5..1. Scale 0.9 gives 0.5 + (0.05/0.15)·0.5 ≈ 0.67,
            // so pages reach the minimum alpha at |position| 0.15.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }

    /**
     * The centre page is full size and the pages beside it are scaled down, growing as they slide
     * in.
     */
    public static class ScaleInAndOutTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.8f;

        @Override
        public void transformPage(View view, float position) {
            // Linear from 1 at the centre to 0.8 at one page away; e.g. position -0.5 gives 0.9.
            // Farther pages stay at 0.8.
            float scale = position < -1 || position > 1
                    ? MIN_SCALE
                    : MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
