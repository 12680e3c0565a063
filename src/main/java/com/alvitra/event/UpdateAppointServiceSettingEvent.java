package com.alvitra.event;

/**
 * 预约问诊服务设置更新
 */

public class UpdateAppointServiceSettingEvent {
}
