package com.alvitra.event;

/**
 * 更新我的发言列表事件
 */
public class UpdateMyArticleListEvent {
}
