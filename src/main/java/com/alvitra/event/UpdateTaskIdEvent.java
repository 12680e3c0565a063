/*
 * Carries a task id in the public field mTaskId.
 */
package com.alvitra.event;

public class UpdateTaskIdEvent {
	public int mTaskId;

	public UpdateTaskIdEvent(int taskId) {
		super();
		this.mTaskId = taskId;
	}
	
}
