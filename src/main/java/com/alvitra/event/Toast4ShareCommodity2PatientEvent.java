package com.alvitra.event;

/**
 * 提示用户分享后可以直接发送给其他病人
 */

public class Toast4ShareCommodity2PatientEvent {
}
