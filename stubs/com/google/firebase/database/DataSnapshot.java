package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database snapshot (not served here): a copy of one node.
 */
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

    public Object getValue() {
        return value;
    }
}
