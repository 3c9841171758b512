package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database query (not served here): a path in the in-memory
 * tree of FirebaseDatabase, optionally limited to its last children.
 */
public class Query {
    final String path;
    final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    /** The existing children are reported first, then each one added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().addChildListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().readOnce(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().removeChildListener(this, listener);
    }
}
