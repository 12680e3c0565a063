/*
 * Carries a view name in the public field mViewName.
 */
package com.alvitra.event;

public class UpdateViewLocationEvent {
	public String mViewName;
	public UpdateViewLocationEvent(String viewName) {
		super();
		this.mViewName = viewName;
	}
	
}
