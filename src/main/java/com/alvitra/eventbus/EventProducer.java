/*
 * Binds one no-argument producer method to its target and calls it reflectively whenever the bus
 * needs the current event. The call runs on the registering thread, both when this producer
 * registers and when a matching subscriber does.
 */
package com.alvitra.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One @Produce method of one registered object; it supplies the current event of its return type
 * to subscribers when they register.
 */
public class EventProducer {
	final Object target;
	final Method method;

	EventProducer(Object target, Method method) {
		this.target = target;
		this.method = method;
		method.setAccessible(true);
	}

	/**
	 * The produced event, or null if the producer has none.
	 */
	public Object produceEvent() {
		try {
			return method.invoke(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// The producer's own exception becomes the cause instead of the reflection wrapper.
			throw new RuntimeException("Producer " + method + " threw", e.getCause());
		}
	}
}
