/*
 * Event holding a type string, an optional Bundle, an optional BaseActivity and an isInLine flag.
 * Every constructor passes the type to Preference.setFlag before storing it, because the shorter
 * constructors delegate to the two longer ones. The setters change fields afterwards without
 * calling Preference.setFlag again. The activity is never set by a constructor and stays null
 * until setActivity is called.
 */
package com.alvitra.event;

import android.os.Bundle;

import com.alvitra.activity.BaseActivity;
import com.alvitra.utility.Preference;

/**
 * This event is for storing type string, 
 * optionally with a bundle and the activity it relates to.
 */
public class GlobalEvent {
	
	String type;
	Bundle bundle;
	BaseActivity activity;
	
	/**
	 * Defaults to false; the one- and two-argument constructors pass false explicitly as well.
	 */
	boolean isInLine = false;
	
	/**
	 * Delegates to (type, false), which calls Preference.setFlag once; bundle stays null.
	 */
	public GlobalEvent(String type) {
		this(type, false);
	}
	
	public GlobalEvent(String type, Bundle bundle) {
		this(type, bundle, false);
	}

	public GlobalEvent(String type, boolean isInLine) {
		// Runs before the fields are assigned, with the raw type argument, which may be null.
		Preference.setFlag(type);
		this.type = type;
		this.isInLine = isInLine;
	}
	
	public GlobalEvent(String type, Bundle bundle, boolean isInLine) {
		Preference.setFlag(type);
		this.type = type;
		this.bundle = bundle;
		this.isInLine = isInLine;
	}

	/**
	 * Returns null unless setActivity was called earlier.
	 */
	public BaseActivity getActivity() {
		return activity;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public boolean isInLine() {
		return isInLine;
	}

	public void setIsInLine(boolean isInLine) {
		this.isInLine = isInLine;
	}

	public String getType() {
		return type;
	}

	/**
	 * Replaces the type without calling Preference.setFlag, unlike the constructors.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	
	

}
