package com.alvitra.event;

/**
 * 绑定和解绑微信后通知更新DataProfile
 */

public class BindDataProfileEvent {
}
