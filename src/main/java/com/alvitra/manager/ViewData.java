/*
 * Pairs a view with a boolean hideKeyboard flag in public mutable fields.
 */
package com.alvitra.manager;

import android.view.View;

class ViewData {

    public View view;
    public boolean hideKeyboard;

    public ViewData(View view, boolean hideKeyboard) {
        this.view = view;
        this.hideKeyboard = hideKeyboard;
    }
}
