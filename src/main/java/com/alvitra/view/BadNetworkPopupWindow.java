/*
 * Shows a full-screen, non-focusable popup built from the bad_network layout, anchored under the
 * host activity's action bar custom view, and lets its refresh image close it once the network
 * check passes. The host must be a BaseActivity, because the constructor casts it and show()
 * anchors to its support action bar.
 */
package com.alvitra.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.utility.SystemServiceUtil;

public abstract class BadNetworkPopupWindow {
	PopupWindow popupWindow;
	BaseActivity activity;

	public BadNetworkPopupWindow(Activity activity){
		this.activity = (BaseActivity) activity;
		View contentView = SystemServiceUtil.getLayoutInflater().inflate(R.layout.bad_network, null);
        ImageView refreshImg = (ImageView) contentView.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRefreshImageClick();
			}
		});
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(false);
	}
	
	/**
	 * Subclasses may override this. The default dismisses only when checkNetworkStatus reports a
	 * connection; otherwise the popup stays up and the user can tap again.
	 */
	protected void onRefreshImageClick(){
		if(popupWindow != null && SystemServiceUtil.checkNetworkStatus(activity)){
			popupWindow.dismiss();
		}
	}
	
	public void dismiss(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	public void show(){
		if(popupWindow != null){
			popupWindow.showAsDropDown(activity.getSupportActionBar().getCustomView());
		}
	}
	
	public boolean isShowing(){
		return popupWindow.isShowing();
	}
}
