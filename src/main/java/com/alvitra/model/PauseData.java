/*
 * Holds a set of navigation-related values: a back-stack name, a delay, a target class with its
 * Bundle, a framework or support-library fragment with a layout id, and result and finish flags.
 * It has no logic of its own, since each member is a plain getter or setter. Nothing checks that
 * the values set are consistent with one another.
 */
package com.alvitra.model;

import android.app.Fragment;
import android.os.Bundle;

public class PauseData {
	private String fragmentPopBackStackName;
	private long delay;
	private boolean isReturnResult;
	private Class className;
	private Bundle bundle;
	private Fragment fragment;
	/**
	 * Kept apart from the framework fragment; both may be set at once, and setting one never
	 * clears the other.
	 */
	private android.support.v4.app.Fragment fragmentV4;
	/**
	 * Zero until set, as every numeric and boolean field here stays at its default until its
	 * setter runs.
	 */
	private int fragmentLayout;
	private boolean isFinish;

	public String getFragmentPopBackStackName() {
		return fragmentPopBackStackName;
	}

	public void setFragmentPopBackStackName(String fragmentPopBackStackName) {
		this.fragmentPopBackStackName = fragmentPopBackStackName;
	}

	public boolean isReturnResult() {
		return isReturnResult;
	}

	public void setReturnResult(boolean isReturnResult) {
		this.isReturnResult = isReturnResult;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public Class getClassName() {
		return className;
	}

	public void setClassName(Class className) {
		this.className = className;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public android.support.v4.app.Fragment getFragmentV4() {
		return fragmentV4;
	}

	public void setFragmentV4(android.support.v4.app.Fragment fragmentV4) {
		this.fragmentV4 = fragmentV4;
	}

	public int getFragmentLayout() {
		return fragmentLayout;
	}

	public void setFragmentLayout(int fragmentLayout) {
		this.fragmentLayout = fragmentLayout;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}
}
