package com.alvitra.event;

/**
 * 关闭语音输入面板
 */

public class CloseVoiceInputEvent {
}
