/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served): an
 * unchanging copy of one location of the in-memory tree held by FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final String orderByChild;

    DataSnapshot(String key, Object value, String orderByChild) {
        this.key = key;
        this.value = value;
        this.orderByChild = orderByChild;
    }

    /** The snapshot at a relative path (which may hold "/"); it does not exist if nothing is there. */
    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.parsePath(path);
        Object node = value;
        for (String segment : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node, null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public boolean exists() {
        return value != null;
    }

    /** Children by key order, or for an orderByChild query by that child's value: none, false, true, numbers, strings, nodes; ties by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue(), null));
            }
        }
        if (orderByChild != null) {
            Collections.sort(children, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    int result = compareValues(a.child(orderByChild).value, b.child(orderByChild).value);
                    return result != 0 ? result : FirebaseDatabase.KEY_ORDER.compare(a.key, b.key);
                }
            });
        }
        return children;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result == 0 && a instanceof Number) {
            result = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (result == 0 && a instanceof String) {
            result = ((String) a).compareTo((String) b);
        }
        return result;
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return key;
    }

    /** String, Boolean, Long for whole numbers, Double, a HashMap for a node, or null. */
    public Object getValue() {
        // Every node comes back as a HashMap, unlike firebase-database, which turns a node whose
        // keys are mostly the integers counting up from 0 into a List.
        return copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        // This only casts, so asking for another class throws ClassCastException, for example a
        // model class, or Integer for a stored Long; firebase-database instead maps the data onto
        // the requested class.
        return valueType.cast(getValue());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }
}
