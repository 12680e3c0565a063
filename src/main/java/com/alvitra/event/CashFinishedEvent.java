package com.alvitra.event;

/**
 * 提现成功后，更新我的现金
 */

public class CashFinishedEvent {
}
