/*
 * Shows a list of strings as a vertical wheel, five rows tall when unconstrained, with the
 * selected item in the middle row. Two fields describe it: mSelected is the index in the middle
 * and mOffset is how far the rows are shifted from rest. Each move adds the finger's travel to
 * mOffset, and moveSelection turns whole items of offset into index steps, reporting changes
 * through selecting. On release the offset snaps to 0 and endSelect reports the final index.
 * onDraw places every item from these two values alone.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Vertical picker: the item in the middle row is the selected one. Dragging moves the items; on
 * release the wheel settles on the middle item and reports it through endSelect.
 */
public class WheelView extends View {

    public interface OnSelectListener {
        /**
         * The wheel came to rest on the item at this index.
         */
        public void endSelect(int id, String text);

        /**
         * The item in the middle changed while dragging.
         */
        public void selecting(int id, String text);
    }

    private static final int SHOW_COUNT = 5;

    /**
     * Holds the caller's own list rather than a copy, so later changes to it appear on the next
     * draw.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Kept within 0..size-1 when the list has items, and 0 when it is empty.
     */
    private int mSelected = 0;
    // how far the items are dragged from their resting place, in px
    private float mOffset = 0;
    private float mLastY;
    private int mItemHeight;
    private int mDefaultWidth;
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLinePaint = new Paint();
    private float mTextSize;
    private float mSelectedTextSize;
    private OnSelectListener mOnSelectListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mItemHeight = (int) (40 * density);
        mDefaultWidth = (int) (80 * density);
        mTextSize = 16 * density;
        mSelectedTextSize = 20 * density;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(density);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void setData(ArrayList<String> data) {
        mData = data == null ? new ArrayList<String>() : data;
        // A shorter list pulls the selection back to its last item, so getSelectedText stays in
        // range. E.g. selected 7 with 5 items becomes 4.
        if (mSelected >= mData.size()) {
            mSelected = mData.size() > 0 ? mData.size() - 1 : 0;
        }
        mOffset = 0;
        invalidate();
    }

    /**
     * Selects the item at this index without telling the listener.
     */
    public void setDefault(int index) {
        // Out-of-range indices, including any index on an empty list, are ignored and the
        // selection stays as it was.
        if (index < 0 || index >= mData.size()) {
            return;
        }
        mSelected = index;
        mOffset = 0;
        invalidate();
    }

    public String getSelectedText() {
        if (mData.isEmpty()) {
            // Guards mSelected, which is 0 even when the list has no items.
            return "";
        }
        return mData.get(mSelected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five item rows in height, e.g. 200 px at density 1, unless the parent sets the
        // size.
        setMeasuredDimension(resolveSize(mDefaultWidth, widthMeasureSpec),
                resolveSize(mItemHeight * SHOW_COUNT, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The two lines mark the middle row's band, one item height centred on the view.
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
        for (int i = 0; i < mData.size(); i++) {
            // Items are laid out from the selected one: each index step is one item height, and
            // the drag offset moves all items together. E.g. with view height 200, item height 40,
            // selected 3 and offset 10, item 5 centres at 100 + 80 + 10 = 190.
            float itemCenterY = centerY + (i - mSelected) * mItemHeight + mOffset;
            // Rows more than one item beyond the edges are skipped; partly visible rows are still
            // drawn.
            if (itemCenterY < -mItemHeight || itemCenterY > getHeight() + mItemHeight) {
                continue;
            }
            boolean selected = i == mSelected;
            mTextPaint.setTextSize(selected ? mSelectedTextSize : mTextSize);
            mTextPaint.setColor(selected ? Color.BLACK : Color.GRAY);
            // Subtracting half of ascent+descent centres the glyphs on itemCenterY rather than
            // putting the baseline there. The text size is set first because ascent and descent
            // depend on it.
            float baseline = itemCenterY - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            canvas.drawText(mData.get(i), centerX, baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With nothing to pick, or when disabled, the wheel behaves as a plain view and does not
        // claim the gesture.
        if (!isEnabled() || mData.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from intercepting the rest of the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging down makes the offset positive, so earlier items move toward the
                // middle.
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                moveSelection();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release drops the leftover offset, which moveSelection keeps within half an
                // item, so the wheel rests exactly on mSelected.
                mOffset = 0;
                invalidate();
                if (mOnSelectListener != null) {
                    mOnSelectListener.endSelect(mSelected, getSelectedText());
                }
                break;
        }
        // Consumes every event from DOWN onward, so the rest of the gesture is delivered here.
        return true;
    }

    /**
     * Makes the item nearest the middle row the selected one, keeping the drag within the list.
     */
    private void moveSelection() {
        int before = mSelected;
        // Each half item of offset past the middle moves the selection one step and takes an item
        // height off the offset. E.g. with 40 px items, an offset of 50 lowers the index by one
        // and leaves an offset of 10.
        while (mOffset > mItemHeight / 2f && mSelected > 0) {
            mSelected--;
            mOffset -= mItemHeight;
        }
        while (mOffset < -mItemHeight / 2f && mSelected < mData.size() - 1) {
            mSelected++;
            mOffset += mItemHeight;
        }
        // At either end of the list the loops stop, so the offset is capped at half an item and
        // the rows can't be dragged further past the first or last item.
        if (mOffset > mItemHeight / 2f) {
            mOffset = mItemHeight / 2f;
        } else if (mOffset < -mItemHeight / 2f) {
            mOffset = -mItemHeight / 2f;
        }
        // Fires once per move with the final index, even if several items were passed in that
        // move.
        if (before != mSelected && mOnSelectListener != null) {
            mOnSelectListener.selecting(mSelected, getSelectedText());
        }
    }
}
