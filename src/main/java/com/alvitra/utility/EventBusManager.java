/*
 * Creates the app's EventBus lazily; the synchronized getInstance makes concurrent first callers
 * share one instance.
 */
package com.alvitra.utility;

import com.alvitra.eventbus.EventBus;

/**
 * Holds the one instance of the app's own event bus.
 */
public class EventBusManager {

	private static EventBus instance;

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}
}
