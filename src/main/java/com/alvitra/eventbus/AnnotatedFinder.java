/*
 * Scans an object's public methods, inherited ones included through getMethods, and groups the
 * annotated ones into maps a bus can merge into its own registries. Producers are keyed by return
 * type with one per type, and subscribers by parameter type with several per type. Both scans skip
 * bridge and static methods. Every result wraps the given listener, so later calls go to that
 * exact instance.
 */
package com.alvitra.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the @Subscribe and @Produce methods of an object, its own public ones and those it
 * inherits.
 */
public class AnnotatedFinder {

	/**
	 * Public no-argument @Produce methods, keyed by the type they return.
	 */
	static Map<Class<?>, EventProducer> findAllProducers(Object listener) {
		// If two @Produce methods return the same type, they collide here: the one met later in
		// getMethods order replaces the earlier one, and that order is not specified.
		Map<Class<?>, EventProducer> producers = new HashMap<Class<?>, EventProducer>();
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(Produce.class) && !method.isBridge()
					&& method.getParameterTypes().length == 0
					&& method.getReturnType() != Void.TYPE
					&& !Modifier.isStatic(method.getModifiers())) {
				producers.put(method.getReturnType(), new EventProducer(listener, method));
			}
		}
		return producers;
	}

	/**
	 * Public one-argument @Subscribe methods, keyed by the event type they take.
	 */
	static Map<Class<?>, Set<EventHandler>> findAllSubscribers(Object listener) {
		Map<Class<?>, Set<EventHandler>> subscribers = new HashMap<Class<?>, Set<EventHandler>>();
		for (Method method : listener.getClass().getMethods()) {
			Subscribe subscribe = method.getAnnotation(Subscribe.class);
			if (subscribe != null && !method.isBridge() && method.getParameterTypes().length == 1
					&& !Modifier.isStatic(method.getModifiers())) {
				// The key is the declared parameter type exactly, so a method taking Object is
				// filed under Object.class.
				Class<?> eventType = method.getParameterTypes()[0];
				Set<EventHandler> handlers = subscribers.get(eventType);
				if (handlers == null) {
					handlers = new HashSet<EventHandler>();
					subscribers.put(eventType, handlers);
				}
				// Handlers are kept in a set, so two entries equal by target instance and Method
				// collapse into one.
				handlers.add(new EventHandler(listener, method, subscribe.value()));
			}
		}
		return subscribers;
	}
}
