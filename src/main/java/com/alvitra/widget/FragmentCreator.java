/*
 * Describes how to obtain a Fragment: from a class plus arguments, from an existing instance, or
 * from an Intent only. getInstance either builds a new fragment reflectively on each call or, when
 * retaining, builds once and then reuses the cached one.
 */
package com.alvitra.widget;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class FragmentCreator {
	Intent mIntent;
	Class<? extends Fragment> mFragmentType;
	Bundle mArg;
	boolean mRetainFragment = false;
	Fragment mFragmentInstance = null;
	
	public Intent getIntent() {
		return mIntent;
	}
	
	public FragmentCreator(Fragment fragmentInstance) {
		this.mFragmentType = fragmentInstance.getClass();
		this.mArg = null;
		mRetainFragment = true;
		this.mFragmentInstance = fragmentInstance;
	}
	
	/**
	 * An Intent-only creator has no fragment type, so canGetInstance is true yet getInstance
	 * returns null.
	 */
	public FragmentCreator(Intent intent){
		this.mIntent = intent;
	}
	
	public FragmentCreator(Class<? extends Fragment> classref, Bundle arg, boolean retainInstance) {
		mFragmentType = classref;
		mArg = arg;
		mRetainFragment = retainInstance;
	}
	
	public FragmentCreator(Class<? extends Fragment> classref, Bundle arg) {
		this(classref, arg, false);
	}
	
	public Fragment getInstance(){
		Fragment fragment = null;
		if (mRetainFragment){
			if (this.mFragmentInstance == null){
				this.mFragmentInstance = createInstance();
			} 
			fragment = this.mFragmentInstance;
		} else {
			fragment = createInstance();
		}
		return fragment;
	}
	
	private Fragment createInstance(){
		Fragment fragment = null;
		if (this.mFragmentType != null){
			try {
				// Needs a public no-argument constructor. On either reflection failure the stack
				// trace is printed and null is returned.
				fragment = this.mFragmentType.newInstance();
				fragment.setArguments(this.mArg);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return fragment;
	}
	
	public boolean canGetInstance(){
		return this.mFragmentType != null || this.mIntent != null;
	}
	
	public boolean hasInstance(){
		return this.mFragmentInstance != null;
	}
}
