package com.alvitra.event;

/**
 * 隐藏设置页面底标
 */

public class HideBadgeDot4AddCommodityEvent {
}
