/*
 * Builds a debug text for an object by reflection, walking from its runtime class up the
 * superclass chain, stopping before Object, and adding each instance field as name=value.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/**
 * The text of an object made of its fields.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /**
     * "ClassName{field=value, ...}" over the instance fields of the class and its superclasses.
     */
    public static String reflectionToString(Object obj) {
        StringJoiner joiner = new StringJoiner(", ", obj.getClass().getSimpleName() + "{", "}");
        // Subclass fields come first, then each superclass's; obj must not be null.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    joiner.add(field.getName() + "=" + field.get(obj));
                } catch (RuntimeException | IllegalAccessException e) {
                    // A field that can't be read, or whose value's toString fails, shows as name=?
                    // rather than failing the whole text.
                    joiner.add(field.getName() + "=?");
                }
            }
        }
        return joiner.toString();
    }
}
