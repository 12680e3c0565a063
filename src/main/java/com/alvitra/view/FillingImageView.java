/*
 * Shows a bitmap as the view background and fills its transparent pixels with a colour, from the
 * bottom up to a percentage level. setValue loads the bitmap and snapshots its pixels. run then
 * paints or restores the rows between the last drawn level and the new one, working directly on
 * the bitmap behind the background. getValue turns a 0-100 level into a bitmap row, and onDraw
 * keeps requesting redraws.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class FillingImageView extends ImageView {
	int mBitmapWidth = 0;
	int mBitmapHeight = 0;
	Paint mPaint;
	Bitmap mBitmap;
	int[] mArrayColor = null;
	int mArrayColorLengh = 0;
	long startTime = 0;
	/**
	 * Level already painted into mBitmap; drawImage compares it with mVolume and then sets it to
	 * mVolume.
	 */
	int mBackVolume = 0;
	public boolean flag = true;
	int mVolume = 0;
	int mColor = 0;
	int y = 0;
	public FillingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public FillingImageView(Context context) {
		super(context);	
	}
	
	void init(Context context){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.frame).copy(
				Bitmap.Config.ARGB_8888, true);		
		setBackgroundDrawable(new BitmapDrawable(ResUtil.getResources(), mBitmap));
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight =mBitmap.getHeight();
		mArrayColorLengh = mBitmapWidth * mBitmapHeight;
		mArrayColor = new int[mArrayColorLengh];
		
		int count = 0;
		for(int i=0;i<mBitmapHeight;i++){
			for(int j=0;j<mBitmapWidth;j++){
				int color = mBitmap.getPixel(j, i);
				mArrayColor[count] = color;
				count++;
			}
		}
		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Requesting another draw after each draw keeps the view redrawing, which is how changes
		// that run makes to mBitmap become visible.
		invalidate();
	}
	
	/**
	 * Loads the drawable as a mutable bitmap and snapshots its pixels; mBackVolume is reset, so the
	 * next run fills from the bottom up to the new volume.
	 */
	public void setValue(int volume, int color,int drawble){
		mVolume = volume;
		mColor = color;
		mBackVolume = 0;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), drawble).copy(
				Bitmap.Config.ARGB_8888, true);		
		setBackgroundDrawable(new BitmapDrawable(ResUtil.getResources(), mBitmap));
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight =mBitmap.getHeight();
		mArrayColorLengh = mBitmapWidth * mBitmapHeight;
		mArrayColor = new int[mArrayColorLengh];
		
		// The snapshot is row-major, so pixel (column j, row i) sits at i * width + j, matching
		// the index drawImage walks from y1 * width.
		int count = 0;
		for(int i=0;i<mBitmapHeight;i++){
			for(int j=0;j<mBitmapWidth;j++){
				int color1 = mBitmap.getPixel(j, i);
				mArrayColor[count] = color1;
				count++;
			}
		}
	}
	
	// Fills transparent pixels between the old and new volume rows with mColor,
	// or restores the original pixels when the volume dropped.
	private void drawImage(){
		int y1 = 0;
		int y2 = 0;
		boolean isAdd = true;
		// Rows from y1 up to but not including y2 change. On a 200-pixel-high bitmap, going from 0
		// to 30 gives y1 = 140 and y2 = 200 to fill, and dropping back to 10 gives y1 = 140 and y2
		// = 180 to restore.
		if(mBackVolume > mVolume){
			y1 = getValue(mBackVolume);
			y2 = getValue(mVolume);
			isAdd = false;
		}else{
			y1 = getValue(mVolume);
			y2 = getValue(mBackVolume);
		}
		int index = y1 * mBitmapWidth;
		for(int i =y1;i<y2;i++){			
			for(int j=0;j<mBitmapWidth;j++){
				if(isAdd){
					int color = mBitmap.getPixel(j, i);
					if(color == Color.TRANSPARENT){
						mBitmap.setPixel(j, i, mColor);
					}
				}else{
					mBitmap.setPixel(j, i, mArrayColor[index]);
				}								
				index++;
			}	
		}
		mBackVolume = mVolume;
	}
	
	public int getValue(int volume){
		// Multiplies before dividing so integer division loses less: height 200 and volume 30 give
		// 200 - 60 = 140; 0 gives the bottom edge and 100 gives row 0.
		int y =  mBitmapHeight - (mBitmapHeight * volume/100);
		return y;		
	}
	
	public void setBackgroundNull(){
		setBackgroundDrawable(null);
	}
	
	public void run(){
		drawImage();
	}
}
