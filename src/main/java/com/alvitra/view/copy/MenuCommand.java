/*
 * Action run when its menu entry in CenterMenuDialog is tapped.
 */
package com.alvitra.view.copy;

public interface MenuCommand {
	public void onClick();
}
