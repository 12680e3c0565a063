/*
 * A horizontal scroller whose single LinearLayout child holds every item view from a
 * HorizontalScrollViewAdapter, with each view's position recorded in a map. Touch events are
 * tracked to sum horizontal drag and to ask a listener for the next page when the last child is
 * near. Taps count only on non-transparent pixels of an item's background bitmap; otherwise the
 * previous item is tested, because items overlap. initDatas must run before notifyDatasetChanged,
 * which reuses the adapter and container it stores.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

import java.util.HashMap;
import java.util.Map;

public class MyHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View view);
	}
	
	public interface OnItemClickListener {
		void onClick(View view, int pos);
	}
	
	public interface NextPageListener{
		void onNextPage();
	}
	
	public interface MyOnItemClickListener{
		void onClick(View view,int position);
	}
	
	private static final String TAG = "MyHorizontalScrollView";

	private OnItemClickListener mOnClickListener;
	private CurrentImageChangeListener mListener;
	private NextPageListener mNextPageListener;
	/**
	 * Running sum of horizontal finger travel across all gestures; drags to the left make it
	 * smaller.
	 */
	private float mCurrentPositionX=0;
	private float mActionStartX;
	private HorizontalScrollViewAdapter mAdapter;
	private int mChildrenCount = 0;
	private LinearLayout mContainer;
	/**
	 * Maps each item view to its adapter position; onClick reads it to report positions to the
	 * listener.
	 */
	private Map<View, Integer> mViewPos = new HashMap<View, Integer>();
	private int mScreenWitdh;
	private int mFristIndex;// 第一个显示的下标
	private View mFirstView;// 第一个显示的View
	private int mCurrentIndex;// 最后一个显示的下标
	private int mCountOneScreen;// 一屏显示的数量
	private int mChildWidth;
	private int mChildHeight;
	private float mTouchX;
	private float mTouchY;
	private Point mDownPoint;
	private MyOnItemClickListener mOnItemClickListener;

	
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs)  {  
		super(context, attrs); 
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		mScreenWitdh = outMetrics.widthPixels;
	}  

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The container reference is refreshed on every measure, so the first child must be a
		// LinearLayout.
		mContainer = (LinearLayout) getChildAt(0);
	}
	
	public void initDatas(HorizontalScrollViewAdapter mAdapter)  
	{    
		this.mAdapter = mAdapter;
		mContainer = (LinearLayout) getChildAt(0);
		initScreenChildren(true);
	}    

	public void notifyDatasetChanged() {
		initScreenChildren(false);
	}
	
	/**
	 * 首次加载全部child，之后从最后一个child起追加
	 */
	public void initScreenChildren(boolean isFirst) {
		// The full build runs only once, when isFirst is true and nothing is built yet. Any later
		// call, including a repeated initDatas, takes the append path.
		if(isFirst && mChildrenCount == 0){
		mContainer.removeAllViews();
		mViewPos.clear();
		
		mChildrenCount = mAdapter.getCount();
		for (int i = 0; i < mChildrenCount; i++){    
			View view = mAdapter.getView(i, null, mContainer);
			view.setOnClickListener(this);
			mContainer.addView(view);  
			mViewPos.put(view, i);
			mCurrentIndex = i;    

		} 
		}else{
			// The old last view carries the end-of-row margin from getView, so it is removed and
			// rebuilt as an inner item. Example: with 10 built and the adapter now at 15, child 9
			// is removed and positions 9 to 14 are added, leaving 15.
			mViewPos.remove(mContainer.getChildAt(mChildrenCount-1));
			mContainer.removeViewAt(mChildrenCount-1);
			for (int i = mChildrenCount-1; i < mAdapter.getCount(); i++){    
				View view = mAdapter.getView(i, null, mContainer);
				view.setOnClickListener(this);
				mContainer.addView(view);  
				mViewPos.put(view, i);
				mCurrentIndex = i;    

			}
			mChildrenCount = mAdapter.getCount();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event's coordinates are kept because onClick, triggered later by the dispatched
		// up, needs the tap point.
		mTouchX=ev.getX();
		mTouchY=ev.getY();
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN: {
				mActionStartX = ev.getX();
				mDownPoint=new Point();
				mDownPoint.x=(int) ev.getX();
				mDownPoint.y=(int) ev.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				float actionEndX = ev.getX();
				// The up adds the travel left over since the last move.
				mCurrentPositionX += (actionEndX-mActionStartX);
				Point upPoint=new Point();
				upPoint.x=(int) ev.getX();
				upPoint.y=(int) ev.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float actionMoveX = ev.getX();
				float moveX = actionMoveX-mActionStartX;
				mCurrentPositionX += moveX;
				// This stores the latest touch position, so the next move is measured from this
				// point.
				mActionStartX = actionMoveX;
				// Requests the next page when the last child's x minus the summed drag is under
				// two screen widths, and only if the adapter holds more than 10 items. It can fire
				// on every move that meets this.
				if(mChildrenCount > 0 && mContainer.getChildAt(mChildrenCount-1).getX()-mCurrentPositionX < SystemServiceUtil.getWidth()*2 && mAdapter.getCount() > 10){
					if(mNextPageListener!=null){
						mNextPageListener.onNextPage();
					}
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		
		if (mOnItemClickListener != null){
			// Adding the scroll offset converts the touch x into container coordinates;
			// subtracting an item's x then gives a point inside that item.
			float x=getScrollX()+mTouchX;
			
			//校验图片精确点击坐标
			ImageView backgroup=null;
			// Whichever card is visible supplies the background whose pixels decide the hit.
			if (v.findViewById(R.id.item_up_layout).getVisibility() == View.VISIBLE) {
				backgroup=(ImageView) v.findViewById(R.id.up_layout_background);
			}else{
				backgroup=(ImageView) v.findViewById(R.id.down_layout_background);
			}
			// The cast requires the background drawable to be a BitmapDrawable.
			Bitmap b= ((BitmapDrawable)backgroup.getDrawable()).getBitmap();
			//坐标超出校验
			if(x-v.getX() < backgroup.getLeft() || x-v.getX() > backgroup.getRight() || mTouchY>backgroup.getBottom() || mTouchY<backgroup.getTop()){
				return;
			}
			// The item-relative x and the raw touch y index the bitmap directly.
			if (b.getPixel((int)(x-v.getX()), (int)mTouchY) != Color.TRANSPARENT) {
				
				mOnItemClickListener.onClick(v, mViewPos.get(v));
			}else{
				// A transparent pixel means the tap landed where items overlap, so the item to the
				// left is tested the same way; position 0 has no left neighbour. Container child
				// indexes match adapter positions because initScreenChildren adds views in order.
				int CurrentPosition=mViewPos.get(v);
				if (CurrentPosition>=1) {
					View childV  = mContainer.getChildAt(CurrentPosition-1);
					ImageView childImage=null;
					if (childV.findViewById(R.id.item_up_layout).getVisibility() == View.VISIBLE) {
						childImage=(ImageView) childV.findViewById(R.id.up_layout_background);
					}else{
						childImage=(ImageView) childV.findViewById(R.id.down_layout_background);
					}
					b=((BitmapDrawable)childImage.getDrawable()).getBitmap();
					if ((int)(x-childV.getX()) >= childImage.getLeft() && (int)x-childV.getX() <= childImage.getRight()) {
						if(mTouchY <= childImage.getBottom() && mTouchY >= childImage.getTop()){
							if (b.getPixel((int)(x-childV.getX()), (int)mTouchY) != Color.TRANSPARENT) {
								mOnItemClickListener.onClick(childV, mViewPos.get(childV));
							}
						}
					}
				}
			}
			
		}

	}
	
	public void setOnItemClickListener(OnItemClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener mListener) {
		this.mListener = mListener;
	}

	public void setNextPageListener(NextPageListener listener){
		mNextPageListener = listener;
	}
	
	public void setMyOnItemClickListener(MyOnItemClickListener listener){
		mOnItemClickListener = listener;
	}
}
