/*
 * Binds one subscriber method to one target instance and invokes it reflectively with an event.
 * Identity is the target's object identity plus the Method, so sets built by separate scans of the
 * same listener match for removal.
 */
package com.alvitra.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One @Subscribe method of one registered object.
 */
public class EventHandler {
	final Object target;
	final Method method;
	final ThreadMode threadMode;

	EventHandler(Object target, Method method, ThreadMode threadMode) {
		this.target = target;
		this.method = method;
		this.threadMode = threadMode;
		// Made accessible once here, so each invoke skips the access check; a public method found
		// by getMethods can still be declared in a non-public class.
		method.setAccessible(true);
	}

	/**
	 * Calls the method with event; an exception thrown by it is passed on as a RuntimeException.
	 */
	public void handleEvent(Object event) {
		try {
			method.invoke(target, event);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// The subscriber's own exception becomes the cause, so stack traces show its failure
			// rather than the reflective wrapper.
			throw new RuntimeException("Could not dispatch event " + event.getClass() + " to "
					+ method, e.getCause());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventHandler)) {
			return false;
		}
		EventHandler other = (EventHandler) obj;
		// Compares targets by reference, so two equal but distinct listener objects still count as
		// separate handlers.
		return target == other.target && method.equals(other.method);
	}

	@Override
	public int hashCode() {
		// Uses identityHashCode to stay consistent with the reference check on target in equals.
		return 31 * System.identityHashCode(target) + method.hashCode();
	}
}
