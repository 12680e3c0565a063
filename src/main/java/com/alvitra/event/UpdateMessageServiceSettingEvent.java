package com.alvitra.event;

/**
 * 消息服务设置更新
 */

public class UpdateMessageServiceSettingEvent {

}
