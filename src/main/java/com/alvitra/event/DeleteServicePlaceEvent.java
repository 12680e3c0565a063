package com.alvitra.event;

/**
 * 从地址栏删除了服务地址
 */

public class DeleteServicePlaceEvent {
}
