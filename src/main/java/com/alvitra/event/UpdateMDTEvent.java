package com.alvitra.event;

/**
 * 更新MDT病例列表
 */

public class UpdateMDTEvent {
}
