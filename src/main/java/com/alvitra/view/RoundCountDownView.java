/*
 * Draws a circular countdown to an expiry timestamp. From 60 to 299 units left it shows a filled
 * ring with whole minutes. From 1 to 59 it adds a progress arc and shows the remaining count with
 * an s suffix; at any other value it draws nothing. Colours, text size and ring width come from
 * styled attributes with defaults. onDraw ends with invalidate, so the view redraws continuously
 * and the display keeps up without a timer.
 */
package com.alvitra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.alvitra.R;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;

public class RoundCountDownView extends View {

	private Paint paint = new Paint();
	private long mExpiredTs;
	private int mRoundColor;// 圆环的颜色
	private int mRoundProgressColor;// 圆环进度的颜色
	
	private float mRoundWidth;// 圆环的宽度
	private int mBackgroundColor; //背景颜色
	private int mTextColor;// 字体的颜色
	private float mTextSize;// 字体的大小
	
	
	
	public RoundCountDownView(Context context) {
		this(context, null);
	}
	public RoundCountDownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public RoundCountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read once at construction, and the array is recycled right after reading.
		TypedArray mTypedArray=context.obtainStyledAttributes(attrs, R.styleable.RoundCountDownView);
		mRoundColor=mTypedArray.getColor(R.styleable.RoundCountDownView_roundColor, Color.GRAY);
		mRoundProgressColor=mTypedArray.getColor(R.styleable.RoundCountDownView_roundProgressColor, Color.RED);
		mTextColor=mTypedArray.getColor(R.styleable.RoundCountDownView_textColor, Color.GREEN);
		mTextSize=mTypedArray.getDimension(R.styleable.RoundCountDownView_textSize, DisplayUtil.sp2px(context, 12));
		mRoundWidth=mTypedArray.getDimension(R.styleable.RoundCountDownView_roundWidth, DisplayUtil.dip2px(2f));
		mBackgroundColor=mTypedArray.getColor(R.styleable.RoundCountDownView_backgroundColor, Color.WHITE);
		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		long nowTs = DateTimeUtil.getNowTS();
		long leftTs = mExpiredTs - nowTs;
		// leftTs from 60 to 299 goes here and 1 to 59 to the next branch; zero, negative, or 300
		// and above draws nothing.
		if (leftTs < 300 && leftTs > 59) {
			int centre = getWidth()/2; //获取圆心的x坐标
			// The ring is a full disc later covered by a smaller background disc, which leaves a
			// band mRoundWidth wide. The outer radius is one pixel less than half the width.
			int radius = centre-1; //圆环的半径
			paint.setColor(mRoundColor); //设置圆环的颜色
			paint.setStyle(Style.FILL); //设置实心
			paint.setAntiAlias(true);  //消除锯齿
			canvas.drawCircle(centre, centre, radius, paint); //画出圆环
			radius = (int) (centre-mRoundWidth-1);
			paint.setColor(mBackgroundColor); //设置背景颜色
			paint.setStyle(Style.FILL); //设置实心
			canvas.drawCircle(centre, centre, radius, paint); //画出背景
			
			// The minutes text uses the text_gray colour resource; the textColor attribute applies
			// only to the seconds text.
			paint.setColor(ResUtil.getResources().getColor(R.color.text_gray));
			paint.setTextSize(mTextSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD); 
			//画出分钟
            int minute = (int) leftTs / 60;
            // Integer division floors the minutes, so 299 left shows 4m and 60 shows 1m. Text is
            // centred horizontally by its measured width and moved down half the text size to sit
            // roughly in the middle.
            float textWidth = paint.measureText(minute + "m");
			canvas.drawText(minute + "m", centre - textWidth / 2, centre + mTextSize / 2, paint);
		} else if (leftTs < 60 && leftTs > 0) {
			int centre = getWidth()/2; //获取圆心的x坐标
			int radius = centre-1; //圆环的半径
			paint.setColor(mRoundColor); //设置圆环的颜色
			paint.setStyle(Style.FILL); //设置实心
			paint.setAntiAlias(true);  //消除锯齿
			canvas.drawCircle(centre, centre, radius, paint); //画出圆环
	
			/**
			 * 画圆弧 ，画圆环的进度
			 */
			
			paint.setStrokeWidth(mRoundWidth); //设置圆环的宽度
			paint.setColor(mRoundProgressColor);  //设置进度的颜色
			RectF oval = new RectF(centre - radius, centre - radius, centre
					+ radius, centre + radius);  //用于定义的圆弧的形状和大小的界限
			// The Paint is shared across draws, so each branch sets the style it needs instead of
			// relying on earlier state.
			paint.setStyle(Paint.Style.STROKE);
		   //画圆弧
		    float arc = 360 * leftTs / 60.0f;
			// The arc starts at 12 o'clock and sweeps clockwise by 360 * left / 60 degrees; 45
			// left gives 270 degrees.
			canvas.drawArc(oval,-90, arc, false, paint);  //根据进度画圆弧
			
			radius = (int) (centre-mRoundWidth-1);
			paint.setColor(mBackgroundColor); //设置背景颜色
			paint.setStyle(Style.FILL); //设置实心
			canvas.drawCircle(centre, centre, radius, paint); //画出背景
            
            /**
             * 画出秒数
             */
            paint.setColor(mTextColor);
            paint.setTextSize(mTextSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD); 
            // This is the same value as leftTs, so 45 left shows 45s.
            int s = (int) (mExpiredTs - nowTs);
            float textWidth = paint.measureText(s + "s");
            canvas.drawText(s + "s", centre - textWidth / 2, centre + mTextSize / 2, paint);
		}
		// This is called on every draw, even when nothing is shown, so onDraw runs again on a
		// later frame.
		invalidate();
	}
	
	public void setExpiredTs(long ts) {
		mExpiredTs = ts;
	}
}
