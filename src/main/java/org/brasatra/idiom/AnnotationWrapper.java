/*
 * A runtime annotation on a type that holds one annotation class; runtime retention lets code read
 * value() by reflection.
 */
package org.brasatra.idiom;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an annotation type for a class, e.g. @AnnotationWrapper(POST.class) on a request bean
 * makes it go out as an HTTP POST.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationWrapper {
	Class<? extends Annotation> value();
}
