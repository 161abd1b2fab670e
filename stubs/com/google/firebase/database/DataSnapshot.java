/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (Firebase is not served here): a copy
 * of one node of the JSON tree. getValue(Class) fills a bean through its no-argument constructor
 * and its setters, as the real database does.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(convert(getValue(), type));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(e.getKey()), e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
        }
        return children;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) return null;
        // Any value is turned into a string here. Firebase's mapper fails when the stored value is
        // not a string.
        if (type == String.class) return String.valueOf(value);
        if (type == Long.class || type == long.class) return ((Number) value).longValue();
        if (type == Integer.class || type == int.class) return ((Number) value).intValue();
        if (type == Double.class || type == double.class) return ((Number) value).doubleValue();
        if (type == Boolean.class || type == boolean.class) return value;
        if (type.isInstance(value)) return value;
        if (value instanceof Map && !Collection.class.isAssignableFrom(type)) {
            try {
                Object bean = type.getConstructor().newInstance();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    String name = String.valueOf(e.getKey());
                    // Beans are filled only through public setters. Firebase's mapper also uses
                    // public fields and honors @PropertyName.
                    String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method m : type.getMethods()) {
                        if (m.getName().equals(setter) && m.getParameterTypes().length == 1
                                && !Modifier.isStatic(m.getModifiers())) {
                            m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                            break;
                        }
                    }
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot convert to " + type.getName(), e);
            }
        }
        // Failures show up as IllegalArgumentException, or as ClassCastException from the cast in
        // getValue, where Firebase throws DatabaseException.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
