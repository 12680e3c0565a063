/*
 * Single-method callback that is handed a View through addAction.
 */
package com.alvitra.view.animator;

import android.view.View;

public interface FoodActionCallback {
	public void addAction(View view);
}
