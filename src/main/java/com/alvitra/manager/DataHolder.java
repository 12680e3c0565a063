/*
 * Holds per-activity state: the BaseActivity, an integer hide code, a motion event, a start point,
 * and two lists of ViewData, one filled by addClickableView and one by addUnclickableView. Both
 * lists stay null until their first add, so callers of the getters must handle a null list.
 */
package com.alvitra.manager;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.alvitra.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

class DataHolder {

    private List<ViewData> clickableViews, unclickableViews;
    private BaseActivity base;
    private int hideCode;
    MotionEvent event;
    Point startPoint;

    /**
     * Any activity that is not a BaseActivity is ignored, and the previous base is kept (null on
     * first use).
     */
    public void setBase(Activity activity) {
        if (activity instanceof BaseActivity) {
            this.base = (BaseActivity) activity;
        }
    }

    public BaseActivity getBase() {
        return this.base;
    }

    public void setHideCode(int hideCode) {
        this.hideCode = hideCode;
    }

    public int getHideCode() {
        return this.hideCode;
    }

    /**
     * The one-argument form stores the view with flag true, and the two-argument form below passes
     * the caller's flag through unchanged.
     */
    public void addClickableView(View v) {
        if (getClickableViews() == null) {
            this.clickableViews = new ArrayList<>();
        }
        clickableViews.add(new ViewData(v, true));
    }

    public void addClickableView(View v, boolean keyboardHiddenEnable) {
        if (getClickableViews() == null) {
            this.clickableViews = new ArrayList<>();
        }
        clickableViews.add(new ViewData(v, keyboardHiddenEnable));
    }

    /**
     * The one-argument form stores the view with flag false, and the two-argument form below
     * passes its flag through unchanged.
     */
    public void addUnclickableView(View v) {
        if (getmUnclickableViews() == null) {
            this.unclickableViews = new ArrayList<>();
        }
        unclickableViews.add(new ViewData(v, false));
    }

    public void addUnclickableView(View v, boolean clickable) {
        if (getmUnclickableViews() == null) {
            this.unclickableViews = new ArrayList<>();
        }
        unclickableViews.add(new ViewData(v, clickable));
    }

    public List<ViewData> getClickableViews() {
        return clickableViews;
    }

    public List<ViewData> getmUnclickableViews() {
        return unclickableViews;
    }


}
