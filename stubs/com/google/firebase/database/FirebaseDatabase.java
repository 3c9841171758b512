/*
 * Keeps the whole database as one process-wide in-memory tree of TreeMaps, with no server, cache
 * or security rules; each write replays every registered child listener's window against the new
 * tree and posts the differences to the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database, which is not served here: one in-memory tree shared
 * in the process. Children are ordered by key; listeners hear of changes on the main looper.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * TreeMap orders every key as a plain string, unlike the real database, which sorts keys that
     * parse as 32-bit integers numerically and ahead of the other keys.
     */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    private static class Registration {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> window = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    synchronized String nextPushKey() {
        // Push keys here are "-N" followed by a twelve-digit counter, unlike the real 20-character
        // keys built from a timestamp and random characters; they follow push order only within
        // one process run.
        return String.format("-N%012d", ++pushCount);
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        deliver(r);
    }

    synchronized void removeChildListener(Query query, ChildEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(lastSegment(query.path), copy(node(query.path)));
        post(() -> listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        Object converted = toTree(value);
        String[] keys = path.isEmpty() ? new String[0] : path.split("/");
        if (keys.length == 0) {
            root.clear();
            if (converted instanceof Map) root.putAll((Map<String, Object>) converted);
        } else {
            Map<String, Object> parent = root;
            for (int i = 0; i < keys.length - 1; i++) {
                if (!(parent.get(keys[i]) instanceof Map)) parent.put(keys[i], new TreeMap<String, Object>());
                parent = (Map<String, Object>) parent.get(keys[i]);
            }
            if (converted == null) parent.remove(keys[keys.length - 1]);
            else parent.put(keys[keys.length - 1], converted);
            prune(root, keys, 0);
        }
        for (Registration r : registrations) deliver(r);
    }

    /** Drops the maps that a removal left empty, as the real database keeps no empty nodes. */
    @SuppressWarnings("unchecked")
    private static void prune(Map<String, Object> map, String[] keys, int i) {
        if (i >= keys.length - 1 || !(map.get(keys[i]) instanceof Map)) return;
        prune((Map<String, Object>) map.get(keys[i]), keys, i + 1);
        if (((Map<String, Object>) map.get(keys[i])).isEmpty()) map.remove(keys[i]);
    }

    /** Tells one listener how the children in its window changed since it last heard. */
    private void deliver(Registration r) {
        Map<String, Object> now = window(r.query);
        Map<String, Object> before = r.window;
        r.window = now;
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String previousKey = previous;
            if (!before.containsKey(e.getKey())) {
                post(() -> r.listener.onChildAdded(snapshot, previousKey));
            } else if (!before.get(e.getKey()).equals(e.getValue())) {
                post(() -> r.listener.onChildChanged(snapshot, previousKey));
            }
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(() -> r.listener.onChildRemoved(snapshot));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> window(Query query) {
        Map<String, Object> children = new LinkedHashMap<>();
        Object node = node(query.path);
        if (node instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
            int from = query.limit > 0 ? Math.max(0, keys.size() - query.limit) : 0;
            for (String key : keys.subList(from, keys.size())) {
                children.put(key, copy(((Map<String, Object>) node).get(key)));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private Object node(String path) {
        Object node = root;
        if (path.isEmpty()) return root.isEmpty() ? null : root;
        for (String key : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    private static String lastSegment(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Values are read back as HashMap, Long, Double, Boolean and String, as the real SDK does. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    /** Maps, numbers, booleans and strings are stored as they are; other objects by public fields. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        Map<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object child = toTree(e.getValue());
                    if (child != null) map.put(String.valueOf(e.getKey()), child);
                }
            } else {
                // Only public fields are read here, unlike the real SDK, which also maps getters.
                for (Field field : value.getClass().getFields()) {
                    Object child = Modifier.isStatic(field.getModifiers()) ? null : toTree(field.get(value));
                    if (child != null) map.put(field.getName(), child);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
