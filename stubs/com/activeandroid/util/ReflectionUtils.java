// A stand-in for the ActiveAndroid ORM's reflection helpers.
package com.activeandroid.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * The value of a field declared by the given class (private or not) on the target object, or
     * null when the class has no such field or the target is null.
     */
    public static Object getPrivateField(Class<?> declaringClass, Object target, String fieldName) {
        if (target == null) return null;
        try {
            Field field = declaringClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
