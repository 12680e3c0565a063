/*
 * No fields, so every instance is interchangeable with any other.
 */
package com.alvitra.event;

public class RandShareEvent {

	public RandShareEvent() {
		super();
	}
 
}
