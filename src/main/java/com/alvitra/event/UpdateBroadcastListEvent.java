package com.alvitra.event;

/**
 * 更新文章列表
 */
public class UpdateBroadcastListEvent {
}
