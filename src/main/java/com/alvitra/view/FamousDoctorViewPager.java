/*
 * A ViewPager that claims a touch gesture once the finger has moved more than five pixels on
 * either axis from where it went down, so child views keep only taps and small jitters. The
 * parent's onInterceptTouchEvent still runs on every event so its own drag tracking stays in step.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FamousDoctorViewPager extends ViewPager {
	private Point mDownPoint;
	private boolean mIsIntercept=false;
	public FamousDoctorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b=false;
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:{
				mDownPoint=new Point();
				mDownPoint.x=(int) ev.getX();
				mDownPoint.y=(int) ev.getY();
				// The intercept decision is latched for the rest of the gesture and reset only
				// here, on the next down.
				mIsIntercept=false;
				b=super.onInterceptTouchEvent(ev);
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				if(mIsIntercept){
					b=super.onInterceptTouchEvent(ev);
					// The parent is still called so it sees this move, but its answer is
					// overridden.
					b=true;
				}else if(Math.abs(ev.getX()-mDownPoint.x)>5 
						|| Math.abs(ev.getY()-mDownPoint.y)>5){
					b=super.onInterceptTouchEvent(ev);
					b=true;
					mIsIntercept=true;
				}else {
					b=super.onInterceptTouchEvent(ev);
				}
				break;
			}
			case MotionEvent.ACTION_UP:{
				if(mIsIntercept){
					b=super.onInterceptTouchEvent(ev);
					b=true;
				}else if(Math.abs(ev.getX()-mDownPoint.x)>5 
						|| Math.abs(ev.getY()-mDownPoint.y)>5){
					b=super.onInterceptTouchEvent(ev);
					b=true;
				}else {
					b=super.onInterceptTouchEvent(ev);
				}
				break;
			}
			default:{
				b=super.onInterceptTouchEvent(ev);
				break;
			}
		}
		return b;
	}
	
	private float formatOffset(float positionOffset){
		if(Math.abs(positionOffset) < 0.0001){
			positionOffset = 0;
		}else if(Math.abs(1 - positionOffset) < 0.0001){
			positionOffset = 0;
		}
		return positionOffset;
	}
	
}
