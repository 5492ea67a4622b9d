// Part of the Cloud Firestore stand-in: turns written values into what the store keeps, copies
// them back out, and walks dotted field paths.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {

    // Marks "no such field" apart from a field that holds null.
    static final Object MISSING = new Object();

    private Values() {
    }

    /** Converts a value the app writes into the stored form. */
    static Object toStored(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Double
                || v instanceof Timestamp || v instanceof DocumentReference) {
            return v;
        }
        // Firestore keeps integers as 64-bit and fractions as doubles, so reads see Long/Double.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            }
            return out;
        }
        if (v instanceof Collection) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                out.add(toStored(item));
            }
            return out;
        }
        return beanToMap(v);
    }

    /** Top-level document data must be an object that becomes a map. */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> toStoredDocument(Object data) {
        Object stored = toStored(data);
        if (!(stored instanceof HashMap)) {
            throw new IllegalArgumentException("Document data must be a map or an object, not " + data);
        }
        return (HashMap<String, Object>) stored;
    }

    // An object is stored as the map of its public getters, as Kotlin data classes expose them:
    // getFoo() -> "foo"; a Boolean property named isFoo keeps its name "isFoo", as in Kotlin.
    private static HashMap<String, Object> beanToMap(Object bean) {
        HashMap<String, Object> out = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getParameterTypes().length != 0
                    || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = m.getName();
            String key;
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
                key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            } else if (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                key = name;
            } else {
                continue;
            }
            try {
                out.put(key, toStored(m.invoke(bean)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + bean.getClass(), e);
            }
        }
        return out;
    }

    /** Deep copy of a stored value, so callers can change what they read without touching the store. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            return copyMap((Map<?, ?>) v);
        }
        if (v instanceof List) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (List<?>) v) {
                out.add(copy(item));
            }
            return out;
        }
        // Everything else stored (strings, numbers, booleans, timestamps, references) is immutable.
        return v;
    }

    static HashMap<String, Object> copyMap(Map<?, ?> map) {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), copy(e.getValue()));
        }
        return out;
    }

    /** The value at a dotted path such as "query.queryAnswer.readerId", or MISSING. */
    static Object getPath(Map<String, Object> doc, String path) {
        Object current = doc;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Sets the value at a dotted path, creating (or replacing non-map values with) maps on the way. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> doc, String path, Object storedValue) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], storedValue);
    }

    /** Merge as set(..., merge) does: nested maps are merged field by field, other values replaced. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }
}
