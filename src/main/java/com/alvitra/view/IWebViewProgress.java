/*
 * Declares one no-argument callback that implementers supply.
 */
package com.alvitra.view;

public interface IWebViewProgress {
	void setWebViewProgress();
}
