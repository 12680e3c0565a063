/*
 * Bitmap drawable made from a resource image or from a circular image built from initials at the
 * given size, which also remembers its DownloadBitmapTask so callers can find that task from the
 * drawable.
 */
package com.alvitra.view;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alvitra.http.DownloadBitmapTask;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ResUtil;

import java.lang.ref.WeakReference;

public class DownloadedDrawable extends BitmapDrawable {
	/**
	 * Weak, so the drawable does not keep its task from being garbage collected.
	 */
	WeakReference<DownloadBitmapTask> mTaskReference;
	
	public DownloadedDrawable(int resId, DownloadBitmapTask bitmapDownloadTask){
		super (ResUtil.getResources(), BitmapFactory.decodeResource(ResUtil.getResources(), resId));
		mTaskReference = new WeakReference<DownloadBitmapTask>(bitmapDownloadTask);
	}
	
	public DownloadedDrawable(String initials, int width, int height, DownloadBitmapTask bitmapDownloadTask){
		super (ResUtil.getResources(), BitmapUtil.createCircularImageByName(initials, width, height));
		mTaskReference = new WeakReference<DownloadBitmapTask>(bitmapDownloadTask);
	}
	 
	/**
	 * Returns null once the task has been collected.
	 */
	public DownloadBitmapTask getDownloadBitmapTask(){
		return mTaskReference.get();
	}
}
