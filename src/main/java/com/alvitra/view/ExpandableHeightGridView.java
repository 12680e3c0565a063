/*
 * Measures a GridView at the full height of all its rows, so a ScrollView around it does the
 * scrolling.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, so it can sit inside a ScrollView without scrolling
 * itself.
 */
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec can carry, so every row gets measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        // The width spec passes through unchanged; with AT_MOST, GridView sums its rows and
        // reports that total as its height.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
