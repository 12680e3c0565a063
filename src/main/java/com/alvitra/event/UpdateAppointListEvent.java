package com.alvitra.event;

/**
 * 预约问诊信息列表更新
 */

public class UpdateAppointListEvent {
}
