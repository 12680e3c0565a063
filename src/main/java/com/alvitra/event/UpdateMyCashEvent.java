package com.alvitra.event;

/**
 * 我的现金页面接收提现成功通知
 */

public class UpdateMyCashEvent {
}
