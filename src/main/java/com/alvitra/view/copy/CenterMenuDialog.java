/*
 * Builds a cancelable list dialog from menus added in order. show copies their captions into the
 * item array, and a tap at index which runs the command of the menu at that same index.
 */
package com.alvitra.view.copy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CenterMenuDialog {
List<Menu> menuList = new ArrayList<Menu>();
AlertDialog.Builder builder;
	public CenterMenuDialog(Context context) {
		builder  = new AlertDialog.Builder(context);
		builder.setCancelable(true);

	}
	
	public void addMenu(Menu menu) {
		menuList.add(menu);
	}
	
	public void show() {
		String[] arr = new String[menuList.size()];
		for (int i = 0; i < menuList.size(); i++) {
			arr[i] = menuList.get(i).caption;
		}
		builder.setItems(arr, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Menu menu = menuList.get(which);
				// A menu without a command only closes the dialog, since tapping a list item
				// dismisses an AlertDialog.
				if (menu.menuCommand != null)
					menu.menuCommand.onClick();				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
