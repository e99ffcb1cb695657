package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in (see FirebaseDatabase): turns objects into the stored tree by field name, and back. */
final class Values {

    private Values() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        TreeMap<String, Object> tree = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key is stored as its String form; Firebase refuses maps whose keys are not
                // strings.
                putChild(tree, String.valueOf(entry.getKey()), entry.getValue());
            }
            return tree;
        }
        try {
            for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()) && !field.isSynthetic()) {
                        // Every instance field that is not static or transient is stored under its
                        // own name, private ones included; Firebase reads public fields and
                        // getters instead.
                        field.setAccessible(true);
                        putChild(tree, field.getName(), field.get(value));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return tree;
    }

    private static void putChild(TreeMap<String, Object> tree, String key, Object child) {
        Object converted = toTree(child);
        if (converted != null) {
            tree.put(key, converted);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class || type == Object.class) {
            // Any stored value becomes a String here, numbers and booleans included; Firebase
            // fails to convert a value that is not a string to String.
            return (T) (type == String.class ? String.valueOf(value) : value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class || type == int.class) {
                return (T) Integer.valueOf(number.intValue());
            }
            if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(number.longValue());
            }
            return (T) Double.valueOf(number.doubleValue());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                for (Class<?> owner = type; owner != Object.class; owner = owner.getSuperclass()) {
                    try {
                        Field field = owner.getDeclaredField(entry.getKey());
                        field.setAccessible(true);
                        field.set(object, fromTree(entry.getValue(), field.getType()));
                        break;
                    } catch (NoSuchFieldException e) {
                        // the class has no such field: the child is left out, as Firebase does
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot rebuild " + type.getName(), e);
        }
    }

    static Object copy(Object node) {
        if (node instanceof TreeMap) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        return node;
    }
}
