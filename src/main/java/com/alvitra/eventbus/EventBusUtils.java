/*
 * Passes through to AnnotatedFinder to get a listener's producers, keyed by event type, and its
 * subscriber handlers, grouped by event type.
 */
package com.alvitra.eventbus;

import java.util.Map;
import java.util.Set;

public class EventBusUtils {
	public static Map<Class<?>, EventProducer> findAllProducers(Object listener) {
		return AnnotatedFinder.findAllProducers(listener);
	}

	public static Map<Class<?>, Set<EventHandler>> findAllSubscribers(Object listener) {
		return AnnotatedFinder.findAllSubscribers(listener);
	}
}
