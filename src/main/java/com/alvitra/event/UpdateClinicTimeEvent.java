/*
 * Fieldless class with an empty constructor.
 */
package com.alvitra.event;

/**
 * 更新门诊时间列表
 */
public class UpdateClinicTimeEvent {

	public UpdateClinicTimeEvent(){
		
	}
}
