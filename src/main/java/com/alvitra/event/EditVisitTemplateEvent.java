package com.alvitra.event;

/**
 * 编辑复诊不足回复模板事件
 */

public class EditVisitTemplateEvent {
}
