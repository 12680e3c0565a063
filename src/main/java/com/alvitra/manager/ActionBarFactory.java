/*
 * Replaces a BaseActivity's support action bar content with a custom view inflated from a layout
 * resource, with the default title and home items hidden. The view is themed, and its parent
 * Toolbar's content insets are set to zero so the view spans the full bar width.
 */
package com.alvitra.manager;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.alvitra.activity.BaseActivity;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class ActionBarFactory {

    public ActionBarFactory() {
    }
    
    public static void setActionBar(BaseActivity curActivity, int layoutId) {
        ActionBar ab = curActivity.getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        View view = getCustomizedActionBar(layoutId);
        
        ab.setCustomView(view);
        ab.setElevation(0);
        ThemeUtil.applyTheme(view);

        // The inflated view has no parent until setCustomView attaches it, so this read must come
        // after that call.
        Toolbar parent =(Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }
    
    private static View getCustomizedActionBar(int layoutId) {
        LayoutInflater li = SystemServiceUtil.getLayoutInflater();
        return li.inflate(layoutId, null);
    }
}
