// A stand-in for the ActiveAndroid ORM: marks a field of a Model subclass as a stored column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ActiveAndroid's Column also has elements such as length, notNull, unique and index; this stub
 * has only name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** The column's name; empty means the field's own name. */
    String name() default "";
}
