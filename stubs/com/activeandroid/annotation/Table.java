// A stand-in for the ActiveAndroid ORM: marks a Model subclass as stored in the named table.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike ActiveAndroid's Table, there is no id element here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /** The table's name in the SQLite database. */
    String name();
}
