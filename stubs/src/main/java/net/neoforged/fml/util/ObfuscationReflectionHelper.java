// Stand-in for FML's ObfuscationReflectionHelper: reflective writes to private fields by name.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    public static <T, E> void setPrivateValue(Class<? super T> owner, T instance, E value, String fieldName) {
        try {
            Field f = owner.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(instance, value);
        } catch (ReflectiveOperationException e) {
            // Failures raise IllegalStateException here, not FML's UnableToFindFieldException or
            // UnableToAccessFieldException.
            throw new IllegalStateException("Cannot set " + fieldName + " in " + owner.getName(), e);
        }
    }
}
