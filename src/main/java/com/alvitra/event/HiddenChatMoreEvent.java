package com.alvitra.event;

/**
 * 隐藏PopuMenu事件
 */

public class HiddenChatMoreEvent {
}
