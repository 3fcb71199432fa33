/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, not served): a
 * small working Realtime Database held in memory, one tree per process, with no server. Writes
 * change the tree at once; listeners hear of each change on the main thread afterwards.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Children sort by key: keys that are 32-bit integers first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asIndex(a);
        Integer ib = asIndex(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /**
     * Reads of .info/connected always give true here, unlike firebase-database, where the value
     * follows the live connection to the server and starts out false.
     */
    private static final Map<String, Object> INFO = new TreeMap<>(Collections.singletonMap("connected", Boolean.TRUE));
    private static FirebaseDatabase instance;

    /** null, a leaf (String, Boolean, Long, Double) or a TreeMap; a published node is never changed. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        // No FirebaseApp has to be set up first, unlike firebase-database, whose getInstance
        // throws IllegalStateException when the default app is not initialized.
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        // Any path is taken as given, with empty segments dropped; firebase-database instead
        // throws a DatabaseException for keys holding '.', '#', '$', '[' or ']', apart from its
        // own .info paths.
        return new DatabaseReference(this, parsePath(path));
    }

    /** Accepted and ignored: the tree lives as long as the process. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> append(List<String> path, String childPath) {
        List<String> result = new ArrayList<>(path);
        result.addAll(parsePath(childPath));
        return result;
    }

    private static Integer asIndex(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** Stored form of a written value: whole numbers become Long, maps become sorted nodes, empty nodes vanish. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // A List, array or plain object ends up here and is refused, unlike firebase-database,
        // which stores a list as a node keyed 0, 1, 2 and so on, and an object by its bean
        // getters.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object valueAt(Object node, List<String> path) {
        int index = 0;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            node = INFO;
            index = 1;
        }
        for (; index < path.size() && node != null; index++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(index)) : null;
        }
        return node;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized DataSnapshot snapshot(List<String> path, String orderByChild) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), valueAt(root, path), orderByChild);
    }

    /** Writes each value at its path as one change, then tells the listeners whose data changed. */
    void write(List<List<String>> paths, List<Object> values) {
        List<Object> stored = new ArrayList<>();
        for (Object value : values) {
            stored.add(normalize(value));
        }
        synchronized (this) {
            Object before = root;
            for (int i = 0; i < paths.size(); i++) {
                root = put(root, paths.get(i), 0, stored.get(i));
            }
            for (Registration registration : registrations) {
                for (List<String> path : paths) {
                    if (related(path, registration.path)) {
                        if (!Objects.equals(valueAt(before, registration.path), valueAt(root, registration.path))) {
                            deliver(registration, snapshot(registration.path, registration.orderByChild));
                        }
                        break;
                    }
                }
            }
        }
    }

    synchronized void addListener(List<String> path, String orderByChild, ValueEventListener listener, boolean keep) {
        Registration registration = new Registration(path, orderByChild, listener);
        if (keep) {
            registrations.add(registration);
        }
        deliver(registration, snapshot(path, orderByChild));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration registration, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    /** 8 characters of creation time, then 12 random ones, raised by one within the same millisecond, so later keys sort after earlier ones. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == PUSH_CHARS.length() - 1) {
                lastPushRandom[i--] = 0;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(PUSH_CHARS.length());
            }
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % PUSH_CHARS.length()));
            now /= PUSH_CHARS.length();
        }
        for (int i = 0; i < lastPushRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    private static final class Registration {
        final List<String> path;
        final String orderByChild;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(List<String> path, String orderByChild, ValueEventListener listener) {
            this.path = path;
            this.orderByChild = orderByChild;
            this.listener = listener;
        }
    }
}
