package com.alvitra.event;

/**
 * 添加到地址列表
 */

public class UpdateAddressListEvent {
}
