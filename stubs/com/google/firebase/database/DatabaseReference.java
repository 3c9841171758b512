package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database reference (not served here): a path in the in-memory
 * tree of FirebaseDatabase that can be written.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().nextPushKey());
    }

    /** A null value removes the node. */
    public void setValue(Object value) {
        FirebaseDatabase.getInstance().set(path, value);
    }

    /** The tree is in memory, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }
}
