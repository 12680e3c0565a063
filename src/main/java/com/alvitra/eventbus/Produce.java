/*
 * Marks a method as an event producer, with the mark kept at runtime so reflection can read it.
 */
package com.alvitra.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Produce {

}
