package com.alvitra.event;

/**
 * 控制在线问诊开关
 */

public class UpdateBannerEvent {
}
