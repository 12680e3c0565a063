package com.alvitra.event;

/**
 * 关闭popupwindow
 */

public class DismissPopupWindowEvent {
}
