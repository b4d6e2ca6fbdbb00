package com.liferay.petra.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for Liferay's ReflectionUtil, used only where Liferay's classes run outside Liferay
 * (the tests and the example). Liferay's own class fails in its static initializer on JDK 12+,
 * where java.lang.reflect.Field no longer has a reachable "modifiers" field; this one has the same
 * public static methods written on plain reflection. Placed before release.portal.api on the test
 * classpath; never packaged into the bundle.
 */
public class ReflectionUtil {

    public static Object arrayClone(Object array) {
        Class<?> arrayClass = array.getClass();

        if (!arrayClass.isArray()) {
            throw new IllegalArgumentException("Input object is not an array: " + array);
        }

        int length = java.lang.reflect.Array.getLength(array);
        Object clone = java.lang.reflect.Array.newInstance(arrayClass.getComponentType(), length);

        System.arraycopy(array, 0, clone, 0, length);

        return clone;
    }

    public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);

        field.setAccessible(true);

        return field;
    }

    public static Field[] getDeclaredFields(Class<?> clazz) throws Exception {
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
        }

        return fields;
    }

    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws Exception {

        Method method = clazz.getDeclaredMethod(name, parameterTypes);

        method.setAccessible(true);

        return method;
    }

    public static Class<?>[] getInterfaces(Object object) {
        return getInterfaces(object, null);
    }

    public static Class<?>[] getInterfaces(Object object, ClassLoader classLoader) {
        return getInterfaces(object, classLoader, e -> {
        });
    }

    /**
     * Every interface of the object's class and its superclasses; with a class loader, each one as
     * that loader sees it, and those it cannot load are handed to the consumer and left out.
     */
    public static Class<?>[] getInterfaces(
            Object object, ClassLoader classLoader, Consumer<ClassNotFoundException> consumer) {

        Set<Class<?>> interfaces = new LinkedHashSet<>();

        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Class<?> interfaceClass : clazz.getInterfaces()) {
                if (classLoader == null) {
                    interfaces.add(interfaceClass);

                    continue;
                }

                try {
                    interfaces.add(classLoader.loadClass(interfaceClass.getName()));
                } catch (ClassNotFoundException cnfe) {
                    consumer.accept(cnfe);
                }
            }
        }

        return interfaces.toArray(new Class<?>[0]);
    }

    public static <T> T throwException(Throwable throwable) {
        return ReflectionUtil.<T, RuntimeException>_throwException(throwable);
    }

    /**
     * Makes the field accessible; the final modifier itself can no longer be removed on JDK 12+.
     */
    public static Field unfinalField(Field field) throws Exception {
        field.setAccessible(true);

        return field;
    }

    @SuppressWarnings("unchecked")
    private static <T, E extends Throwable> T _throwException(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
