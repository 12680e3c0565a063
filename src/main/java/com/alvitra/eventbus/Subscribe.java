package com.alvitra.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an event handler; kept at runtime so reflection can find it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
	/**
	 * Determines which thread this Subscriber's event will be dispatched on.
	 * Defaults to `PostThread`, the thread the event was posted on.
	 */
	public ThreadMode value() default ThreadMode.PostThread;
}
