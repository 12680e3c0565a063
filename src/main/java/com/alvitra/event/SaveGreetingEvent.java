package com.alvitra.event;

/**
 * 通知更新当前界面的问候语
 */

public class SaveGreetingEvent {
}
