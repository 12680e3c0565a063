/*
 * Holds one loading-indicator controller in MyApplication's session map under a fixed key, and
 * shows or dismisses a DialogFragment through the FragmentManager it was built with. getInstance
 * returns the stored controller if there is one, so its arguments matter only until killAnimation
 * removes the entry. startAnimation shows the indicator only while mIsRunning is false.
 * stopAnimation dismisses only when mIsEndAnimation is true, while killAnimation always dismisses
 * and drops both the fragment and the session entry.
 */
package com.alvitra.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.alvitra.MyApplication;
import com.alvitra.utility.SystemServiceUtil;

public class CenterLoading{
	private static final String CENTER_LOADING_INSTANCE = "center_loading";
	boolean mIsRunning = false;
	boolean mIsEndAnimation = true;
	FragmentManager mFragmentManager;
	Class<? extends DialogFragment> mLoadingIndicatorClass;
	DialogFragment mLoadingIndicator;
	
	/**
	 * newInstance needs a public no-argument constructor; if it throws, mLoadingIndicator stays
	 * null and startAnimation tries to create it again.
	 */
	private CenterLoading(FragmentManager fragmentManager, Class<? extends DialogFragment> dialogFragmentClass) {
		mFragmentManager = fragmentManager;
		mLoadingIndicatorClass = dialogFragmentClass;
		try {
			mLoadingIndicator = dialogFragmentClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * fragmentManager and dialogFragmentClass are used only when no controller is stored yet.
	 */
	public static CenterLoading getInstance(final FragmentManager fragmentManager, final Class<? extends DialogFragment> dialogFragmentClass) {
		CenterLoading mLoading = null;
		if (MyApplication.getInstance().session.get(CENTER_LOADING_INSTANCE) != null) {
			mLoading = (CenterLoading) MyApplication.getInstance().session.get(CENTER_LOADING_INSTANCE);
		}
		if (mLoading == null) {
			mLoading = new CenterLoading(fragmentManager, dialogFragmentClass);
			MyApplication.getInstance().session.put(CENTER_LOADING_INSTANCE, mLoading);
		}
		return mLoading;
	}
	
	public void startAnimation() {
		if (!getRunningState()) {
			try {
				// A fragment dropped by killAnimation is rebuilt only when the network check
				// passes; otherwise nothing is shown and the running flag stays false.
				if (mLoadingIndicator == null && mLoadingIndicatorClass != null && SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())) {
					mLoadingIndicator = mLoadingIndicatorClass.newInstance();
				}
				if (mLoadingIndicator != null && mFragmentManager != null) {
					mLoadingIndicator.show(mFragmentManager, "LOADING");
					setRunningState(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void killAnimation() {
		try {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.dismiss();
				// Clearing the reference makes the next startAnimation build a fresh fragment
				// instead of showing the dismissed one again.
				mLoadingIndicator = null;
				setRunningState(false);
			}
			// Removing the entry makes the next getInstance create a new controller, possibly with
			// a different FragmentManager.
			if (MyApplication.getInstance().session.containsKey(CENTER_LOADING_INSTANCE)) {
				MyApplication.getInstance().session.remove(CENTER_LOADING_INSTANCE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopAnimation() {
		// Callers can pass false to setEndAnimationState to keep the indicator visible through
		// stopAnimation calls, and use killAnimation to force it away.
		if (getEndAnimationState()) {
			killAnimation();
		}
	}
	
	public void setEndAnimationState(boolean isEndAnimation) {
		mIsEndAnimation = isEndAnimation;
	}
	
	private boolean getEndAnimationState() {
		return mIsEndAnimation;
	}
	
	public void setRunningState(boolean isRunning) {
		mIsRunning = isRunning;
	}
	
	private boolean getRunningState() {
		return mIsRunning;
	}
	
}
