package com.alvitra.event;

/**
 * 更新添加新病人底标
 */

public class UpdateAddPatientRedDotEvent {
}
