/*
 * Holds no data; the explicit super() call is the whole constructor.
 */
package com.alvitra.event;

//规整拉取新消息的方法
public class GetNewMessageEvent {

	public GetNewMessageEvent() {
		super();
	}
 
}
